/*
 * Shows the first QR help page: the layout is inflated in onCreateView and, once the view exists,
 * its message text is set from a string resource passed through fromHtmlCompat. Views are found
 * with findCachedView, which caches hits from getView() in viewCache by id. onDestroyView clears
 * that map so the next view is searched again.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.ViewUtils;
import kotlin.jvm.internal.Intrinsics;


import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.R;

public final class BridaLia1Fragment extends Fragment {

    public Map viewCache = new LinkedHashMap();

    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * A cached id is returned directly; otherwise findViewById runs on getView() and only a found
     * view is stored, so null results, from no view yet or an absent id, are never cached.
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
        return inflater.inflate(R.layout.fragment_q_r_help1, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so map entries for the destroyed hierarchy are released.
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        // Needs bridaLia1Text in fragment_q_r_help1, otherwise the null cast fails on setText.
        TextView messageTextView3 = (TextView) findCachedView(R.id.bridaLia1Text);
        ViewUtils.ViewUtilsCompanion Companion = ViewUtils.companion;
        String string = getResources().getString(R.string.text_qr_help_1);
        // Throws if the resource lookup gave null; the literal is only the exception message.
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.text_qr_help_1)");
        messageTextView3.setText(Companion.fromHtmlCompat(string));
    }
}
