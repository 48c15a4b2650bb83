package jp.norvemex.mb.datamigration.presentation.view.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import base.BaseActivity

class AlertDialog : DialogFragment() {
    var cache: MutableMap<Any, Any> = mutableMapOf()

    /**
     * Each dialog keeps its own values, so a later create() leaves it unchanged. The buttons'
     * listeners can't be saved, so a dialog that the system rebuilds shows its texts without
     * buttons, and back closes it.
     */
    private var iconName: String? = null
    private var titleRes: Int? = null
    private var message: String? = null
    private var positiveButton: Pair<Int, DialogInterface.OnClickListener>? = null
    private var negativeButton: Pair<Int, DialogInterface.OnClickListener>? = null
    private var cancelable: Boolean = true

    companion object {
        /**
         * Create AlertDialog
         *
         * @param icon - Icon name resolved by the activity
         * @param titleRes - R.string.title_res
         * @param message - Resource message
         * @param positiveButton - Title, OnClickListener
         * @param negativeButton - Title, OnClickListener
         * @param cancelable - Whether the dialog is cancelable or not
         */
        fun create(icon: String?,
                   titleRes: Int?,
                   message: String?,
                   positiveButton: Pair<Int, DialogInterface.OnClickListener>?,
                   negativeButton: Pair<Int, DialogInterface.OnClickListener>?,
                   cancelable : Boolean): AlertDialog = AlertDialog().also {
            it.positiveButton = positiveButton
            it.negativeButton = negativeButton
            it.cancelable = cancelable
            // The texts go into the arguments, which onCreateDialog reads, so a dialog that the
            // system rebuilds shows them again.
            it.arguments = Bundle().apply {
                putString("icon", icon); titleRes?.let { res -> putInt("title", res) }; putString("message", message)
            }
        }
    }

    fun clearCache() {
        cache.clear()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            iconName = it.getString("icon"); titleRes = if (it.containsKey("title")) it.getInt("title") else null
            message = it.getString("message")
        }
        // Only the "nfp" flavor uses the platform dialog, which also shows an icon
        if ("sp" == "nfp") {
            val nfpBuilder = android.app.AlertDialog.Builder(context!!)
            // Requires the host activity to be a BaseActivity, which resolves the icon name to a
            // drawable.
            iconName?.apply { nfpBuilder.setIcon((activity as BaseActivity).getIconDrawable(this)) }
            titleRes?.apply { nfpBuilder.setTitle(this) }
            message?.apply { nfpBuilder.setMessage(this) }
            positiveButton?.apply { nfpBuilder.setPositiveButton(this.first, this.second) }
            negativeButton?.apply { nfpBuilder.setNegativeButton(this.first, this.second) }
            // Set on the fragment, since DialogFragment controls cancellation itself.
            setCancelable(cancelable)
            return nfpBuilder.create()
        }
        // This builder path never uses iconName.
        val mBuilder: androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(context!!)
        titleRes?.apply { mBuilder.setTitle(this) }
        message?.apply { mBuilder.setMessage(this) }
        positiveButton?.apply { mBuilder.setPositiveButton(this.first, this.second) }
        negativeButton?.apply { mBuilder.setNegativeButton(this.first, this.second) }
        setCancelable(cancelable)
        return mBuilder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied every time the view is torn down.
        clearCache()
    }


}
