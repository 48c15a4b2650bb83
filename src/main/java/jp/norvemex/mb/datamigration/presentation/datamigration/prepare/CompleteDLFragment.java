/*
 * Shows a fixed layout for this step and adds no logic of its own: each lifecycle call goes to
 * BaseFragment after the Kotlin null check on non-null parameters, and onDestroyView empties
 * viewCache once the base teardown has run.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import kotlin.jvm.internal.Intrinsics;
public final class CompleteDLFragment extends jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment {
    /**
     * Nothing in this class adds entries to this map; it is only ever cleared.
     */
    public java.util.Map<java.lang.Integer, android.view.View> viewCache = new java.util.LinkedHashMap();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void onAttach(android.content.Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; container only supplies layout params.
        return inflater.inflate(2131492927, container, false);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
