/*
 * Hosts a single dialog fragment, chosen by the "dialog_id" extra of the starting intent, over an
 * activity with no layout of its own. onCreate picks and shows the dialog, and finish dismisses it
 * and closes with no transition animation. The dialog field holds the only live fragment, so
 * showing a new one dismisses the old one first.
 */
package jp.norvemex.mb.datamigration.presentation;

import jp.norvemex.mb.datamigration.R;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import base.BaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog;
import jp.norvemex.mb.datamigration.presentation.view.dialog.UsageNotesDialog;

public final class DialogActivity extends BaseActivity {

    public static final Companion Companion = new Companion(null);

    /**
     * The dialog on screen; null before the first one is shown and again after finish.
     */
    private DialogFragment dialog;

    public Map<Integer, View> findViewCache = new LinkedHashMap<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(128);
        showDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Maps dialog_id to a dialog. 0 shows UsageNotesDialog. 2 shows a DescriptionDialog of kind
     * 10, built from the "saf_type" extra (default 0) and the "device" extra (default "Android").
     * 3 shows a DescriptionDialog of kind 11. 1 shows nothing and leaves the activity open. Any
     * other value, including the -1 default for a missing extra, finishes the activity.
     */
    private final void showDialog() {
        int intExtra = getIntent().getIntExtra("dialog_id", -1);
        DialogFragment dialogFragment = this.dialog;
        // The dismiss runs before any branch, so even the finishing and no-dialog cases leave no
        // earlier dialog on screen.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        if (intExtra != 0) {
            if (intExtra != 1) {
                if (intExtra == 2) {
                    String stringExtra = getIntent().getStringExtra("device");
                    if (stringExtra == null) {
                        stringExtra = "Android";
                    }
                    int intExtra2 = getIntent().getIntExtra("saf_type", 0);
                    this.dialog = DescriptionDialog.Companion.newInstance$default(DescriptionDialog.Companion, 10, intExtra2, stringExtra, null, 8, null);
                    if (Intrinsics.areEqual("sp", "nfp")) {
                        DialogFragment dialogFragment2 = this.dialog;
                        if (dialogFragment2 != null) {
                            dialogFragment2.setStyle(0, R.style.DialogTheme);
                        }
                    }
                    DialogFragment dialogFragment3 = this.dialog;
                    if (dialogFragment3 == null) {
                        return;
                    }
                    // Tagged by class simple name, so kinds 10 and 11 share the same
                    // DescriptionDialog tag.
                    dialogFragment3.show(getSupportFragmentManager(), DescriptionDialog.class.getSimpleName());
                    return;
                } else if (intExtra != 3) {
                    finish();
                    return;
                } else {
                    this.dialog = DescriptionDialog.Companion.newInstance$default(DescriptionDialog.Companion, 11, null, 2, null);
                    if (Intrinsics.areEqual("sp", "nfp")) {
                        DialogFragment dialogFragment4 = this.dialog;
                        if (dialogFragment4 != null) {
                            dialogFragment4.setStyle(0, R.style.DialogTheme);
                        }
                    }
                    DialogFragment dialogFragment5 = this.dialog;
                    if (dialogFragment5 == null) {
                        return;
                    }
                    dialogFragment5.show(getSupportFragmentManager(), DescriptionDialog.class.getSimpleName());
                    return;
                }
            }
            return;
        }
        this.dialog = new UsageNotesDialog();
        if (Intrinsics.areEqual("sp", "nfp")) {
            DialogFragment dialogFragment6 = this.dialog;
            if (dialogFragment6 != null) {
                dialogFragment6.setStyle(0, R.style.DialogTheme);
            }
        }
        DialogFragment dialogFragment7 = this.dialog;
        if (dialogFragment7 == null) {
            return;
        }
        dialogFragment7.show(getSupportFragmentManager(), UsageNotesDialog.class.getSimpleName());
    }

    @Override
    public void finish() {
        // The dialog is dismissed after super.finish, and the field is nulled so a later dismiss
        // sees nothing. overridePendingTransition(0, 0) then makes the activity close without
        // animation.
        super.finish();
        DialogFragment dialogFragment = this.dialog;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        this.dialog = null;
        overridePendingTransition(0, 0);
    }
}
