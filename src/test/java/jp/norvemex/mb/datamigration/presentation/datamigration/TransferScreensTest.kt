/*
 * Runs both phones in one JVM through pairing, then drives the sending phone's storage choice,
 * data selection, check screen and the receiving phone's result screen. Flow.phones starts the
 * services in setUp, and tearDown destroys each one. pair returns the receiving and sending
 * activities in that order. counted waits until the selection screen shows and the app reports
 * migration ready, then checks the Next button. Test data is put into the providers before
 * pairing; where the receiver's result is checked, it is cleared after counting, so only
 * transferred rows remain.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.Manifest
import android.app.Activity
import android.app.Service
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import app.backup.request.DataCategory
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.DataCheckFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.DataSelectFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.ExternalDataSelectFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.StorageSelectFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import testsupport.AppStart
import testsupport.AppStart.app
import testsupport.Flow.click
import testsupport.Flow
import testsupport.Flow.pair
import testsupport.Flow.idle
import testsupport.Flow.next
import testsupport.Flow.screen
import testsupport.MessageApps
import testsupport.Peers
import testsupport.PhoneData
import java.io.File

/** The sending phone's choice of data and the result screens, with both phones in this JVM. */
@RunWith(RobolectricTestRunner::class)
class TransferScreensTest {
    /**
     * Controllers of both phones' services, destroyed after each test.
     */
    private lateinit var services: List<ServiceController<out Service>>

    @Before
    fun setUp() {
        services = Flow.phones()
    }

    @After
    fun tearDown() = services.forEach { it.destroy() }

    /**
     * Whether the Next button is enabled; counted and the tests compare it with the expected
     * state.
     */
    private val DataMigrationActivity.nextOn get() = findViewById<Button>(R.id.button_next).isEnabled

    private fun DataMigrationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The sending phone has counted every category. */
    private fun DataMigrationActivity.counted(nextOn: Boolean) {
        // Both the screen and isMigrationReady must hold. settle then lets pending updates reach
        // the views before the button is read.
        Peers.await { screen is DataSelectFragment && (app.isMigrationReady) }
        Peers.settle()
        assertEquals(nextOn, this.nextOn)
    }

    @Test
    fun choosingDataCountsEachCategoryAndTicksTurnNextOnAndOff() {
        PhoneData.addPersonalData(app)
        PhoneData.addPhoto(app, "photo.jpg", 3000)
        MessageApps.addMessage(app, 1, "Hello", "How are you?")
        val sender = pair().second
        sender.counted(nextOn = true)
        // items formats a count with the screen's own string resource; for example, items(2) is
        // the text expected for contacts and for call-log entries.
        val items = { n: Long -> app.getString(R.string.backup_restore_total_transferred_size, n) }
        assertEquals(items(2), sender.text(R.id.contactTimeText))
        assertEquals(items(2), sender.text(R.id.callLogTimeText))
        assertEquals(items(1), sender.text(R.id.calendarTimeText))
        assertEquals(items(1), sender.text(R.id.imageTimeText))
        // The size is shown in kilobytes: the 3000-byte photo gives 3000 / 1024.0, about 2.93,
        // passed to the format resource.
        assertEquals(app.getString(R.string.backup_restore_kilobyte_size, 3000 / 1024.0), sender.text(R.id.imageSizeText))
        // No video was added, so its box stays disabled.
        assertFalse(sender.findViewById<CheckBox>(R.id.videoCheckBox).isEnabled)

        val boxes = listOf(R.id.permissionCheckBox, R.id.contactCheckBox, R.id.calendarCheckBox, R.id.callLogCheckBox, R.id.imageCheckBox)
        // Unticking every box turns Next off; ticking only the image box turns it back on.
        boxes.forEach { sender.findViewById<CheckBox>(it).isChecked = false }
        idle()
        assertFalse(sender.nextOn)
        sender.findViewById<CheckBox>(R.id.imageCheckBox).isChecked = true
        idle()
        assertTrue(sender.nextOn)
        // In the client service, the chosen categories are the paused entries of its task results,
        // and they must be exactly IMAGE.
        val chosen = sender.clientService!!.getTaskResults().filterValues { it.isPaused }.keys
        assertEquals(setOf(DataCategory.IMAGE), chosen)

        sender.click(R.id.data_select_help)
        // The help link opens an activity whose WebView loads the bundled help page from the
        // assets.
        val help = AppStart.next(sender)!!
        assertEquals("file:///android_asset/data_select_help.html",
            shadowOf(help.findViewById<WebView>(R.id.ACTIVITY_DATA_SELECT_HELP_WEBPAGE_ID)).lastLoadedUrl)
    }

