/*
 * Shows a full-screen, paged guide whose title and pages depend on a type code. Codes 10, 11 and
 * 20 each pick a title string and a pager adapter; any other code hides the title and shows no
 * pages. Companion.newInstance puts the type, a source code and a device name in the fragment
 * arguments, and onCreateDialog copies them into fields. createDialogView then builds the pager
 * and wires the back and next buttons through goBack and goNext; it is called from onCreateView,
 * or from onCreateDialog below API 23. Next turns the page until the last one, where it dismisses
 * the dialog, and dismissing a type 10 or 11 guide sets RESULT_OK on the host activity and
 * finishes it.
 */
package jp.norvemex.mb.datamigration.presentation.view.dialog;

import jp.norvemex.mb.datamigration.R;
import app.util.Logger;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import bridalia.BridaLiaPagerAdapter;

import zenrovio.ZenroVioPagerAdapter;

import prisario.PrisaRioPagerAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.view.dialog.BaseDialogFragment;

/**
 * Both layouts here are inflated with a null parent, so their root layout params are not applied;
 * the lint check for that pattern is silenced for the class.
 */
@android.annotation.SuppressLint(value = {"InflateParams"})
public final class DescriptionDialog extends jp.norvemex.mb.datamigration.view.dialog.BaseDialogFragment {
    // Each dialog keeps the values of its own newInstance call. Type, source and device come from
    // its arguments, so a dialog that the system rebuilds reads them again.
    private int dialogType;
    // Defaults to 0 and is overwritten from the arguments; only the pager adapter built for type
    // 10 receives it.
    private int sourceCode;
    @org.jetbrains.annotations.Nullable()
    private android.content.DialogInterface.OnDismissListener dismissListener;
    public static final jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog.Companion Companion = new Companion();
    // Type code for the QR guide; besides choosing its title and pages, it makes the last page's
    // button use the close_qr label instead of close.
    private static final int DIALOG_TYPE_QR_CODE = 20;
    private static final java.lang.String TAG = DescriptionDialog.class.getSimpleName();
    // Used until onCreateDialog reads the arguments, and kept when they have no device entry; only
    // the type 10 adapter receives it.
    private java.lang.String device = "Android";
    public Map _$_findViewCache = new LinkedHashMap<>();
    
    public DescriptionDialog() {
        super();
    }
    
    // Returns 0 until onCreateDialog has copied the type from the arguments.
    public final int getDialogType() {
        return dialogType;
    }
    
