package jp.norvemex.mb.datamigration.presentation.view.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.norvemex.mb.datamigration.R
import app.util.Logger.companion as Logger
/**
 *
 * このダイアログは選択リストと選択完了メソッドがセットになっています。
 * 選択後の処理はlistenerメソッドの中に書くようにしてください。
 *
 *
 */
class SelectAccountDialog : DialogFragment() {
    var cache: MutableMap<Any, Any> = mutableMapOf()
    /**
     * Interface definition for a callback to be invoked when a account is selected.
     */
    interface SelectionListener {
        /**
         * Account selected event
         *
         * @param position position in @items
         */
        fun onAccountSelected(position: Int)
    }

    /**
     * Each dialog keeps the values of its own create() call. The layout and the items come from
     * its arguments, so a dialog that the system rebuilds shows them again.
     */
    private var compactLayout: Boolean = true
    private var listener: SelectionListener? = null
    private var items: Array<String>? = null

    companion object{
        private val TAG = SelectAccountDialog::class.java.simpleName

        /**
         * Create SelectAccountDialog
         * @param compactLayout - Whether to use simplified layout
         * @param items - Array of items displayed in Dialog
         * @param listener - Callbacks when select item in the dialog
         */
        fun create(compactLayout: Boolean, items: Array<String>, listener: SelectionListener): SelectAccountDialog = SelectAccountDialog().also {
            it.listener = listener
            it.arguments = Bundle().apply { putBoolean("compactLayout", compactLayout); putStringArray("items", items) }
        }
    }


    fun clearCache() {
        cache.clear()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (context == null) {
            // Without a context, a plain dialog is returned and none of the stored items are
            // shown.
            return super.onCreateDialog(savedInstanceState)
        }
        arguments?.let {
            compactLayout = it.getBoolean("compactLayout", true)
            items = it.getStringArray("items")
        }
        // Title and message string resources for the compact or the full layout
        val titleResId: Int
        val messageResId: Int
        if (compactLayout) {
            titleResId = R.string.title_select_account_source
            messageResId = R.string.select_account_message_source
        } else {
            titleResId = R.string.title_select_account_target
            messageResId = R.string.select_account_message_target
        }
        // Defaults to the first row, matching setItemChecked(0), so confirming without a tap
        // reports position 0.
        var selectedItemPosition = 0
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context!!)
        dialogBuilder.setTitle(titleResId)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_select_account, null)
        val message: TextView = view.findViewById(R.id.select_dialog_message)
        message.setText(messageResId)
        val listView = view.findViewById<ListView>(R.id.select_dialog_account_list)
        val adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_single_choice)
        // create() must have run first, because a null items array makes this cast throw.
        adapter.addAll(items?.toList() as MutableCollection<out String?>)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = adapter
        listView.setItemChecked(0, true)
        listView.isClickable = true
        // A tap only records the position; the listener hears about it when the positive button is
        // pressed.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            Logger.logDebugWithTag(TAG) {
                "Selected account: position:$position / name:${items!![position]}"
            }
            selectedItemPosition = position
        }
        dialogBuilder.setPositiveButton(R.string.button_select_account_ok) { dialog, _ ->
            listener?.onAccountSelected(selectedItemPosition)
        }
        dialogBuilder.setView(view)
        // Back and outside touches do nothing, which leaves the positive button as the way to
        // close the dialog.
        setCancelable(false)
        return dialogBuilder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

}
