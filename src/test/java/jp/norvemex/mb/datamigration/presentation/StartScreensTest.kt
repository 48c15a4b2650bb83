/*
 * Drives the app's first screens under Robolectric with native graphics. It covers the top screen
 * after the splash, the help pages, the usage-notes consent flow and the error screens of the
 * start checks. It also covers the paged description dialogs and the account settings screen.
 * Tests move from one screen to the next with AppStart.next, and idle drains the main looper so
 * that posted work finishes before each assertion. Consent is stored through MigrationSettings,
 * and analytics collection follows it.
 */
package jp.norvemex.mb.datamigration.presentation

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.BatteryManager
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.viewpager.widget.ViewPager
import app.backup.request.TransferError
import com.google.firebase.analytics.FirebaseAnalytics
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.data.account.AuthenticatorPreferenceActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.ErrorActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.PermissionFragment
import jp.norvemex.mb.datamigration.presentation.view.dialog.AlertDialog
import jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog
import jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog.Companion as DescriptionDialogs
import jp.norvemex.mb.datamigration.presentation.view.dialog.UsageNotesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testsupport.AppStart
import testsupport.AppStart.app
import java.io.File
import app.util.MigrationSettings.companion as MigrationSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreensTest {
    /**
     * This runs everything queued on the main looper; clicks that post work or start activities
     * need it before their effects can be checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun top(): TopActivity = AppStart.launch() as TopActivity

    /**
     * Clicks Begin and returns what AppStart.next gives for the top screen, which is null when
     * nothing follows, as after a declined consent.
     */
    private fun begin(top: Activity): Activity? {
        top.findViewById<Button>(R.id.button_begin).performClick()
        idle()
        return AppStart.next(top)
    }

    /**
     * Returns the string for a resource id and fails the test unless that text is visible on the
     * activity.
     */
    private fun text(activity: Activity, id: Int) = app.getString(id).also { assertTrue(it, it in AppStart.texts(activity)) }

    @Test
    fun startShowsTheTopScreenAfterTheSplash() {
        val top = top()
        // The top screen shows exactly these four texts, in this order.
        assertEquals(listOf("Data Migration", app.getString(R.string.top_description), "Help", "Begin"), AppStart.texts(top))
        val png = AppStart.savePng(top, File("target/start/test-top.png"))
        val image = BitmapFactory.decodeFile(png.path)
        // The saved image must cover the whole window width.
        assertEquals(top.window.decorView.width, image.width)
        // the toolbar's colour at the top, the page's below
        assertEquals(app.getColor(R.color.primary), image.getPixel(2, 2))
    }

    @Test
    fun helpOpensCautionTermsAndLicenseWithTheirPages() {
        val top = top()
        top.findViewById<ImageView>(R.id.image_help).performClick()
        val help = AppStart.next(top)!!
        assertTrue(AppStart.texts(help).contains("Version 1.10.0"))
        val list = help.findViewById<ListView>(R.id.list_help)
        val pages = listOf(R.id.webview_caution to "file:///android_asset/caution.html",
            R.id.webview_terms to "file:///android_asset/terms_of_use.html",
            R.id.webview_license to "file:///android_asset/licenses.html")
        // Each help list position opens its own screen. The WebView there must have loaded the
        // matching bundled asset, and that asset must not be empty.
        pages.forEachIndexed { position, (webView, url) ->
            list.performItemClick(list.getChildAt(position), position, position.toLong())
            val screen = AppStart.next(help)!!
            assertEquals(url, shadowOf(screen.findViewById<WebView>(webView)).lastLoadedUrl)
            assertTrue(app.assets.open(url.removePrefix("file:///android_asset/")).use { it.readBytes().isNotEmpty() })
        }
    }

    private fun usageNotes(top: Activity): Pair<FragmentActivity, View> {
        val dialogActivity = begin(top) as FragmentActivity
        // single fails unless the dialog activity holds exactly one fragment, and the cast
        // requires it to be the usage notes dialog.
        val dialog = dialogActivity.supportFragmentManager.fragments.single() as UsageNotesDialog
        // The checkbox is returned because its root view also leads to the agree and decline
        // buttons.
        return dialogActivity to dialog.dialog!!.findViewById(R.id.checkbox)
    }

    @Test
    fun consentIsAskedOnceAndOpensTheMigration() {
        // Collection is switched off first, so the later check shows that agreeing switched it on.
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(false)
        var top = top()
        var (dialogActivity, checkbox) = usageNotes(top)
        checkbox.rootView.findViewById<Button>(R.id.declineButton).performClick()
        idle()
        assertTrue(dialogActivity.isFinishing)
        // Robolectric does not pass activity results between activities by itself, so the dialog's
        // result is handed to the top screen here. After declining, no agreement is stored and no
        // screen follows.
        shadowOf(top).receiveResult(shadowOf(top).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertFalse(MigrationSettings.isAgreementAccepted(app))
        assertNull(AppStart.next(top))

        top = top()
        usageNotes(top).also { dialogActivity = it.first; checkbox = it.second }
        val agree = checkbox.rootView.findViewById<Button>(R.id.agreeButton)
        // Agree stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled)
        (checkbox as CheckBox).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        idle()
        assertTrue(dialogActivity.isFinishing)
        assertTrue(MigrationSettings.isAgreementAccepted(app))
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled)
        shadowOf(top).receiveResult(shadowOf(top).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // After agreeing, the migration screen opens with the permission step as its only
        // fragment.
        val migration = AppStart.next(top) as DataMigrationActivity
        assertTrue(migration.supportFragmentManager.fragments.single() is PermissionFragment)

        // with the consent stored, begin goes straight on
        assertTrue(begin(top()) is DataMigrationActivity)
    }

    /**
     * Builds an ErrorActivity straight from an error code, for the codes that these tests do not
     * reach through Begin.
     */
    private fun errorScreen(code: Int) = Robolectric.buildActivity(ErrorActivity::class.java,
        Intent(app, ErrorActivity::class.java).putExtra("extra_error_code", code)).setup().get()

    @Test
    fun gatesShowTheirErrorScreens() {
        MigrationSettings.setAgreementAccepted(app, true)
        // A non-system user fails the owner check with 101, and that screen's primary button leads
        // back to the top screen.
        shadowOf(app.getSystemService(UserManager::class.java)).setIsSystemUser(false)
        var error = begin(top())!!
        assertEquals(101, error.intent.getIntExtra("extra_error_code", 0))
        text(error, TransferError.NOT_OWNER_ERROR.titleResId)
        text(error, TransferError.NOT_OWNER_ERROR.messageResId)
        text(error, TransferError.NOT_OWNER_ERROR.actionResId)
        error.findViewById<Button>(R.id.primaryButton).performClick()
        assertEquals(TopActivity::class.java.name, shadowOf(error).nextStartedActivity.component!!.className)

        shadowOf(app.getSystemService(UserManager::class.java)).setIsSystemUser(true)
        // A sticky battery broadcast with level 5 makes the battery check fail with 102; that
        // error screen hides its second button.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5))
        error = begin(top())!!
        assertEquals(102, error.intent.getIntExtra("extra_error_code", 0))
        text(error, TransferError.LOW_BATTERY_ERROR.titleResId)
        assertEquals(View.GONE, error.findViewById<Button>(R.id.secondaryButton).visibility)

        // permission denied: the action leaves the screen, the second button opens the app's settings
        error = errorScreen(105)
        error.findViewById<Button>(R.id.secondaryButton).performClick()
        val settings = shadowOf(error).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data is a package URI for this app, so settings opens this app's own details page.
        assertEquals("package:${app.packageName}", settings.dataString)
        error.findViewById<Button>(R.id.primaryButton).performClick()
        assertTrue(error.isFinishing)

        // a missing setting: back to the top screen, which closes the app
        error = errorScreen(106)
        error.findViewById<Button>(R.id.primaryButton).performClick()
        val exit = shadowOf(error).nextStartedActivity
        assertEquals("action_finish", exit.action)
        assertTrue(Robolectric.buildActivity(TopActivity::class.java, exit).setup().get().isFinishing)
    }

    /**
     * Presses Next once per pager page and records each page index with the button label, so the
     * last entry shows the closing label. Afterwards the dialog must have been removed.
     */
    private fun pages(host: FragmentActivity): List<String> {
        idle()
        val dialog = host.supportFragmentManager.fragments.filterIsInstance<DescriptionDialog>().single()
        val root = dialog.dialog!!.findViewById<View>(R.id.description_pager).rootView
        val pager = root.findViewById<ViewPager>(R.id.description_pager)
        val next = root.findViewById<Button>(R.id.description_next_button)
        val seen = mutableListOf<String>()
        // The adapter count decides the number of clicks, so the final click lands on the last
        // page and should dismiss the dialog.
        repeat(pager.adapter!!.count) {
            idle()
            seen += "${pager.currentItem}:${next.text}"
            next.performClick()
        }
        idle()
        assertFalse(dialog.isAdded)
        return seen
    }

    /**
     * Opens DialogActivity with a dialog id extra. Ids 2 and 3 show description dialogs of six
     * pages and one page, and id 1 serves as a host for the dialogs that the test shows itself.
     */
    private fun dialogActivity(id: Int) = Robolectric.buildActivity(DialogActivity::class.java,
        Intent(app, DialogActivity::class.java).putExtra("dialog_id", id)).setup().get()

    @Test
    fun descriptionDialogsPageThroughTheirPages() {
        val saf = dialogActivity(2)
        assertEquals(listOf("0:Next", "1:Next", "2:Next", "3:Next", "4:Next", "5:Close"), pages(saf))
        // Closing this dialog's last page also finishes its activity, unlike the id 1 host below.
        assertTrue(saf.isFinishing)
        assertEquals(listOf("0:Close"), pages(dialogActivity(3)))

        val host = dialogActivity(1)
        // each dialog keeps its own values when another one is made before it shows
        val qr = DescriptionDialogs.newInstance(20, null)
        DescriptionDialogs.newInstance(11, null)
        qr.show(host.supportFragmentManager, "qr")
        assertEquals(listOf("0:Next", "1:Next", "2:Next", "3:Next", "4:Scan"), pages(host))
        assertFalse(host.isFinishing)
        // The same check for AlertDialog.create: making a second dialog must not change the first
        // one's message.
        val first = AlertDialog.create(null, R.string.title_connected, "first", null, null, true)
        AlertDialog.create(null, R.string.title_cancel, "second", null, null, true)
        first.show(host.supportFragmentManager, "alert")
        idle()
        assertEquals("first", first.dialog!!.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun theAccountSettingsScreenOpens() {
        // The account settings activity hosts a preference fragment in android.R.id.content, whose
        // preference keyed "app" carries the app title.
        val settings = Robolectric.buildActivity(AuthenticatorPreferenceActivity::class.java).setup().get()
        idle()
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        assertEquals("Data Migration", screen.findPreference<Preference>("app")!!.title)
        assertTrue("Data Migration" in AppStart.texts(settings))
    }
}
