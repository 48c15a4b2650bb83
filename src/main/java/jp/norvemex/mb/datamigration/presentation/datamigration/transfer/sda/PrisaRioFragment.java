/*
 * Shows one fixed description page. onCreateView inflates fragment_sda_description. onViewCreated
 * loads the text_sda_description string, passes it through ViewUtils.companion.fromHtmlCompat, and
 * sets the result on the page's text view. No arguments are read, so the content never varies.
 * findCachedView caches lookups in viewCache, which onDestroyView clears.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer.sda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.norvemex.mb.datamigration.R;
import kotlin.jvm.internal.Intrinsics;
import app.util.ViewUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PrisaRioFragment extends Fragment {
    public Map<Integer, View> viewCache = new LinkedHashMap();

    public void clearViewCache() {
        this.viewCache.clear();
    }

    // Finds a view in the fragment's root view, caching it by id.
    public View findCachedView(int i) {
        View findViewById;
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        // Returns null without caching when there is no root view or no view with this id.
        if (view2 == null || (findViewById = view2.findViewById(i)) == null) {
            return null;
        }
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after super so no cached entry refers to the destroyed view tree.
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_sda_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The lookup succeeds because getView() already holds the root that onCreateView inflated.
        Object requireTextView = (TextView) findCachedView(R.id.text_sda_description);
        ViewUtils.ViewUtilsCompanion companion = ViewUtils.companion;
        String text = getResources().getString(R.string.text_sda_description);
        // Throws with this message if getString returned null, before the text view is changed.
        Intrinsics.checkNotNullExpressionValue(text, "resources.getString(R.string.text_sda_description)");
        ((TextView) requireTextView).setText(companion.fromHtmlCompat(text));
    }
}