    @Test
    fun nothingToSendKeepsNextOff() {
        // With no data added, counting ends with Next off.
        pair().second.counted(nextOn = false)
    }

    @Test
    fun storageChoiceLeadsToTheSdCardsMediaAndTheCheckOffersTheWriteMethod() {
        // the app's external folder is on a mounted SD card, which holds a photo
        val sd = app.getExternalFilesDirs(null).single()
        // The folder and the photo file are both marked removable, and the folder is marked
        // mounted, so the photo counts as lying on the card.
        ShadowEnvironment.setExternalStorageRemovable(sd, true)
        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_MOUNTED)
        val photo = File(sd, "DCIM/sd.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000)) }
        ShadowEnvironment.setExternalStorageRemovable(photo, true)
        // The photo also gets a media store row with its path and size, so image queries find it
        // on the card.
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues().apply {
            put("title", photo.name); put("_data", photo.path); put("_size", photo.length())
        })
        PhoneData.addPersonalData(app)
        val sender = pair().second

        Peers.await { sender.screen is StorageSelectFragment }
        // The storage screen comes first, and Next stays off until a storage is picked.
        assertFalse(sender.nextOn)
        sender.click(R.id.layout_memory_card)
        sender.next()
        sender.counted(nextOn = true)
        sender.next()
        // After the internal selection, Next leads to the card's media selection, whose Next turns
        // on once it has counted.
        assertTrue(sender.screen is ExternalDataSelectFragment)
        Peers.await { sender.nextOn }
        sender.next()
        assertTrue(sender.screen is DataCheckFragment)
        // The check screen lists both the card's image row and the contacts row.
        assertEquals(android.view.View.VISIBLE, sender.findViewById<TextView>(R.id.textView_sd_image).visibility)
        assertEquals(android.view.View.VISIBLE, sender.findViewById<TextView>(R.id.textView_contact).visibility)

        // contacts and calendar: overwrite the other phone's, or keep them
        sender.click(R.id.textView_manage_calendars)
        val method = AppStart.next(sender)!!
        // In the write-method activity, overwrite is picked and confirmed, which finishes it. Its
        // result intent is handed back to the sender's pending request, and after that
        // getReuseResults is true.
        method.findViewById<RadioButton>(R.id.rb_write_overwrite).performClick()
        method.findViewById<Button>(R.id.button_select).performClick()
        assertTrue(method.isFinishing)
        shadowOf(sender).receiveResult(shadowOf(sender).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(method).resultIntent)
        assertTrue(sender.clientService!!.getReuseResults())

        // the card is taken out while the storage screen waits on the back stack
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.fromFile(sd)))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aCategoryThatFailsShowsItsErrorOnTheResultScreen() {
        PhoneData.addPersonalData(app)
        val (receiver, sender) = pair()
        sender.counted(nextOn = true)
        // The data are cleared after counting, so the receiver's providers end up holding only
        // what arrives.
        PhoneData.clearPersonalData(app)
        // the receiving phone may not write its call log
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALL_LOG)
        // The first next goes to the check screen; the second starts the transfer.
        sender.next()
        sender.next()
        Peers.await { receiver.screen is FinishReceivingFragment }
        // Contacts still show 2 of 2. The call-log line starts with the failure text followed by
        // an opening parenthesis.
        assertEquals(app.getString(R.string.message_receive_success, 2L, 2L), receiver.text(R.id.textview_status_contact))
        val failed = receiver.text(R.id.textview_status_calllog)
        assertTrue(failed, failed.startsWith(app.getString(R.string.message_receive_failed) + "("))
    }
}
