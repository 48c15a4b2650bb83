package jp.norvemex.mb.datamigration.presentation.datamigration

import android.app.Service
import android.os.Environment
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.widget.TextView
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
import org.robolectric.android.controller.ServiceController
import testsupport.AppStart.app
import testsupport.Flow
import testsupport.Flow.pair
import testsupport.Flow.next
import testsupport.Flow.screen
import testsupport.MessageApps
import testsupport.Peers
import testsupport.PhoneData
import java.io.File

/** Both phones in this JVM, each from its top screen: the data chosen on one end up on the other. */
@RunWith(RobolectricTestRunner::class)
class MigrationFlowTest {
    private lateinit var services: List<ServiceController<out Service>>

    @Before
    fun setUp() {
        services = Flow.phones()
    }

    @After
    fun tearDown() = services.forEach { it.destroy() }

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
        // the result shows once the message app has restored the messages
        assertEquals(app.getString(R.string.message_receive_success, 1L, 1L),
            receiver.findViewById<TextView>(R.id.textview_status_mail).text.toString())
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
