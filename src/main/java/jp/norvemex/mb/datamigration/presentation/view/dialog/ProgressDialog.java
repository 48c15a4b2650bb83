/*
 * Shows a progress dialog with a single message that the user cannot cancel. The message is a
 * string resource id that Companion.newInstance puts in the fragment arguments. onCreateDialog
 * reads that id into messageResId, keeping a default message when the id is absent, and then
 * builds the dialog. In both cases the window gets the dialog background and full width.
 */
package jp.norvemex.mb.datamigration.presentation.view.dialog;

import jp.norvemex.mb.datamigration.R;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.view.dialog.BaseDialogFragment;

@android.annotation.SuppressLint(value = {"InflateParams"})
public final class ProgressDialog extends jp.norvemex.mb.datamigration.view.dialog.BaseDialogFragment {
    private int messageResId = R.string.progress_message_default;
    public static final jp.norvemex.mb.datamigration.presentation.view.dialog.ProgressDialog.Companion Companion = new Companion();
    public Map _$_findViewCache = new LinkedHashMap<>();
    
    public ProgressDialog() {
        super();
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
    public void onCreate(@org.jetbrains.annotations.Nullable()
    android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @java.lang.Override()
    @android.annotation.SuppressLint(value = {"NewApi"})
    @org.jetbrains.annotations.NotNull()
    public android.app.Dialog onCreateDialog(@org.jetbrains.annotations.Nullable()
    android.os.Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The current value is the fallback, so without a messageResId entry the default
            // message stays.
            messageResId = getArguments().getInt("messageResId", messageResId);
        }
        Dialog dialog;
        // From API 23 the base class's dialog is used, and onCreateView supplies the layout. Below
        // that, a titleless Dialog is built here with the same layout and message.
        if (Build.VERSION.SDK_INT >= 23 && !"sp".equals("nfp")) {
            dialog = super.onCreateDialog(savedInstanceState);
        } else {
            dialog = new Dialog(requireActivity());
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
            ((TextView) view.findViewById(R.id.progress_message)).setText(messageResId);
            dialog.setContentView(view);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.setBackgroundResource(R.color.dialog_background);
            }
        }
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // Full width, but only as tall as its content needs.
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Back presses and outside touches cannot close it, so whoever shows the dialog must
        // dismiss it once the work ends.
        setCancelable(false);
        return dialog;
    }
    
    /**
     * dialogを生成
     */
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public android.view.View onCreateView(@org.jetbrains.annotations.NotNull()
    android.view.LayoutInflater inflater, @org.jetbrains.annotations.Nullable()
    android.view.ViewGroup container, @org.jetbrains.annotations.Nullable()
    android.os.Bundle savedInstanceState) {
        // messageResId is read here, so this relies on onCreateDialog having run first; otherwise
        // the default message shows.
        View view = inflater.inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.progress_message)).setText(messageResId);
        if ("sp".equals("nfp")) {
            // ソフトキーは表示のみで操作なし
            Pair<String, Function0<Unit>> leftKey = new Pair<>("", NoOpActionOne.INSTANCE);
            Pair<String, Function0<Unit>> rightKey = new Pair<>("", NoOpActionTwo.INSTANCE);
            BaseDialogFragment.initDialogFragmentSoftKey$default(this, leftKey, rightKey, getDialog(), null, 8, null);
        }
        return view;
    }
    
    public static final class Companion {
        
        private Companion() {
            super();
        }
        
        /**
         * id must be a string resource id, because it ends up passed straight to TextView.setText.
         */
        @org.jetbrains.annotations.NotNull()
        public final jp.norvemex.mb.datamigration.presentation.view.dialog.ProgressDialog newInstance(int id) {
            // Kept in the dialog's arguments, so each dialog shows its own message, also when rebuilt.
            ProgressDialog dialog = new ProgressDialog();
            android.os.Bundle args = new android.os.Bundle();
            args.putInt("messageResId", id);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
