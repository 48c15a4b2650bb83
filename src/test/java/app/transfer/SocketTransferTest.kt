/*
 * Runs both phones' services in one JVM. ServerService is created before each test, ClientService
 * only when a test connects, and both are destroyed after it. connect pairs the phones through
 * Peers and waits for the client's onDone after infoCheck. It then opens a session, adds the
 * planned categories and announces the contents, after which processTypes sends the named types
 * over the sockets. The listener helper catches progress on each side, forwarding sending
 * percentages and restore content-length percentages to lambdas.
 */
package app.transfer

import android.os.Environment
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.progress.ProgressListener
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.client.ClientService
import jp.norvemex.mb.datamigration.presentation.server.ServerService
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import speedtest.SpeedTest
import testsupport.Peers
import testsupport.PhoneData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Wi-Fi Direct pairing and the TCP socket transfer between both phones, in this JVM over 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SocketTransferTest {
    private val app = RuntimeEnvironment.getApplication() as DataMigrationApp
    private lateinit var receiver: ServiceController<ServerService>
    /**
     * This stays null until connect runs, which not every test does, and tearDown then skips it.
     */
    private var sender: ServiceController<ClientService>? = null
    /**
     * Both getters assert with !!, so they may only be read after connect, or once the server
     * instance exists.
     */
    private val service get() = sender!!.get()
    private val server get() = receiver.get().serverInstance!!
    private val connected = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        PhoneData.install(app)
        receiver = Robolectric.buildService(ServerService::class.java).create()
    }

    @After
    fun tearDown() {
        sender?.destroy()
        receiver.destroy()
    }

    /** Pairing, the version handshake and a session with the chosen categories in the plan. */
    private fun connect(plan: () -> List<MigrationState> = { listOf() }) {
        Peers.pair(app)
        sender = Robolectric.buildService(ClientService::class.java).create()
        service.addClientListener(object : ClientService.ClientListener {
            override fun onProgress(progress: Int) {}
            override fun onDone() { connected.add("connected") }
        })
        // infoCheck is a suspend function. The listener's onDone adds to connected, which the next
        // line waits for.
        runBlocking { service.infoCheck() }
        Peers.await { connected.isNotEmpty() }
        service.request("start-session") {}
        // The plan is built only now, after start-session, so PhoneData.exportPersonalData works
        // on the connected service.
        service.addTaskResults(plan())
        service.request("notice-contents") {}
    }

    @Test
    fun ownerInfoPairsThePhones() {
        // createGroup returns the owner's pairing data as JSON text.
        val ownerInfo = JSONObject(Peers.createGroup(app))
        assertEquals("DIRECT-ab-Receiver", ownerInfo.getString("ssid"))
        assertEquals("passphrase", ownerInfo.getString("pass"))
        // The advertised ports are the list from ConnectionManager.pickPorts, in the same order.
        assertEquals(ConnectionManager.pickPorts().toList(), List(ownerInfo.getJSONArray("port_num").length()) { ownerInfo.getJSONArray("port_num").getInt(it) })
        assertEquals(1, ownerInfo.getInt("os"))
        assertEquals(1, ownerInfo.getInt("role"))
        assertEquals(android.os.Build.MODEL, ownerInfo.getString("model_name"))
        val token = ownerInfo.getString("token")
        // The token is the value sent as a header below.
        assertTrue(token.startsWith("token_"))

        Peers.join(app, ownerInfo.toString())
        assertTrue(app.p2pManager.connected)
        // Both phones run in this JVM, so the server address is the loopback address.
        assertEquals("127.0.0.1", app.p2pManager.waitForServerAddress())
        // The token of the QR code opens the receiving server.
        val call = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:40080/v1/start-session").addHeader("token", token).build())
        call.execute().use { assertEquals(200, it.code()) }
    }

    @Test
    fun mediaFilesAreFoundWithTheirSizesAndSpreadOverTheConnections() {
        // Adds five photos, p0 to p4, with sizes from 5000 down to 1000 bytes.
        val paths = listOf(5000, 4000, 3000, 2000, 1000).mapIndexed { index, size -> PhoneData.addPhoto(app, "p$index.jpg", size) }
        val all = MediaPathFinder.queryInternalFiles(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Android", 36110000)
        // Internal files come back as absolute paths under external storage in the order added,
        // and none are on removable storage.
        assertEquals(paths.map { "${Environment.getExternalStorageDirectory()}/$it" }, all)
        assertEquals(listOf<String>(), MediaPathFinder.queryRemovableFiles(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Android", 36110000))

        // With two buckets, the 5000 file goes to bucket 0, 4000 and 3000 go to bucket 1, and 2000
        // and 1000 go to bucket 0. That leaves 8000 bytes against 7000, and bucket names are
        // relative paths.
        val buckets = MediaPathFinder.groupFilesIntoBuckets(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, 2, "Android", 36110000)
        // Largest first, back and forth over the two connections.
        assertEquals(listOf("/DCIM/p0.jpg", "/DCIM/p3.jpg", "/DCIM/p4.jpg"), buckets[0].names)
        assertEquals(listOf(5000L, 2000L, 1000L), buckets[0].sizes)
        assertEquals(listOf("/DCIM/p1.jpg", "/DCIM/p2.jpg"), buckets[1].names)
        // count is the number of files in the bucket.
        assertEquals(2L, buckets[1].count)
    }

    @Test
    fun everyCategoryGoesOverTheSocketsAndIsRestored() {
        PhoneData.addPersonalData(app)
        val photo = PhoneData.addPhoto(app, "photo.jpg", 600_000)
        connect { PhoneData.exportPersonalData(service) + PhoneData.chosen(DataCategory.IMAGE, 600_000, 1) }
        server.setTargetAccount(android.accounts.Account("me@example.com", "com.google"))
        // The personal data is cleared after the plan is built, so the counts awaited below come
        // only from the restore.
        PhoneData.clearPersonalData(app)
        val sent = CopyOnWriteArrayList<Long>()
        val restored = CopyOnWriteArrayList<Long>()
        service.addProgressListener(listener(onProgress = { sent.add(it) }))
        // sent collects the sending progress, and restored collects the receiving side's
        // content-length percentages.
        receiver.get().addSessionListener(listener(onRestore = { restored.add(it) }))

        runBlocking { service.processTypes(listOf("vcard", "icalendar", "call-log", "media-image")) }

        // Waits for two contacts, one event, two calls and a restore that reaches 100.
        Peers.await {
            PhoneData.count(app, ContactsContract.RawContacts.CONTENT_URI) == 2 && PhoneData.count(app, CalendarContract.Events.CONTENT_URI) == 1 &&
                PhoneData.count(app, CallLog.Calls.CONTENT_URI) == 2 && restored.contains(100L)
        }
        // The photo arrives beside the sending phone's own copy, under a name of its own.
        val source = File(Environment.getExternalStorageDirectory(), photo)
        // The received copy must match the source byte for byte.
        assertArrayEquals(source.readBytes(), File(source.parentFile, "photo(1).jpg").readBytes())
        assertTrue(sent.toString(), sent.isNotEmpty() && sent.last() == 100L)
        for (category in listOf(DataCategory.CONTACT, DataCategory.CALENDAR, DataCategory.CALL_LOG, DataCategory.IMAGE)) {
            // Each category must show 200 in the sender's task results and status 0 on the server.
            assertEquals(category.name, 200, service.getTaskResults()[category]!!.responseCode)
            assertEquals(category.name, 0, server.taskStatusMap[category]!!.statusCode)
        }
    }

    @Test
    fun aDroppedConnectionOrACancelEndsTheCategoryWithItsCode() {
        PhoneData.addPersonalData(app)
        connect { PhoneData.exportPersonalData(service) }
        // The receiving phone goes away.
        app.serverSocketManager.reset()
        runBlocking { service.processTypes(listOf("vcard")) }
        // findTask returns a pair whose second part carries the task's error code.
        assertEquals(9901, service.findTask("vcard")!!.second.errorCode)

        // After cancel, a later processTypes still runs the call-log task, and that task ends with
        // 9902.
        service.cancel()
        runBlocking { service.processTypes(listOf("call-log")) }
        assertEquals(9902, service.findTask("call-log")!!.second.errorCode)
    }

    @Test
    fun speedTestMeasuresTheRate() {
        connect()
        val rates = CopyOnWriteArrayList<Pair<Int, Long>>()
        // The first argument is 1, and the callback is expected to report status 1 with a measured
        // speed above zero.
        service.startSpeedTest(1, object : SpeedTest.Callback {
            override fun onFinished(status: Int, speed: Long) { rates.add(status to speed) }
        })
        Peers.await { rates.isNotEmpty() }
        assertEquals(1, rates[0].first)
        assertTrue(rates.toString(), rates[0].second > 0)
    }

    /**
     * Only onProgress and onContentLength are forwarded, each as its percent; header and status
     * calls are dropped.
     */
    private fun listener(onProgress: (Long) -> Unit = {}, onRestore: (Long) -> Unit = {}) = object : ProgressListener {
        override fun onHeaders(headers: Map<DataCategory, MigrationState>) {}
        override fun onProgress(percent: Long, progress: Long, total: Long) = onProgress(percent)
        override fun onContentLength(percent: Long) = onRestore(percent)
        override fun onStatus(code: Int) {}
    }
}
