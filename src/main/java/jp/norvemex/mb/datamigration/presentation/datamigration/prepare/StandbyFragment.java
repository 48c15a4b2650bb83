/*
 * Shows the standby screen. On creation it calls resetFlags on the application; once the view
 * exists, it fills the description from a string resource passed through ViewUtils.fromHtmlCompat.
 * Views are fetched through findCachedView into viewCache, which onDestroyView empties after the
 * base teardown, so a later view hierarchy starts with fresh lookups.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import jp.norvemex.mb.datamigration.R;
import kotlin.jvm.internal.Intrinsics;
public final class StandbyFragment extends jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment {
    public java.util.Map<java.lang.Integer, android.view.View> viewCache = new java.util.LinkedHashMap();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    // Looks up a view by id, caching found views.
    public android.view.View findCachedView(int id) {
        // Misses are not cached: with no view yet (getView() null) or an unknown id, this returns
        // null and looks again on the next call.
        java.util.Map cache = this.viewCache;
        java.lang.Object obj = cache.get(java.lang.Integer.valueOf(id));
        if (obj == null) {
            android.view.View view = getView();
            android.view.View view2 = view != null ? view.findViewById(id) : null;
            if (view2 != null) {
                cache.put(java.lang.Integer.valueOf(id), view2);
                obj = view2;
            } else {
                obj = null;
            }
        }
        return (android.view.View) obj;
    }

    @Override
    public void onAttach(android.content.Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If getActivity() is null the reset is skipped. A non-null application is cast to
        // DataMigrationApp, so an application of any other type throws ClassCastException.
        android.app.Activity activity = getActivity();
        jp.norvemex.mb.datamigration.presentation.DataMigrationApp app = (jp.norvemex.mb.datamigration.presentation.DataMigrationApp) (activity != null ? activity.getApplication() : null);
        if (app != null) {
            app.resetFlags();
        }
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(2131492954, container, false);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // standbyDescription must exist in the inflated layout; otherwise findCachedView returns
        // null and setText below throws.
        android.widget.TextView descriptionView = (android.widget.TextView) findCachedView(R.id.standbyDescription);
        app.util.ViewUtils.ViewUtilsCompanion companion = app.util.ViewUtils.companion;
        java.lang.String string = getResources().getString(2131755559);
        // Throws if the resource lookup yields null, before any text is set.
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…text_standby_description)");
        descriptionView.setText(companion.fromHtmlCompat(string));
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
