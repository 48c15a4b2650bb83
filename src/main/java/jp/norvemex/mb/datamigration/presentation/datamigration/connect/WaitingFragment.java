/*
 * Shows a waiting screen whose description text is built from a string resource in onViewCreated.
 * The text view is found through findCachedView, which takes views from getView() and keeps them
 * in viewCache by id until onDestroyView clears the map. Because lookups go through getView(),
 * they succeed only while the fragment has a view.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.ViewUtils;
import kotlin.jvm.internal.Intrinsics;


import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.R;
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment;

public final class WaitingFragment extends BaseFragment {

    public Map viewCache = new LinkedHashMap();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Checks viewCache first; on a miss it searches getView() and stores only non-null results, so
     * an id absent from the layout is searched again on every call and returns null each time.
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

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_waiting, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // After super, the cache is emptied so a recreated view is searched fresh instead of
        // handing back views from the old one.
        clearViewCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        TextView descriptionTextView = (TextView) findCachedView(R.id.waitingDescriptionText);
        ViewUtils.ViewUtilsCompanion Companion = ViewUtils.companion;
        String string = getResources().getString(R.string.text_waiting_description);
        // Throws if getString returned null; the literal only labels that failure.
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…text_waiting_description)");
        // The resource string is passed through fromHtmlCompat before being set, rather than shown
        // as the raw resource text.
        descriptionTextView.setText(Companion.fromHtmlCompat(string));
    }
}
