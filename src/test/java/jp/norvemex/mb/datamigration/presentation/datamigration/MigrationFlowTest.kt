package jp.norvemex.mb.datamigration.presentation.datamigration

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Service
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.DataCheckFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.DataSelectFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.TransferringFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testsupport.AppStart
import testsupport.AppStart.app
import testsupport.Flow.clickOk
import testsupport.Flow.decode
import testsupport.Flow.dialogTitle
import testsupport.Flow.granted
import testsupport.Flow.migration
import testsupport.Flow.next
import testsupport.Flow.prepare
import testsupport.Flow.scan
import testsupport.Flow.screen
import testsupport.MessageApps
import testsupport.Peers
import testsupport.PhoneData
import java.io.File
import app.util.MigrationSettings.companion as MigrationSettings

/** Both phones in this JVM, each from its top screen: the data chosen on one end up on the other. */
@RunWith(RobolectricTestRunner::class)
class MigrationFlowTest {
    private lateinit var services: List<ServiceController<out Service>>

    @Before
    fun setUp() {
        MigrationSettings.setAgreementAccepted(app, true)
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true)
        PhoneData.install(app)
        MessageApps.install(app, "jp.norvemex.mb.plusmessage", 3000000)
        shadowOf(AccountManager.get(app)).addAccount(Account("me@example.com", "com.google"))
        services = AppStart.services()
    }

    @After
    fun tearDown() = services.forEach { it.destroy() }

    /** Both phones pair: the receiving one shows its QR code, the sending one scans it and connects. */
    private fun pair(): Pair<DataMigrationActivity, DataMigrationActivity> {
        val receiver = granted()
        receiver.prepare(R.id.androidToLayout)
        Peers.groupFormed(app)
        val qr = (receiver.findViewById<ImageView>(R.id.image_owner_info).drawable as BitmapDrawable).bitmap
        // the sending phone's radio knows nothing of the other phone's group
        app.p2pManager.reset()
        val sender = migration()
        sender.prepare(R.id.androidFromLayout)
        sender.scan(decode(qr))
        Peers.linkUp(app)
        Peers.await { sender.dialogTitle == app.getString(R.string.title_connected) }
        sender.clickOk()
        return receiver to sender
    }

    @Test
    fun chosenDataGoFromOnePhoneToTheOther() {
        PhoneData.addPersonalData(app)
        val photo = PhoneData.addPhoto(app, "photo.jpg", 3000)
        MessageApps.addMessage(app, 1, "Hello", "How are you?")
        val (receiver, sender) = pair()

        Peers.await { sender.screen is DataSelectFragment && sender.findViewById<android.widget.Button>(R.id.button_next).isEnabled }
        assertEquals(app.getString(R.string.backup_restore_total_transferred_size, 2L), sender.findViewById<TextView>(R.id.contactTimeText).text.toString())
        // the receiving phone's own providers hold none of it
        PhoneData.clearPersonalData(app)
        sender.next()
        assertTrue(sender.screen is DataCheckFragment)
        sender.next()
        assertTrue(sender.screen is TransferringFragment)

        Peers.await { receiver.screen is FinishReceivingFragment && sender.screen is FinishTransferringFragment }
        assertEquals(2, PhoneData.count(app, ContactsContract.RawContacts.CONTENT_URI))
        assertEquals(1, PhoneData.count(app, CalendarContract.Events.CONTENT_URI))
        assertEquals(2, PhoneData.count(app, CallLog.Calls.CONTENT_URI))
        // the photo arrives in the same folder, beside the sending phone's copy in this shared storage
        val sent = File(Environment.getExternalStorageDirectory(), photo)
        assertEquals(2, sent.parentFile!!.listFiles()!!.count { it.readBytes().contentEquals(sent.readBytes()) })
        // the message app answers the restore in its own time
        Peers.await { MessageApps.subjects(app) == listOf("Hello", "Hello") }
        assertEquals(app.getString(R.string.message_receive_success, 2L, 2L),
            receiver.findViewById<TextView>(R.id.textview_status_contact).text.toString())
    }
}
