/*
 * Each test begins with handshake, which runs infoCheck and waits until the client listener has
 * reported something. The listener turns onDone into "connected" and onProgress into "error" plus
 * the code, so outcomes compare as string lists. Later steps send named requests in order:
 * start-session, the task results, notice-contents, the category uploads, and then notice-result
 * or close-session. Assertions read the receiver's server instance to see what arrived.
 */
package jp.norvemex.mb.datamigration.presentation.client

import android.accounts.Account
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.carrier.CarrierInfo
import app.progress.ProgressListener
import app.util.DeviceStateChecker
import app.util.MigrationSettings
import com.google.firebase.analytics.FirebaseAnalytics
import fi.iki.elonen.NanoHTTPD
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.server.ServerService
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testsupport.Peers
import testsupport.PhoneData
import java.util.concurrent.CopyOnWriteArrayList

/** The sending phone's ClientService against the receiving phone's ServerService, both in this JVM. */
@RunWith(RobolectricTestRunner::class)
class ClientServiceTest {
    private val app = RuntimeEnvironment.getApplication() as DataMigrationApp
    private lateinit var receiver: ServiceController<ServerService>
    private lateinit var sender: ServiceController<ClientService>
    /**
     * These are getters, so each access reads the current controller; the 401/601 test replaces
     * receiver, and tearDown then sees the new one.
     */
    private val service get() = sender.get()
    /**
     * The !! makes a test fail at once if the receiving service holds no server instance.
     */
    private val server get() = receiver.get().serverInstance!!
    /**
     * Service callbacks fill this list while the test thread polls it through Peers.await, so a
     * thread-safe list is used.
     */
    private val heard = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        PhoneData.install(app)
        receiver = Robolectric.buildService(ServerService::class.java).create()
        Peers.pair(app)
        sender = Robolectric.buildService(ClientService::class.java).create()
        service.addClientListener(object : ClientService.ClientListener {
            override fun onProgress(progress: Int) {
                // In these tests every progress callback stands for an error code, such as 401 or
                // 601.
                heard.add("error $progress")
            }

            override fun onDone() {
                heard.add("connected")
            }
        })
    }

    @After
    fun tearDown() {
        sender.destroy()
        receiver.destroy()
    }

    private fun handshake() {
        // infoCheck is a suspend function, so it runs inside runBlocking. Its outcome reaches the
        // listener separately, hence the wait.
        runBlocking { service.infoCheck() }
        Peers.await { heard.isNotEmpty() }
    }

    @Test
    fun handshakeExchangesAppsAndReportsConnected() {
        // The user agreed to the usage notes; the phone has a launcher app and a message app.
        MigrationSettings.companion.setAgreementAccepted(app, true)
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // The message app is installed with version code 2600000 and then loaded, so the
            // handshake has one to send.
            packageName = "jp.norvemex.mb.mail"; versionName = "2.6"; longVersionCode = 2600000
            applicationInfo = ApplicationInfo().apply { packageName = "jp.norvemex.mb.mail" }
        })
        DeviceStateChecker.loadMessageAppInfo(app)
        val launcher = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.notes"; name = "Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes" }
            }
        }
        // One launcher activity gives the handshake an app list to exchange.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher)

        handshake()

        assertEquals(listOf("connected"), heard)
        assertEquals("Android", service.getDeviceType())
        assertEquals(36110000, service.getAppVersionCode())
        // The sender's message app reached the receiver, and the receiver's came back.
        assertEquals("jp.norvemex.mb.mail", server.mailPackageName)
        assertEquals(2600000L, server.mailVersionCode.toLong())
        assertEquals("jp.norvemex.mb.mail", service.getMailPackageName())
        // The sending side's pairing record reached analytics.
        val pairing = FirebaseAnalytics.getInstance(app).loggedEvents.filter { it.first == "ペアリング" }
        assertTrue(pairing.any { it.second.getString(CarrierInfo.directionKey) == "移行元" })
        // The socket connections are open.
        assertEquals(service.transferManager.ports.size, service.transferManager.connections.size)
    }

    @Test
    fun silentPeerGives401AndNewerPeerGives601() {
        // With the receiver destroyed nothing answers, and the handshake reports 401.
        receiver.destroy()
        handshake()
        assertEquals(listOf("error 401"), heard)

        heard.clear()
        // A bare HTTP server on port 40080 answers every request with info whose minimum Android
        // version is 36200000. That is above the sender's app version of 36110000, so the sender
        // reports 601.
        val newerPeer = object : NanoHTTPD(40080) {
            override fun serve(session: IHTTPSession): Response = newFixedLengthResponse(Response.Status.OK, "application/json",
                "{\"devicetype\":\"Android\",\"devicename\":\"Next\",\"os_version\":\"16\",\"app_version_name\":\"2.0\"," +
                    "\"app_version\":37000000,\"min_android_version\":36200000}")
        }
        newerPeer.start()
        try {
            handshake()
        } finally {
            newerPeer.stop()
        }
        assertEquals(listOf("error 601"), heard)
        // A fresh receiver replaces the destroyed one, so tearDown has a live service to destroy.
        receiver = Robolectric.buildService(ServerService::class.java).create()
    }

    @Test
    fun planAndResultReachTheReceiver() {
        handshake()
        service.request("start-session") {}
        // The call log can't be read, so its export fails with 1001.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CALL_LOG)
        // findTask returns a pair whose second item is the task for that API name.
        val calls = service.findTask("call-log")!!.second as app.media.CallLogTask
        calls.startComposing()
        // The call log entry's last argument, 4, is what the receiver later shows as that
        // category's endTime.
        service.addTaskResults(listOf(PhoneData.chosen(DataCategory.CONTACT, 300, 2), PhoneData.chosen(DataCategory.CALL_LOG, 100, 4)))

        service.request("notice-contents") {}
        // After notice-contents, the receiver's status map holds one key for each chosen category.
        val plan = server.taskStatusMap
        assertEquals(setOf(DataCategory.CONTACT, DataCategory.CALL_LOG), plan.keys)
        assertEquals(4L, plan[DataCategory.CALL_LOG]!!.endTime)

        // plan is read again after notice-result, so the same entries now carry the outcomes: 1001
        // for the failed call log export and 0 for contacts.
        service.request("notice-result") {}
        assertEquals(1001, plan[DataCategory.CALL_LOG]!!.statusCode)
        assertEquals(0, plan[DataCategory.CONTACT]!!.statusCode)
    }

    @Test
    fun categoriesUploadedOverHttpAreRestoredOnTheReceiver() {
        PhoneData.addPersonalData(app)
        val photo = PhoneData.addPhoto(app, "photo.jpg", 3000)
        handshake()
        service.request("start-session") {}
        val chosen = PhoneData.exportPersonalData(service) + PhoneData.chosen(DataCategory.IMAGE, 3000, 1)
        service.addTaskResults(chosen)
        service.request("notice-contents") {}
        // The receiver restores contacts into this account.
        server.setTargetAccount(Account("me@example.com", "com.google"))
        // The data is cleared after export, so anything found later was restored from the uploads.
        PhoneData.clearPersonalData(app)
        val progress = CopyOnWriteArrayList<Long>()
        service.addProgressListener(object : ProgressListener {
            override fun onHeaders(headers: Map<DataCategory, MigrationState>) {}
            override fun onProgress(percent: Long, progress2: Long, total: Long) { progress.add(percent) }
            override fun onContentLength(percent: Long) {}
            override fun onStatus(code: Int) {}
        })

        // Each category is uploaded through its API name and must get HTTP 200.
        for (api in listOf("vcard", "icalendar", "call-log", "media-image")) {
            val answer = service.execRequestTask(api) {}
            assertEquals(api, 200, answer.source!!.code())
        }
        service.request("close-session") {}

        // Restores may finish after the responses, so the counts are polled: 2 raw contacts, 1
        // event and 2 call log rows.
        Peers.await {
            PhoneData.count(app, ContactsContract.RawContacts.CONTENT_URI) == 2 && PhoneData.count(app, CalendarContract.Events.CONTENT_URI) == 1 &&
                PhoneData.count(app, CallLog.Calls.CONTENT_URI) == 2
        }
        assertTrue(java.io.File(android.os.Environment.getExternalStorageDirectory(), "${app.packageName}/$photo").exists())
        // Progress percentages must never go down and must end at 100 or more.
        assertTrue(progress.toString(), progress.last() >= 100 && progress.zipWithNext().all { (a, b) -> a <= b })
    }

    @Test
    fun theReceiversAbortCancelsTheSendersTasks() {
        handshake()
        // An abort sent by the receiver must reach the sender and mark it cancelled.
        receiver.get().sendAbort()
        Peers.await { service.getCancelled() }
    }

    @Test
    fun serverAvailableStartsTheTransferOfTheChosenCategories() {
        PhoneData.addPersonalData(app)
        handshake()
        service.request("start-session") {}
        // Only the first exported category is kept; the check at the end reads the contact entry,
        // so that first category is contacts.
        service.addTaskResults(PhoneData.exportPersonalData(service).take(1))
        service.request("notice-contents") {}
        PhoneData.clearPersonalData(app)
        val results = CopyOnWriteArrayList<Map<DataCategory, MigrationState>>()
        service.addProgressListener(object : ProgressListener {
            override fun onHeaders(headers: Map<DataCategory, MigrationState>) { results.add(headers) }
            override fun onProgress(percent: Long, progress: Long, total: Long) {}
            override fun onContentLength(percent: Long) {}
            override fun onStatus(code: Int) {}
        })

        // Calling the server-available endpoint on local port 48080 directly must make the sender
        // start transferring the chosen category.
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:48080/v1/server-available").build()).execute().close()

        // Waits for a header update and for both contacts to be restored, then checks the HTTP
        // code recorded for the contact entry.
        Peers.await { results.isNotEmpty() && PhoneData.count(app, ContactsContract.RawContacts.CONTENT_URI) == 2 }
        assertEquals(200, results.last()[DataCategory.CONTACT]!!.responseCode)
    }
}
