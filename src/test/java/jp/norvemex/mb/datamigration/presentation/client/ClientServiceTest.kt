package jp.norvemex.mb.datamigration.presentation.client

import android.Manifest
import android.provider.ContactsContract
import android.content.ContentValues
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.media.ContactTaskManager
import contacts.ContactsHelper
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.server.ServerService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.provider.ContactsProviderStandIn
import testsupport.Peers
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ClientServiceTest {
    private val app = RuntimeEnvironment.getApplication() as DataMigrationApp
    private lateinit var receiver: ServiceController<ServerService>
    private lateinit var sender: ServiceController<ClientService>
    private val service get() = sender.get()
    private val heard = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        receiver = Robolectric.buildService(ServerService::class.java).create()
        Peers.pair(app)
        sender = Robolectric.buildService(ClientService::class.java).create()
        service.addClientListener(object : ClientService.ClientListener {
            override fun onProgress(progress: Int) { heard.add("error $progress") }
            override fun onDone() { heard.add("connected") }
        })
    }

    @After
    fun tearDown() {
        sender.destroy()
        receiver.destroy()
    }

    private fun addContact(name: String) {
        val resolver = app.contentResolver
        val raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues().apply { put("account_name", "phone"); put("account_type", "com.example") })!!
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("raw_contact_id", raw.lastPathSegment!!.toLong()); put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); put("data1", name)
        })
    }

    @Test
    fun contactsGoOverTheSockets() {
        runBlocking { service.infoCheck() }
        Peers.await { heard.isNotEmpty() }
        assertEquals(listOf("connected"), heard)
        addContact("Taro Yamada")
        addContact("Hanako Sato")
        service.request("start-session") {}
        val task = service.findTask("vcard")!!.second as ContactTaskManager
        task.start(0)
        service.addTaskResults(listOf(MigrationState(DataCategory.CONTACT).apply { isPaused = true; startTime = task.fileSize; endTime = task.recordCount }))
        service.request("notice-contents") {}
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        runBlocking { service.processTypes(listOf("vcard")) }
        Peers.await { app.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)!!.use { it.count } == 2 }
    }
}