    // Reads dialogType, so it expects onCreateDialog to have run first; otherwise the type is 0
    // and only the bare layout comes back. For a known type it sets the adapter, a page listener
    // that keeps the button labels in step with the page, and the click handlers.
    private final android.view.View createDialogView(android.view.LayoutInflater inflater) {
        PagerAdapter adapter = null;
        View dialogLayout = inflater.inflate(R.layout.dialog_description, null);
        TextView titleView = (TextView) dialogLayout.findViewById(R.id.description_title);
        ViewPager pager = (ViewPager) dialogLayout.findViewById(R.id.description_pager);
        Button nextButton = (Button) dialogLayout.findViewById(R.id.description_next_button);
        Button backButton = (Button) dialogLayout.findViewById(R.id.description_back_button);
        // ダイアログ種別に応じてタイトルとページを設定
        int type = dialogType;
        if (type == 10) {
            titleView.setText(R.string.title_description_saf);
            adapter = new ZenroVioPagerAdapter(getChildFragmentManager(), device, sourceCode);
        } else if (type == 11) {
            titleView.setText(R.string.title_description_sd);
            adapter = new PrisaRioPagerAdapter(getChildFragmentManager());
        } else if (type == DIALOG_TYPE_QR_CODE) {
            titleView.setText(R.string.title_description_qr);
            adapter = new BridaLiaPagerAdapter(getChildFragmentManager());
        } else {
            // Any other code, including 0 when no arguments were read, leaves adapter null.
            titleView.setVisibility(View.GONE);
        }
        // A final copy is needed because the lambdas and the anonymous listener below can capture
        // only effectively final locals, and adapter is assigned in several branches.
        final PagerAdapter pagerAdapter = adapter;
        if ("sp".equals("nfp")) {
            titleView.setVisibility(View.GONE);
        }
        // With no adapter the pager stays empty and neither button gets a click listener, so the
        // layout is returned as it is.
        if (pagerAdapter == null) {
            return dialogLayout;
        }
        pager.setAdapter(pagerAdapter);
        if ("sp".equals("nfp")) {
            // ソフトキーで前後のページへ移動
            Pair<String, Function0<Unit>> leftKey = new Pair<>("", () -> {
                goBack(pager);
                return Unit.INSTANCE;
            });
            String nextLabel = getString(R.string.button_description_next);
            Pair<String, Function0<Unit>> rightKey = new Pair<>(nextLabel, () -> {
                goNext(pager, pagerAdapter);
                return Unit.INSTANCE;
            });
            BaseDialogFragment.initDialogFragmentSoftKey$default(this, leftKey, rightKey, getDialog(), null, 8, null);
        }
        // Updates the buttons on each page change. With three pages, for example, position 0 hides
        // back and shows next, position 1 shows back and next, and position 2 shows back and the
        // close label.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Skips the update when the pager has no adapter, since the last-page check below
                // needs its count.
                if (pager.getAdapter() == null) {
                    return;
                }
                int leftKeyId;
                String leftLabel;
                if (position == 0) {
                    if (!"sp".equals("nfp")) {
                        backButton.setVisibility(View.INVISIBLE);
                        nextButton.setText(R.string.button_description_next);
                        return;
                    }
                    leftKeyId = getLeftSoftKeyId();
                    leftLabel = "";
                } else {
                    PagerAdapter currentAdapter = pager.getAdapter();
                    // Checked only after position 0 is handled, so a single-page adapter never
                    // reaches this branch; its close label is set once further down.
                    if (position == currentAdapter.getCount() - 1) {
                        // 最終ページ
                        int nextButtonTextResId;
                        if (dialogType == DIALOG_TYPE_QR_CODE) {
                            nextButtonTextResId = R.string.button_description_close_qr;
                        } else {
                            nextButtonTextResId = R.string.button_description_close;
                        }
                        if ("sp".equals("nfp")) {
                            setSoftKeyLabel(getLeftSoftKeyId(), getString(R.string.button_description_back));
                            setSoftKeyLabel(getRightSoftKeyId(), getString(nextButtonTextResId));
                            return;
                        }
                        backButton.setVisibility(View.VISIBLE);
                        nextButton.setText(nextButtonTextResId);
                        return;
                    }
                    if (!"sp".equals("nfp")) {
                        backButton.setVisibility(View.VISIBLE);
                        nextButton.setText(R.string.button_description_next);
                        return;
                    }
                    leftKeyId = getLeftSoftKeyId();
                    leftLabel = getString(R.string.button_description_back);
                }
                setSoftKeyLabel(leftKeyId, leftLabel);
                setSoftKeyLabel(getRightSoftKeyId(), getString(R.string.button_description_next));
            }
        });
        // Sets the label for the starting page. With two or more pages it reads next; a single
        // page is also the last, so it reads close, or close_qr for type 20.
        if (pagerAdapter.getCount() > 1) {
            if ("sp".equals("nfp")) {
                setSoftKeyLabel(getRightSoftKeyId(), getString(R.string.button_description_next));
            } else {
                nextButton.setText(R.string.button_description_next);
            }
        } else {
            int nextButtonTextResId;
            if (dialogType == DIALOG_TYPE_QR_CODE) {
                nextButtonTextResId = R.string.button_description_close_qr;
            } else {
                nextButtonTextResId = R.string.button_description_close;
            }
            if ("sp".equals("nfp")) {
                setSoftKeyLabel(getRightSoftKeyId(), getString(nextButtonTextResId));
            } else {
                nextButton.setText(nextButtonTextResId);
            }
        }
        if (!"sp".equals("nfp")) {
            nextButton.setOnClickListener(view -> goNext(pager, pagerAdapter));
        }
        // A single page has nowhere to go back to, so the back button is hidden.
        if (pagerAdapter.getCount() <= 1) {
            if ("sp".equals("nfp")) {
                setSoftKeyLabel(getLeftSoftKeyId(), "");
            } else {
                backButton.setVisibility(View.INVISIBLE);
            }
        }
        backButton.setOnClickListener(view -> goBack(pager));
        return dialogLayout;
    }
    
    // Steps one page back; at position 0 it does nothing, so the pager index never drops below
    // zero.
    private final void goBack(ViewPager pager) {
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
    
    // 最終ページならダイアログを閉じ、それ以外は次のページへ
    private final void goNext(ViewPager pager, PagerAdapter adapter) {
        if (pager.getAdapter() == null) {
            return;
        }
        // With three pages the last index is 2. At item 2 the dismissal is logged with the type
        // through a lazily built message and the dialog closes; at item 0 or 1 the pager moves one
        // item forward.
        if (pager.getCurrentItem() == adapter.getCount() - 1) {
            Logger.companion.logDebugWithTag(TAG, new DismissLogAction(dialogType));
            dismiss();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }
    
    @java.lang.Override()
    public void clearCache() {
        _$_findViewCache.clear();
    }
    
    @java.lang.Override()
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public android.app.Dialog onCreateDialog(@org.jetbrains.annotations.Nullable()
    android.os.Bundle savedInstanceState) {
        // Copies the values that newInstance stored. With no arguments the fields keep 0, 0 and
        // "Android"; a missing device key also falls back to "Android", and missing ints read as
        // 0.
        Bundle args = getArguments();
        if (args != null) {
            dialogType = args.getInt("dialogType");
            sourceCode = args.getInt("sourceCode");
            device = args.getString("device", "Android");
        }
        Dialog dialog;
        // Below API 23 a titleless Dialog is built here with the guide view as its content. From
        // API 23 the base class's dialog is used, and the view comes from onCreateView.
        if (Build.VERSION.SDK_INT < 23 && !"sp".equals("nfp")) {
            dialog = new Dialog(requireActivity());
            Window window = dialog.getWindow();
            if (window != null) {
                // The title feature has to be removed before setContentView, because a window
                // rejects feature requests once content has been added.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            dialog.setContentView(createDialogView(inflater));
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        if ("sp".equals("nfp")) {
            int type = dialogType;
            if (type == 10) {
                dialog.setTitle(R.string.title_description_saf);
            } else if (type == 11) {
                dialog.setTitle(R.string.title_description_sd);
            } else if (type == DIALOG_TYPE_QR_CODE) {
                dialog.setTitle(R.string.title_description_qr);
            }
            Window window = dialog.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setBackgroundResource(R.color.dialog_description_background);
                }
            }
        } else {
            Window window = dialog.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setBackgroundResource(R.color.dialog_background);
                }
            }
        }
        // Both dimensions match the parent, so the guide fills the screen.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }
    
    /**
     * ダイアログ表示時に使用するviewを作成します。
     */
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public android.view.View onCreateView(@org.jetbrains.annotations.NotNull()
    android.view.LayoutInflater inflater, @org.jetbrains.annotations.Nullable()
    android.view.ViewGroup container, @org.jetbrains.annotations.Nullable()
    android.os.Bundle savedInstanceState) {
        return createDialogView(inflater);
    }
    
    @java.lang.Override()
    public void onDismiss(@org.jetbrains.annotations.NotNull()
    android.content.DialogInterface dialog) {
        // Types 10 and 11 report RESULT_OK to the host activity and finish it, so closing those
        // guides also closes the screen behind them. Each step is skipped if the fragment is no
        // longer attached to an activity.
        int type = dialogType;
        if (type == 10 || type == 11) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
            }
            Activity currentActivity = getActivity();
            if (currentActivity != null) {
                currentActivity.finish();
            }
        } else if (type == DIALOG_TYPE_QR_CODE && "sp".equals("nfp")) {
            DialogInterface.OnDismissListener listener = dismissListener;
            if (listener != null) {
                listener.onDismiss(dialog);
            }
        }
        super.onDismiss(dialog);
    }
    
    public static final class Companion {
        
        private Companion() {
            super();
        }
        
        /**
         * Kotlin default-argument bridge. Each set bit in mask swaps the matching argument for its
         * default: bit 2 sets sourceCode to 0, bit 4 sets device to "Android", and bit 8 sets the
         * listener to null. Mask 6, for example, keeps the type and the listener and passes 0 and
         * "Android".
         */
        public static jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog newInstance$default(Companion companion,
                int dialogType, int sourceCode, java.lang.String device,
                android.content.DialogInterface.OnDismissListener onDismissListener, int mask, Object marker) {
            return companion.newInstance(dialogType, (mask & 2) != 0 ? 0 : sourceCode, (mask & 4) != 0 ? "Android" : device,
                    (mask & 8) != 0 ? null : onDismissListener);
        }
        
        /**
         * Same scheme for the two-argument form: bit 2 replaces the listener with null, and the
         * type has no default.
         */
        public static jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog newInstance$default(Companion companion,
                int dialogType, android.content.DialogInterface.OnDismissListener onDismissListener, int mask, Object marker) {
            return companion.newInstance(dialogType, (mask & 2) != 0 ? null : onDismissListener);
        }
        
        @org.jetbrains.annotations.NotNull()
        public final jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog newInstance(int dialogType, int sourceCode,
        @org.jetbrains.annotations.NotNull()
        java.lang.String device, @org.jetbrains.annotations.Nullable()
        android.content.DialogInterface.OnDismissListener onDismissListener) {
            // Type, source and device are read from the arguments in onCreateDialog.
            DescriptionDialog dialog = new DescriptionDialog();
            dialog.dismissListener = onDismissListener;
            Bundle args = new Bundle();
            args.putInt("dialogType", dialogType);
            args.putInt("sourceCode", sourceCode);
            args.putString("device", device);
            dialog.setArguments(args);
            return dialog;
        }
        
        /**
         * @param dialogType Int
         * @return DescriptionDialog
         */
        @org.jetbrains.annotations.NotNull()
        public final jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog newInstance(int dialogType,
        @org.jetbrains.annotations.Nullable()
        android.content.DialogInterface.OnDismissListener onDismissListener) {
            // Shorthand using source code 0 and device "Android", the same values onCreateDialog
            // falls back to.
            return newInstance(dialogType, 0, "Android", onDismissListener);
        }
    }
}
