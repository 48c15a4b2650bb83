/*
 * Shows a read-only cautions page in a WebView, loaded from the URL in the caution_html_path
 * string resource. onCreate first sets up the header, whose back control finishes the activity,
 * then configures the WebView and loads the page.
 */
package jp.norvemex.mb.datamigration.presentation

import base.BaseActivity
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.R.id as ViewIds
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

class CautionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_caution)

        // Both operands are fixed literals that differ, so this is false and the layout's own
        // toolbar is used. When true, BaseActivity's header gets the title and one back button,
        // and the second slot is null.
        val useNewHeader = "sp" == "nfp"
        if (useNewHeader) {
            setTitle(R.string.W32_heading)
            setHeaderButtons(
                Pair(getString(R.string.button_caution_back)) { finish() },
                null
            )
        } else {
            setupToolbarBack()
        }
        val cautionUrl = resources.getString(R.string.caution_html_path)

        val webView: WebView = findViewById(ViewIds.webview_caution)
        val settings = webView.settings
        // JavaScript is off. Zoom, overview mode and wide viewport let a wide page open scaled to
        // the screen width.
        settings.javaScriptEnabled = false
        settings.setSupportZoom(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        // Returning true consumes every long press, so no selection or context menu opens.
        webView.setOnLongClickListener {
            true
        }
        webView.isLongClickable = false
        webView.loadUrl(cautionUrl)
        webView.webChromeClient = WebChromeClient()
        // A plain WebViewClient keeps followed links inside this WebView rather than handing them
        // to another app.
        webView.webViewClient = WebViewClient()
    }

    /**
     * The title is fixed, and the right item is INVISIBLE, so it is hidden but keeps its space.
     */
    private fun setupToolbarBack() {
        setSupportActionBar(findViewById<View>(ViewIds.toolbar_caution) as Toolbar)
        findViewById<TextView>(ViewIds.toolbar_title)!!.setText(R.string.W32_heading)
        findViewById<TextView>(ViewIds.toolbar_right).setVisibility(View.INVISIBLE)
        findViewById<TextView>(ViewIds.toolbar_back).setOnClickListener { v -> this@CautionActivity.onBackClicked(v) }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

}
