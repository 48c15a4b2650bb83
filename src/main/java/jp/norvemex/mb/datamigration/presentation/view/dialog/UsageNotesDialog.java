/*
 * Shows the usage-notes agreement as a dialog fragment. The user must tick a checkbox before the
 * agree control is enabled, can open the terms screen from a link, and then accepts or declines.
 * Accepting stores the agreement through MigrationSettings and turns on Firebase Analytics
 * collection. Both choices only dismiss the dialog; onDismiss then sets the host activity's result
 * to RESULT_OK and finishes it. The view comes from createDialogView, used by onCreateView and,
 * below API 23, by a hand-built dialog without a title.
 */
package jp.norvemex.mb.datamigration.presentation.view.dialog;

import app.util.MigrationSettings;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import jp.norvemex.mb.datamigration.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.presentation.TermsActivity;
import jp.norvemex.mb.datamigration.view.dialog.BaseDialogFragment;

public final class UsageNotesDialog extends BaseDialogFragment {
    /**
     * Cleared by clearCache when the view is destroyed; it is a separate map from the base class's
     * entries.
     */
    public Map cache = new LinkedHashMap();

    private final View createDialogView(LayoutInflater layoutInflater) {
        // Inflated with no parent, so the root's layout params are not applied by a container.
        View inflate = layoutInflater.inflate(R.layout.dialog_usage_notes, (ViewGroup) null);
        TextView textView = (TextView) inflate.findViewById(R.id.usage_notes_title);
        // In the soft-key variant the title is hidden (8 is View.GONE), agree and disagree go to
        // soft keys, and the right key starts enabled only if the checkbox is already ticked.
        if (Intrinsics.areEqual("sp", "nfp")) {
            textView.setVisibility(8);
            String string = getResources().getString(R.string.button_usage_notes_disagree);
            Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ton_usage_notes_disagree)");
            Pair actionItem = new Pair(string, new DisagreeAction());
            String string2 = getResources().getString(R.string.button_usage_notes_agree);
            Intrinsics.checkNotNullExpressionValue(string2, "resources.getString(R.st…button_usage_notes_agree)");
            Pair actionItem2 = new Pair(string2, new AgreeAction());
            Dialog dialog = getDialog();
            Intrinsics.checkNotNull(dialog);
            // Mask 8 makes the fourth action default to null, so only two soft-key actions are
            // passed; getDialog must already return a dialog, which checkNotNull enforces.
            BaseDialogFragment.initDialogFragmentSoftKey$default(this, actionItem, actionItem2, dialog, null, 8, null);
            setSoftKeyEnabled(getRightSoftKeyId(), ((CheckBox) inflate.findViewById(R.id.checkbox)).isChecked());
            ((ScrollView) inflate.findViewById(R.id.usage_notes_scroll)).requestFocus();
        }
        ((TextView) inflate.findViewById(R.id.termsLink)).setOnClickListener(view -> onTermsClicked(this, view));
        ((Button) inflate.findViewById(R.id.agreeButton)).setEnabled(((CheckBox) inflate.findViewById(R.id.checkbox)).isChecked());
        ((CheckBox) inflate.findViewById(R.id.checkbox)).setOnClickListener(view -> onCheckboxClicked(inflate, this, view));
        ((Button) inflate.findViewById(R.id.declineButton)).setOnClickListener(view -> onDeclineClicked(this, view));
        ((Button) inflate.findViewById(R.id.agreeButton)).setOnClickListener(view -> onAgreeClicked(this, view));
        // By this point the agree button's enabled state matches the checkbox, so a box restored
        // as ticked keeps agree usable, and all four click listeners are attached.
        Intrinsics.checkNotNullExpressionValue(inflate, "dialogLayout");
        return inflate;
    }

    private static final void onTermsClicked(UsageNotesDialog usageNotesDialog, View view) {
        Intrinsics.checkNotNullParameter(usageNotesDialog, "this$0");
        // Opens TermsActivity without dismissing the dialog.
        usageNotesDialog.startActivity(new Intent(usageNotesDialog.getActivity(), TermsActivity.class));
    }

    /**
     * Reads the checkbox from the dialog's root view rather than the clicked view and copies its
     * state onto the agree control in use; unticking disables agree again.
     */
    private static final void onCheckboxClicked(View view, UsageNotesDialog usageNotesDialog, View view2) {
        Intrinsics.checkNotNullParameter(usageNotesDialog, "this$0");
        boolean isChecked = ((CheckBox) view.findViewById(R.id.checkbox)).isChecked();
        if (Intrinsics.areEqual("sp", "nfp")) {
            usageNotesDialog.setSoftKeyEnabled(usageNotesDialog.getRightSoftKeyId(), isChecked);
        } else {
            ((Button) view.findViewById(R.id.agreeButton)).setEnabled(isChecked);
        }
    }

    private static final void onDeclineClicked(UsageNotesDialog usageNotesDialog, View view) {
        Intrinsics.checkNotNullParameter(usageNotesDialog, "this$0");
        usageNotesDialog.decline();
    }

    private static final void onAgreeClicked(UsageNotesDialog usageNotesDialog, View view) {
        Intrinsics.checkNotNullParameter(usageNotesDialog, "this$0");
        usageNotesDialog.accept();
    }

    /**
     * Does nothing while detached: with no activity, no agreement is stored and the dialog stays
     * open. Otherwise the order is to save the agreement, enable collection, then dismiss, which
     * reaches onDismiss and finishes the activity.
     */
    private final void accept() {
        if (getActivity() != null) {
            MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
            FragmentActivity requireActivity = requireActivity();
            Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
            companion.setAgreementAccepted(requireActivity, true);
            FirebaseAnalytics.getInstance(requireActivity()).setAnalyticsCollectionEnabled(true);
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Stores nothing; the dismissal still reaches onDismiss, which finishes the activity with the
     * same result as accepting.
     */
    private final void decline() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void clearCache() {
        // Overrides the base method, so both this class's and the base onDestroyView clear this
        // class's cache map.
        this.cache.clear();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog;
        // Below API 23 the dialog is built here. Feature 1 is Window.FEATURE_NO_TITLE and must be
        // requested before setContentView, which then receives the inflated layout.
        if (Build.VERSION.SDK_INT < 23 && !Intrinsics.areEqual("sp", "nfp")) {
            dialog = new Dialog(requireActivity());
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(1);
            }
            LayoutInflater from = LayoutInflater.from(getActivity());
            Intrinsics.checkNotNullExpressionValue(from, "inflater");
            dialog.setContentView(createDialogView(from));
        } else {
            // Otherwise DialogFragment supplies the dialog.
            Dialog onCreateDialog = super.onCreateDialog(bundle);
            Intrinsics.checkNotNullExpressionValue(onCreateDialog, "super.onCreateDialog(savedInstanceState)");
            dialog = onCreateDialog;
        }
        // The titled variant sets the usage-notes title instead of styling the window.
        if (Intrinsics.areEqual("sp", "nfp")) {
            dialog.setTitle(R.string.title_usage_notes);
        } else {
            // Otherwise the window gets the dialog background colour and is sized -1, -1
            // (MATCH_PARENT) to fill the screen.
            Window window2 = dialog.getWindow();
            if (window2 != null) {
                View decorView = window2.getDecorView();
                if (decorView != null) {
                    decorView.setBackgroundResource(R.color.dialog_background);
                }
            }
            Window window3 = dialog.getWindow();
            if (window3 != null) {
                window3.setLayout(-1, -1);
            }
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Uses the same builder as the hand-built dialog, so both paths share the listeners and
        // checkbox logic.
        return createDialogView(layoutInflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Every dismissal, agreed or not, reports RESULT_OK (-1) and finishes the host, so the
        // stored agreement is the only record of which choice was made.
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(-1);
        }
        Activity activity2 = getActivity();
        if (activity2 != null) {
            activity2.finish();
        }
        // The superclass runs last, after the activity has been asked to finish.
        super.onDismiss(dialogInterface);
    }

    /** Soft-key action that dismisses the dialog without agreeing. */
    private final class DisagreeAction extends Lambda<Unit> implements Function0<Unit> {
        DisagreeAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            decline();
            return Unit.INSTANCE;
        }
    }

    /** Soft-key action that records the agreement and dismisses the dialog. */
    private final class AgreeAction extends Lambda<Unit> implements Function0<Unit> {
        AgreeAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            accept();
            return Unit.INSTANCE;
        }
    }
}
