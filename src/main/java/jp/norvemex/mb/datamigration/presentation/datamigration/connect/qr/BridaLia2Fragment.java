/*
 * Shows the second QR help page by inflating a fixed layout, with no further setup of its views.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.R;

public final class BridaLia2Fragment extends Fragment {

    /**
     * Id-to-view map that nothing in this class fills; clearViewCache empties it.
     */
    public Map viewCache = new LinkedHashMap();

    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_q_r_help2, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after super leaves no entries tied to the destroyed view.
        clearViewCache();
    }
}
