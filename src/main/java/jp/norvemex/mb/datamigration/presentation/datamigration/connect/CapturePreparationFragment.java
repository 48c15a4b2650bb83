/*
 * Supplies the capture-preparation screen as a fragment whose view is inflated from a fixed layout
 * and gets no further setup. Its lifecycle overrides mostly pass straight to BaseFragment, and its
 * only own state is viewCache, which is emptied whenever the view is destroyed.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.R;
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment;

public final class CapturePreparationFragment extends BaseFragment {

    /**
     * Maps view ids to views; nothing in this class adds entries, so it stays empty unless other
     * code fills it.
     */
    public Map viewCache = new LinkedHashMap();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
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
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // container only supplies layout parameters.
        return inflater.inflate(R.layout.fragment_capture_preparation, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so entries for the torn-down hierarchy are dropped before a later
        // onCreateView builds a new one.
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
    }
}
