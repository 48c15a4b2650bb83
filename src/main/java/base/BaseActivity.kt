package base

import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem
import android.widget.AbsListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

/**
 * The screens' activity: the toolbar, and the header with up to two action buttons (primary and
 * secondary) that the screens set with a label and what the button does.
 */
open class BaseActivity : AppCompatActivity() {
    private val actions = arrayOfNulls<Pair<String, () -> Unit>>(2)
    private val enabled = booleanArrayOf(true, true)

    fun primaryActionId() = PRIMARY

    fun secondaryActionId() = SECONDARY

    fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
    }

    /** The screens show their title in a view of their toolbar, not as the bar's own title. */
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /** The header's two buttons; a null pair leaves that button out. */
    fun setHeaderButtons(primary: Pair<String, () -> Unit>?, secondary: Pair<String, () -> Unit>?) {
        actions[PRIMARY] = primary
        actions[SECONDARY] = secondary
        invalidateOptionsMenu()
    }

    fun setActionItem(id: Int, action: Pair<String, () -> Unit>) {
        actions[id] = action
        invalidateOptionsMenu()
    }

    fun setActionEnabled(id: Int, enabled: Boolean) {
        this.enabled[id] = enabled
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        actions.forEachIndexed { id, action ->
            action?.let {
                menu.add(Menu.NONE, id, id, it.first).setEnabled(enabled[id]).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val action = actions.getOrNull(item.itemId) ?: return super.onOptionsItemSelected(item)
        action.second()
        return true
    }

    /** Puts the focus on a list, its first row selected, when focus is asked for. */
    fun setDefaultFocus(list: AbsListView, focus: Boolean) {
        if (focus && list.count > 0) {
            list.requestFocus()
            list.setSelection(0)
        }
    }

    /** A message with one button, which runs its action and closes the message. */
    fun showDialog(message: String?, button: Pair<String, () -> Unit>) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(button.first) { _, _ -> button.second() }
            .setCancelable(false).show()
    }

    /** The drawable of the given resource name, or null when the app has none of that name. */
    fun getIconDrawable(name: String): Drawable? =
        resources.getIdentifier(name, "drawable", packageName).takeIf { it != 0 }?.let { ContextCompat.getDrawable(this, it) }

    companion object {
        private const val PRIMARY = 0
        private const val SECONDARY = 1
    }
}
