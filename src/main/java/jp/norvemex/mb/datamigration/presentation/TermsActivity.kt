/*
 * Shows the terms of use from the app's assets in a WebView. onCreate first chooses the header,
 * where the BaseActivity header is used only when the fixed literal comparison is true and the
 * layout toolbar otherwise. It then configures the WebView for read-only viewing and loads the
 * page.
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

class TermsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        // The literals differ, so this is false and the layout toolbar branch runs.
        val useNewHeader = "sp" == "nfp"
        if (useNewHeader) {
            setTitle(R.string.W33_appBar)
            setHeaderButtons(
                Pair(getString(R.string.button_terms_back)) { finish() },
                null
            )
        } else {
            setupToolbarBack()
        }

        val webView: WebView = findViewById(ViewIds.webview_terms)
        val settings = webView.settings
        // JavaScript is disabled. Zoom with wide viewport and overview mode fits a wide page to
        // the screen first.
        settings.javaScriptEnabled = false
        settings.setSupportZoom(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        // Returning true consumes long presses, so no text selection starts.
        webView.setOnLongClickListener {
            true
        }
        webView.isLongClickable = false
        // The page is read from android_asset inside the APK.
        webView.loadUrl("file:///android_asset/terms_of_use.html")
        webView.webChromeClient = WebChromeClient()
        // With a default WebViewClient set, links load in this WebView instead of an external app.
        webView.webViewClient = WebViewClient()


    }

    /**
     * The back text calls finish(), and the right item is INVISIBLE but still takes its layout
     * space.
     */
    private fun setupToolbarBack() {
        setSupportActionBar(findViewById<View>(ViewIds.toolbar_terms) as Toolbar)
        findViewById<TextView>(ViewIds.toolbar_title)!!.setText(R.string.W33_appBar)
        findViewById<TextView>(ViewIds.toolbar_right).setVisibility(View.INVISIBLE)
        findViewById<TextView>(ViewIds.toolbar_back)
            .setOnClickListener { view -> onBackClicked(view) }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    companion object
}
