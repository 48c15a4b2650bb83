/*
 * Inflates a fixed layout for this step and otherwise relies on BaseFragment; viewCache gets no
 * entries here and is emptied when the view is destroyed.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import kotlin.jvm.internal.Intrinsics;
public final class LocationSettingsFragment extends jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment {
    public java.util.Map<java.lang.Integer, android.view.View> viewCache = new java.util.LinkedHashMap();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(2131492933, container, false);
    }

    @Override
    public void onDestroyView() {
        // Base teardown runs first, then the cache is cleared so no view from the destroyed
        // hierarchy stays referenced.
        super.onDestroyView();
        clearViewCache();
    }
}
