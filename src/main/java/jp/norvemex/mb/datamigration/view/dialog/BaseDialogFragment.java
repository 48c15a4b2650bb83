/*
 * Base dialog fragment that holds a map cleared on view destruction, plus soft-key setup methods;
 * the default-argument helper fills an omitted fourth action with null before delegating.
 */
package jp.norvemex.mb.datamigration.view.dialog;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseDialogFragment extends DialogFragment {
    /**
     * Cleared through clearCache whenever the view is destroyed.
     */
    public Map entries = new LinkedHashMap();
    /**
     * Both soft-key ids are fixed at -1.
     */
    private final int leftSoftKeyId = -1;
    private final int rightSoftKeyId = -1;

    /**
     * A non-null marker throws. Bit 8 of mask marks actionItem3 as omitted, so the mask 8 passed
     * by UsageNotesDialog sends null as the fourth pair.
     */
    public static void initDialogFragmentSoftKey$default(BaseDialogFragment baseDialogFragment, Pair actionItem, Pair actionItem2, Dialog dialog, Pair actionItem3, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: initDialogFragmentSoftKey");
        } else if ((mask & 8) != 0) {
            actionItem3 = null;
        }
        baseDialogFragment.initDialogFragmentSoftKey(actionItem, actionItem2, dialog, actionItem3);
    }

    public void clearCache() {
        this.entries.clear();
    }

    public final int getLeftSoftKeyId() {
        return this.leftSoftKeyId;
    }

    public final int getRightSoftKeyId() {
        return this.rightSoftKeyId;
    }

    public final void setSoftKeyEnabled(int softKeyId, boolean enabled) {
    }

    public final void setSoftKeyLabel(int softKeyId, String label) {
        Intrinsics.checkNotNullParameter(label, "softKeyLabel");
    }

    public final void initDialogFragmentSoftKey(Pair actionItem, Pair actionItem2, Dialog dialog, Pair actionItem3) {
        Intrinsics.checkNotNullParameter(dialog, "argDialog");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The call dispatches virtually, so a subclass's clearCache runs in place of clearing
        // entries.
        clearCache();
    }
}
