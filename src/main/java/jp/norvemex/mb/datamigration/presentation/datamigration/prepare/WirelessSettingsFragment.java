/*
 * Shows a fixed layout and passes every other lifecycle call straight to BaseFragment; viewCache
 * is never filled here and is emptied in onDestroyView.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import kotlin.jvm.internal.Intrinsics;
public final class WirelessSettingsFragment extends jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment {
    public java.util.Map<java.lang.Integer, android.view.View> viewCache = new java.util.LinkedHashMap();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void onAttach(android.content.Context context) {
        // Rejects a null context with NullPointerException before the base attach runs.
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
        // Not attached to container here, because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(2131492959, container, false);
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
