/*
 * Shows the fifth QR help page, filling its text with a string resource formatted with the device
 * name from the app's p2p manager. onViewCreated reaches that manager through the hosting
 * activity's Application cast to DataMigrationApp. It finds the text view through findCachedView,
 * whose viewCache is cleared in onDestroyView.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;


import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.R;
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp;

public final class BridaLia5Fragment extends Fragment {

    public Map viewCache = new LinkedHashMap();

    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Hits in viewCache return at once; misses search getView() and cache only non-null results,
     * so null is returned and not stored when there is no view or no such id.
     */
    public View findCachedView(int id) {
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View mainView = getView();
            if (mainView != null) {
                view = mainView.findViewById(id);
            } else {
                view = null;
            }
            if (view != null) {
                this.viewCache.put(Integer.valueOf(id), view);
                return view;
            }
        }
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_q_r_help5, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Stays null when no activity is attached, in which case the text from the layout is left
        // unchanged.
        DataMigrationApp app = null;
        Activity activity = getActivity();
        if (activity != null) {
            app = (DataMigrationApp) activity.getApplication();
        }
        if (app != null) {
            TextView textView = (TextView) findCachedView(R.id.bridaLia5Text);
            Resources resources = getResources();
            // The device name fills the format argument of text_qr_help_5 through getString(int,
            // Object...).
            textView.setText(resources.getString(R.string.text_qr_help_5, app.getP2pManager().getDeviceName()));
        }
    }
}
