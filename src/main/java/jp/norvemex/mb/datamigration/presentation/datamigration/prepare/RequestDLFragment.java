/*
 * Lets the user open an install guide chosen by the OS stored under key_os in the fragment
 * arguments, and reports back when that guide finishes successfully. onAttach takes the host
 * activity as the listener or fails. onViewCreated hides the layout for the other OS, then wires
 * four buttons whose handlers re-read key_os and either launch HowToInstallActivity with an OS
 * label or log that no OS is selected. launchInstallGuide and onActivityResult share request code
 * 1004, and a RESULT_OK return is forwarded to onInstallReturned while the listener is set. Views
 * are looked up through viewCache, which lives only as long as the view hierarchy.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import jp.norvemex.mb.datamigration.R;
import app.util.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
public final class RequestDLFragment extends jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment {
    /**
     * Single shared instance with no members here; it can be built only through the marker
     * constructor.
     */
    public static final jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment.Companion companion = new jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment.Companion((DefaultConstructorMarker) null);
    /**
     * Host activity, set in onAttach and cleared in onDetach, so onActivityResult checks it for
     * null before forwarding.
     */
    private jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment.OnFragmentInteractionListener listener;
    public java.util.Map<java.lang.Integer, android.view.View> viewCache = new java.util.LinkedHashMap();

    /**
     * Must be implemented by the activity hosting this fragment, or onAttach throws.
     */
    public interface OnFragmentInteractionListener {
        void onInstallReturned();
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    // Looks up a view by id, caching found views.
    public android.view.View findCachedView(int id) {
        // A hit returns the cached view without touching the hierarchy. Misses are not cached, so
        // an id absent from the layout, or a lookup while getView() is null, returns null and is
        // retried on the next call.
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

    /**
     * Every guide goes through here: os is sent as extra_os and the result comes back to
     * onActivityResult under request code 1004.
     */
    private final void launchInstallGuide(java.lang.String os) {
        android.content.Intent intent = new android.content.Intent(getActivity(), jp.norvemex.mb.datamigration.presentation.datamigration.prepare.HowToInstallActivity.class);
        intent.putExtra("extra_os", os);
        // If HowToInstallActivity is already in the task, the activities above it are finished
        // rather than a second copy being stacked on top.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Must stay equal to the code checked in onActivityResult, or a finished guide is never
        // reported to the listener.
        startActivityForResult(intent, 1004);
    }

    private final void openAndroidGuide() {
        launchInstallGuide("Android");
    }

    private final void openIosGuide() {
        launchInstallGuide("iOS");
    }

    private final void openNfpGuide() {
        launchInstallGuide("NFP");
    }

    private final void openKidsGuide() {
        launchInstallGuide("Kids");
    }

    /**
     * Opens the iOS guide only when key_os is 2; 0 logs that no OS is selected, and any other
     * value, or missing arguments, does nothing. areEqual uses equals, so key_os must be an
     * Integer: a Long 2 would not match. Example: key_os 1 on this button is ignored without a
     * log.
     */
    private static final void onIosButtonClick(RequestDLFragment fragment, android.view.View clicked) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        if (fragment.getArguments() != null) {
            android.os.Bundle bundle = fragment.getArguments();
            // Cannot fail here, since the arguments were checked just above.
            Intrinsics.checkNotNull(bundle);
            java.lang.Object os = bundle.get("key_os");
            if (Intrinsics.areEqual(os, 2)) {
                fragment.openIosGuide();
            } else if (Intrinsics.areEqual(os, 0)) {
                Logger.companion.logDebug(OsNotSelectedOnIos.INSTANCE);
            }
        }
    }

    /**
     * Same shape as the iOS handler, but it opens the Android guide only when key_os is 1.
     */
    private static final void onAndroidButtonClick(RequestDLFragment fragment, android.view.View clicked) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        if (fragment.getArguments() != null) {
            android.os.Bundle bundle = fragment.getArguments();
            Intrinsics.checkNotNull(bundle);
            java.lang.Object os = bundle.get("key_os");
            if (Intrinsics.areEqual(os, 1)) {
                fragment.openAndroidGuide();
            } else if (Intrinsics.areEqual(os, 0)) {
                Logger.companion.logDebug(OsNotSelectedOnAndroid.INSTANCE);
            }
        }
    }

    /**
     * The NFP guide is gated on key_os 1, the Android value, so with key_os 2 this button does
     * nothing and logs nothing.
     */
    private static final void onNfpButtonClick(RequestDLFragment fragment, android.view.View clicked) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        if (fragment.getArguments() != null) {
            android.os.Bundle bundle = fragment.getArguments();
            Intrinsics.checkNotNull(bundle);
            java.lang.Object os = bundle.get("key_os");
            if (Intrinsics.areEqual(os, 1)) {
                fragment.openNfpGuide();
            } else if (Intrinsics.areEqual(os, 0)) {
                Logger.companion.logDebug(OsNotSelectedOnNfp.INSTANCE);
            }
        }
    }

    /**
     * The Kids guide is likewise gated on key_os 1; with key_os 2 the click is ignored without a
     * log.
     */
    private static final void onKidsButtonClick(RequestDLFragment fragment, android.view.View clicked) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        if (fragment.getArguments() != null) {
            android.os.Bundle bundle = fragment.getArguments();
            Intrinsics.checkNotNull(bundle);
            java.lang.Object os = bundle.get("key_os");
            if (Intrinsics.areEqual(os, 1)) {
                fragment.openKidsGuide();
            } else if (Intrinsics.areEqual(os, 0)) {
                Logger.companion.logDebug(OsNotSelectedOnKids.INSTANCE);
            }
        }
    }

    @Override
    public void onAttach(android.content.Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The host is checked at attach time, so a wrong host fails at once instead of later, when
        // a guide returns.
        if (context instanceof jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment.OnFragmentInteractionListener) {
            this.listener = (jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment.OnFragmentInteractionListener) context;
            return;
        }
        // The message includes the context's toString, which names the offending host.
        throw new java.lang.RuntimeException(context + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(2131492943, container, false);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Without arguments no section is hidden and no log is written, but the four buttons below
        // are still wired; their handlers then do nothing.
        if (getArguments() != null) {
            android.os.Bundle bundle = getArguments();
            Intrinsics.checkNotNull(bundle);
            // key_os: 1 = Android, 2 = iOS, 0 = not selected
            java.lang.Object os = bundle.get("key_os");
            // key_os 1 hides iosLayout and key_os 2 hides androidLayout, so only the matching OS
            // section stays visible; other values leave both sections shown.
            if (Intrinsics.areEqual(os, 1)) {
                hideFirstOption();
            } else if (Intrinsics.areEqual(os, 2)) {
                hideSecondOption();
            } else if (Intrinsics.areEqual(os, 0)) {
                Logger.companion.logDebug(OsNotSelectedInViewCreated.INSTANCE);
            }
            if (Intrinsics.areEqual("sp", "nfp")) {
                android.os.Bundle bundle2 = getArguments();
                Intrinsics.checkNotNull(bundle2);
                if (Intrinsics.areEqual(bundle2.get("key_os"), 1)) {
                    ((android.widget.TextView) findCachedView(R.id.androidInstallButton)).requestFocus();
                }
            }
            if (Intrinsics.areEqual("sp", "nfp")) {
                android.os.Bundle bundle3 = getArguments();
                Intrinsics.checkNotNull(bundle3);
                if (Intrinsics.areEqual(bundle3.get("key_os"), 2)) {
                    ((android.widget.TextView) findCachedView(R.id.iosInstallButton)).requestFocus();
                }
            }
        }
        ((android.widget.TextView) findCachedView(R.id.kidsInstallButton)).setOnClickListener(clicked -> onKidsButtonClick(this, clicked));
        ((android.widget.TextView) findCachedView(R.id.androidInstallButton)).setOnClickListener(clicked -> onAndroidButtonClick(this, clicked));
        ((android.widget.TextView) findCachedView(R.id.nfpInstallButton)).setOnClickListener(clicked -> onNfpButtonClick(this, clicked));
        ((android.widget.TextView) findCachedView(R.id.iosInstallButton)).setOnClickListener(clicked -> onIosButtonClick(this, clicked));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity once detached; a result
        // arriving after this is not forwarded.
        this.listener = null;
    }

    /**
     * 8 is View.GONE, so the iOS section also gives up its space. iosLayout must exist in the
     * layout; a null from findCachedView would throw here.
     */
    private final void hideFirstOption() {
        ((androidx.constraintlayout.widget.ConstraintLayout) findCachedView(R.id.iosLayout)).setVisibility(8);
    }

    /**
     * Mirror of hideFirstOption for the Android section, used when key_os is 2.
     */
    private final void hideSecondOption() {
        ((androidx.constraintlayout.widget.ConstraintLayout) findCachedView(R.id.androidLayout)).setVisibility(8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled guide or any other request code is ignored, and
        // the base implementation is not called.
        if (requestCode == 1004 && resultCode == -1) {
            jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment.OnFragmentInteractionListener onFragmentInteractionListener = this.listener;
            if (onFragmentInteractionListener != null) {
                onFragmentInteractionListener.onInstallReturned();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Supplies the log text passed to Logger.logDebug when onViewCreated finds key_os 0; reused
     * through INSTANCE.
     */
    static final class OsNotSelectedInViewCreated extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
        public static final OsNotSelectedInViewCreated INSTANCE = new OsNotSelectedInViewCreated();

        OsNotSelectedInViewCreated() {
            super(0);
        }

        @Override
        public final java.lang.String invoke() {
            return "OS is not selected.";
        }
    }

    /**
     * Log text for the Android button clicked while key_os is 0; it returns the same text as the
     * other suppliers.
     */
    static final class OsNotSelectedOnAndroid extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
        public static final OsNotSelectedOnAndroid INSTANCE = new OsNotSelectedOnAndroid();

        OsNotSelectedOnAndroid() {
            super(0);
        }

        @Override
        public final java.lang.String invoke() {
            return "OS is not selected.";
        }
    }

    /**
     * Log text for the iOS button clicked while key_os is 0.
     */
    static final class OsNotSelectedOnIos extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
        public static final OsNotSelectedOnIos INSTANCE = new OsNotSelectedOnIos();

        OsNotSelectedOnIos() {
            super(0);
        }

        @Override
        public final java.lang.String invoke() {
            return "OS is not selected.";
        }
    }

    /**
     * Log text for the Kids button clicked while key_os is 0.
     */
    static final class OsNotSelectedOnKids extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
        public static final OsNotSelectedOnKids INSTANCE = new OsNotSelectedOnKids();

        OsNotSelectedOnKids() {
            super(0);
        }

        @Override
        public final java.lang.String invoke() {
            return "OS is not selected.";
        }
    }

    /**
     * Log text for the NFP button clicked while key_os is 0.
     */
    static final class OsNotSelectedOnNfp extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
        public static final OsNotSelectedOnNfp INSTANCE = new OsNotSelectedOnNfp();

        OsNotSelectedOnNfp() {
            super(0);
        }

        @Override
        public final java.lang.String invoke() {
            return "OS is not selected.";
        }
    }
}
