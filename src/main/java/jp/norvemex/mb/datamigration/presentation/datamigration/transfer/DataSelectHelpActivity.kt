/*
 * Shows a help page in a WebView, loading an HTML path taken from a string resource, with
 * JavaScript off, zoom and wide viewport on, and long presses swallowed. onCreate sets the layout,
 * then a header or toolbar whose button closes the activity, then configures and loads the web
 * view. Views are fetched through findCachedView, which keeps found views in viewCache so later
 * lookups skip findViewById.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import kotlin.Pair
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import jp.norvemex.mb.datamigration.R
import base.BaseActivity

class DataSelectHelpActivity : BaseActivity() {

    /**
     * Keyed by view id; only non-null lookups are stored, so a missing id is searched again on
     * every call.
     */
    var viewCache : MutableMap<Int, View> = mutableMapOf()

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findCachedView call, or lookups return null and
        // nothing gets cached.
        setContentView(R.layout.activity_data_select_help)

        if ("sp" == "nfp") {
            setTitle(R.string.ui_data_select_help)
            val actionMode = Pair(getString(R.string.button_help_back)) {
                finish()
            }
            setHeaderButtons(actionMode, null)
        } else {
            setupToolbar()
        }
        val url = resources.getString(R.string.data_select_help_html_path)

        val webPage = findCachedView(R.id.ACTIVITY_DATA_SELECT_HELP_WEBPAGE_ID) as WebView

        val webSettings = webPage.settings
        webSettings.javaScriptEnabled = false
        webSettings.setSupportZoom(true)
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setDomStorageEnabled(true)

        // The listener returns true, so each long press is consumed and goes no further.
        webPage.setOnLongClickListener { view -> consumeLongClick(view) }
        webPage.isLongClickable = false

        webPage.loadUrl(url)
        webPage.webChromeClient = WebChromeClient()
        webPage.webViewClient = WebViewClient()
    }

    // Looks up a view by id, caching it once found
    fun findCachedView(id : Int) : View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    private fun setupToolbar() {
        // The cast throws if the id is absent, since a failed lookup returns null.
        val toolbarPaddingTop = findCachedView(R.id.layout_id_toolbar_padding_top) as Toolbar
        setupToolbar(toolbarPaddingTop)

        val titleView = findCachedView(R.id.id_activity_common_toolbar_title)
        (titleView as TextView).setText(R.string.ui_data_select_help)
        val doneButton = findCachedView(R.id.id_activity_common_toolbar_done)
        // INVISIBLE hides the done button but keeps its space in the toolbar layout.
        doneButton!!.setVisibility(View.INVISIBLE)
        val execButton = findCachedView(R.id.id_activity_common_toolbar_exex)
        // This button closes the help screen.
        execButton!!.setOnClickListener { view -> finishOnClick(this@DataSelectHelpActivity, view) }
    }

    private fun finishOnClick(activity: DataSelectHelpActivity, view: View) {
        activity.finish()
    }

    private fun consumeLongClick(view : View) : Boolean {
        return true
    }
}
