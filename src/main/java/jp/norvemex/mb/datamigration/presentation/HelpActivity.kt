/*
 * Builds the help menu screen: a header, a version line, and a list whose entries come from the
 * help_menu string array. Tapping an entry opens the cautions, terms or license screen according
 * to its position. The header style depends on the same literal comparison used by the other
 * screens, and that comparison also decides whether the list gets default focus.
 */
package jp.norvemex.mb.datamigration.presentation

import base.BaseActivity
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.R.id as ViewIds
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

class HelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        // The literals differ, so this is false and setupToolbarBack runs. Otherwise
        // BaseActivity's header shows the title and a single back button.
        val useNewHeader = "sp" == "nfp"
        if (useNewHeader) {
            setTitle(R.string.W10_appBar)
            setHeaderButtons(
                Pair(getString(R.string.button_help_back)) { finish() },
                null
            )
        } else {
            setupToolbarBack()
        }
        setVersionText()
        setupList()
    }

    private fun setVersionText() {
        // The version is a fixed string formatted into V27_version_info, so it does not follow the
        // installed package version.
        val version = "1.10.0"
        findViewById<TextView>(ViewIds.text_version).text =
            resources.getString(R.string.V27_version_info, version)
    }

    private fun setupList() {
        // The order of help_menu entries must match the positions handled in onListItemClicked.
        val options: Array<String> = resources.getStringArray(R.array.help_menu)
        val adapter: ListAdapter = ArrayAdapter(
            this,
            R.layout.listview_item_single,
            options
        )
        findViewById<ListView>(ViewIds.list_help).setAdapter(adapter)
        findViewById<ListView>(ViewIds.list_help)
            .setOnItemClickListener { parent: AdapterView<*>?, view, position: Int, id: Long ->
                this@HelpActivity.onListItemClicked(
                    parent, view, position, id
                )
            }

        // Default focus is given to the list only under the BaseActivity header style, which is
        // false here for the same reason as in onCreate.
        val useNewHeader = "sp" == "nfp"
        if (useNewHeader) {
            setDefaultFocus(findViewById<ListView>(ViewIds.list_help), true)
        }
    }

    private fun setupToolbarBack() {
        setSupportActionBar(findViewById<View>(ViewIds.toolbar_help) as Toolbar)
        findViewById<TextView>(ViewIds.toolbar_title)!!.setText(R.string.W10_appBar)
        findViewById<TextView>(ViewIds.toolbar_right).setVisibility(View.INVISIBLE)
        findViewById<TextView>(ViewIds.toolbar_back)
            .setOnClickListener { view -> onBackClicked(view) }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Position 0 opens CautionActivity, 1 opens TermsActivity and 2 opens LicenseActivity. Any
     * other position, for example a fourth array entry at position 3, returns without starting
     * anything.
     */
    private fun onListItemClicked(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val nextIntent: Intent
        when (position) {
            0 -> nextIntent = Intent(this, CautionActivity::class.java)

            1 -> nextIntent = Intent(this, TermsActivity::class.java)

            2 -> nextIntent = Intent(this, LicenseActivity::class.java)

            else -> return
        }
        // CLEAR_TOP brings an existing instance of the target to the front and removes activities
        // above it, so repeated taps do not stack copies.
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(nextIntent)
    }

}
