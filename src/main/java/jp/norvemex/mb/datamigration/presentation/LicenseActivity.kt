/*
 * Shows the bundled licenses page from the app's assets in a WebView, under a header whose back
 * control finishes the activity. Unlike the other two web screens, onCreate configures and loads
 * the WebView before it chooses between the BaseActivity header and the layout toolbar.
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

class LicenseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licence)

        val webView = findViewById<WebView>(ViewIds.webview_license)
        val settings = webView.settings
        // The same read-only settings as the cautions and terms screens: no JavaScript, plus zoom
        // and overview scaling for wide pages.
        settings.javaScriptEnabled = false
        settings.setSupportZoom(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        // Consuming every long press blocks the selection and context menu.
        webView.setOnLongClickListener {
            true
        }
        webView.isLongClickable = false
        // licensesUrl is a file URL into android_asset, so the page is read from the APK and needs
        // no network.
        webView.loadUrl(licensesUrl)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()

        // Both literals are fixed and differ, so this is false and setupToolbarBack wires the
        // layout toolbar.
        val useNewHeader = "sp" == "nfp"
        if (useNewHeader) {
            setTitle(R.string.W34_title)
            setHeaderButtons(
                Pair(getString(R.string.button_license_back)) { finish() },
                null
            )
        } else {
            setupToolbarBack()
        }
    }

    /**
     * The right item is hidden but keeps its space, and the back text finishes the activity.
     */
    private fun setupToolbarBack() {
        setSupportActionBar(findViewById<View>(ViewIds.toolbar_license) as Toolbar)
        findViewById<TextView>(ViewIds.toolbar_title).setText(R.string.W34_title)
        findViewById<TextView>(ViewIds.toolbar_right).setVisibility(View.INVISIBLE)
        findViewById<TextView>(ViewIds.toolbar_back).setOnClickListener { v -> this@LicenseActivity.onBackClicked(v) }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    companion object {
        /**
         * Private to this class and assigned nowhere else in the code shown, so every launch loads
         * this asset.
         */
        private var licensesUrl = "file:///android_asset/licenses.html"
    }
}
