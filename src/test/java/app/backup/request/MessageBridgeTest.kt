/*
 * Exercises the request layer that talks to the phone's message apps through broadcasts, under
 * Robolectric, with message apps installed into the test application by the MessageApps helpers.
 * Export goes through RequestMsgAppManager. Peers.background runs its blocking requestBackup,
 * which leaves file names, sizes and an error code on the task. Restore goes through
 * MessageRestoreHandler, whose listener calls are turned into strings for comparison.
 * receivedBackup chains the two: it exports with one app, moves the file into the mail folder and
 * clears the messages before a restore. The last test drives the same path end to end through the
 * client and server services.
 */
package app.backup.request

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.api.MessageRestoreHandler
import app.mail.encoding.MimeMailEncoder
import app.media.RequestMsgAppManager
import app.progress.ProgressListener
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.client.ClientService
import jp.norvemex.mb.datamigration.presentation.server.ServerService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import testsupport.PhoneData
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.message.MessageAppStandIn
import testsupport.MessageApps
import testsupport.Peers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The bridge to the phone's message app: status, export, restore and cancel through its broadcasts. */
@RunWith(RobolectricTestRunner::class)
class MessageBridgeTest {
    private val app = RuntimeEnvironment.getApplication() as DataMigrationApp
    private val plus = MessageAppStandIn.PLUS
    private val mail = MessageAppStandIn.MAIL

    /**
     * Pairs a thread-safe list with a receiver that appends the int extra under key, or -1 when
     * the broadcast lacks it. A test can then poll the list with Peers.await and read the answers
     * in arrival order.
     */
    private fun answers(key: String) = CopyOnWriteArrayList<Int>().let { list ->
        list to object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                list.add(intent.getIntExtra(key, -1))
            }
        }
    }

    /**
     * The last three constructor values are fixed for every test. packageName is the other phone's
     * message app, and the tests pass an empty name for a peer without a known app.
     */
    private fun exportTask(peerMailApp: String) = RequestMsgAppManager(app, "127.0.0.1", "mail", "token", 1).apply { packageName = peerMailApp }

    /**
     * Every restore targets the plus app. Only two listener calls are recorded: onContentLength as
     * "progress N" and onStatus as "error N". A clean restore therefore gives ["progress 100"],
     * and a failed one gives a status followed by "progress -1".
     */
    private fun restoreHandler(file: File, statuses: MutableList<String>) = MessageRestoreHandler(app).apply {
        setPackageName(plus)
        updateCompatibility()
        addFile(file.path)
        setListener(object : ProgressListener {
            override fun onHeaders(headers: Map<DataCategory, MigrationState>) {}
            override fun onProgress(percent: Long, progress: Long, total: Long) {}
            override fun onContentLength(percent: Long) { statuses.add("progress $percent") }
            override fun onStatus(code: Int) { statuses.add("error $code") }
        })
    }

    /** The plus app's export of the phone's messages, moved to the mail folder as it arrives on the other phone. */
    private fun receivedBackup(): File {
        val task = exportTask(plus)
        assertTrue(Peers.background { task.requestBackup() })
        // The copy overwrites any earlier file of this name, which lets one test call
        // receivedBackup twice.
        val received = File(BackupRequests.getMailDirectory(app), "PlusMsgAppTempFile.backup")
        File(task.exportResult.names[0]).copyTo(received, true)
        // Clearing the messages after the export means any subject seen afterwards was written by
        // the restore.
        MessageApps.clear(app)
        return received
    }

    @Test
    fun statusAndMailCountAreAskedAndAnswered() {
        MessageApps.install(app, mail, 2400000)
        MessageApps.addMessage(app, 1, "Hello", "first")
        MessageApps.addMessage(app, 2, "Re: Hello", "second")
        // The mail app answers with its estimated mail count under its own extra key, so two added
        // messages give 2.
        val (counts, countReceiver) = answers("$mail.extra.ESTIMATED_MBK_MAIL_COUNT")
        BackupRequests.requestRoomList2(app, countReceiver)
        Peers.await { counts.isNotEmpty() }
        assertEquals(2, counts[0])

        val plusApp = MessageApps.install(app, plus, 3000000)
        // A second receiver reads the plus app's status key, and the installed app answers 2000.
        val (statuses, receiver) = answers("$plus.EXTRA_RCS_STATUS")
        BackupRequests.requestRcsStatus(app, receiver)
        Peers.await { statuses.size == 1 }
        assertEquals(2000, statuses[0])
        // Nothing answers: the request ends with the timeout answer after 5 s.
        plusApp.answering = false
        BackupRequests.requestRcsStatus(app, receiver)
        Peers.await { statuses.size == 2 }
        assertEquals(9999, statuses[1])
    }

    @Test
    fun plusAppExportsTheMessagesIntoTheFileToUpload() {
        MessageApps.install(app, plus, 3000000)
        MessageApps.addMessage(app, 1, "Hello", "first")
        MessageApps.addMessage(app, 2, "Re: Hello", "second")
        val task = exportTask(plus)

        // Peers.background runs the blocking requestBackup away from the test thread and hands
        // back its Boolean result.
        assertTrue(Peers.background { task.requestBackup() })

        // single() also asserts that the plus app's export produced exactly one file, and that
        // file is the fixed backup temp file.
        val file = File(task.exportResult.names.single())
        assertEquals(BackupRequests.getBackupTempFile(app), file)
        assertEquals(file.length(), task.exportResult.sizes.single())
        // The file is a JSON array with one element per message, so two messages give length 2.
        assertEquals(2, JSONArray(file.readText()).length())
        assertEquals(0, task.errorCode)
    }

    @Test
    fun legacyMailFoldersAreEncodedAsVmsgWithTheirAttachments() {
        MessageApps.install(app, mail, 2400000)
        MessageApps.addMessage(app, 1, "Hello", "first line")
        MessageApps.addMessage(app, 1, "Photo", "see attached", byteArrayOf(1, 2, 3, 4, 5, 6))
        MessageApps.addMessage(app, 2, "Sent one", "bye")
        // The other phone has no known message app, so the messages go as VMSG files.
        val task = exportTask("").apply { updateVMessageFlag() }

        assertTrue(Peers.background { task.requestBackup() })

        // The outbox is empty, which is no error.
        assertEquals(0, task.errorCode)
        // Only two files are listed, so a box with no messages adds no file. Box 1, with two
        // messages, lands in file 0, and box 2, with one message, lands in file 1, as the counts
        // below check.
        assertEquals(listOf(BackupRequests.getVmgFile(app, 0).path, BackupRequests.getVmgFile(app, 1).path), task.exportResult.names)
        val inbox = BackupRequests.getVmgFile(app, 0).readText()
        assertEquals(2, Regex("BEGIN:VMSG").findAll(inbox).count())
        // Passing the file text as the failure message shows the whole VMSG output when a check
        // fails.
        assertTrue(inbox, inbox.contains("X-IRMC-BOX:INBOX") && inbox.contains("AQIDBAUG"))
        assertTrue(inbox, inbox.contains("Content-Disposition: attachment; filename=\"photo.jpg\""))
        assertEquals(1, Regex("BEGIN:VMSG").findAll(BackupRequests.getVmgFile(app, 1).readText()).count())
    }

    @Test
    fun longHeaderValuesFoldAtASpaceSoUnfoldingGivesThemBack() {
        val name = "holiday photos from the trip to the mountains with the whole family.jpg"
        // foldLine gets the value and, separately, the header text it is placed into.
        val folded = MimeMailEncoder().foldLine(name, "Content-Disposition: attachment; filename=\"\"")
        assertTrue(folded, folded.contains("\r\n "))
        // Removing every CRLF gives the name back unchanged, so the fold only inserts CRLF in
        // front of a space already in the value and adds or drops no other character.
        assertEquals(name, folded.replace("\r\n", ""))
    }

    @Test
    fun receivedFilesAreRestoredByTheMessageAppWhoseAnswerEndsTheCategory() {
        val plusApp = MessageApps.install(app, plus, 3000000)
        MessageApps.addMessage(app, 1, "Hello", "first")
        val received = receivedBackup()
        val statuses = CopyOnWriteArrayList<String>()
        val handler = restoreHandler(received, statuses)

        // onSessionStart runs to completion inside Peers.background, so the asserts after it see
        // the finished restore.
        Peers.background { handler.onSessionStart() }

        assertEquals(listOf("Hello"), MessageApps.subjects(app))
        // Success is reported only through onContentLength at 100, with no onStatus call.
        assertEquals(listOf("progress 100"), statuses)
        assertTrue(handler.isFinished)

        // The app fails with its code 4000, which this app reports as 906.
        plusApp.errorCode = 4000
        statuses.clear()
        val failing = restoreHandler(receivedBackup(), statuses)
        Peers.background { failing.onSessionStart() }
        // On failure the status call comes first, and the content-length call carries -1.
        assertEquals(listOf("error 906", "progress -1"), statuses)
        // The failing app wrote nothing, and the subject from the first restore is gone because
        // receivedBackup cleared the messages again.
        assertEquals(listOf<String>(), MessageApps.subjects(app))
    }

    @Test
    fun cancelEndsAnExportAndATimedOutRestore() {
        val plusApp = MessageApps.install(app, plus, 3000000)
        MessageApps.addMessage(app, 1, "Hello", "first")
        // A 60 s delay keeps the export waiting long enough to be cancelled.
        plusApp.delayMillis = 60_000
        val task = exportTask(plus)
        var exported: Boolean? = null
        // requestBackup blocks, so it runs on its own thread and its result is stored once it
        // returns; null means it is still running.
        Thread { exported = task.requestBackup() }.start()
        // Cancel is called only once the task reports that it is waiting and after Peers.settle,
        // so it reaches the task during its wait for the app.
        Peers.await { task.waiting }
        Peers.settle()
        task.cancel()
        Peers.await { exported != null }
        // The app's cancel code 1000 is this app's 905.
        assertEquals(905, task.errorCode)

        // A restore that the app does not finish in time ends with 901, and the app is told to cancel it.
        plusApp.delayMillis = 100
        // The short delay lets receivedBackup's own export finish before the long delay is set for
        // the restore.
        val received = receivedBackup()
        plusApp.delayMillis = 3_600_000
        val statuses = CopyOnWriteArrayList<String>()
        var ended = false
        // The restore runs on a daemon thread, which does not keep the JVM alive if the wait never
        // returns. ended is set once onSessionStart returns.
        Thread { restoreHandler(received, statuses).onSessionStart(); ended = true }.apply { isDaemon = true }.start()
        // Each poll that finds no status yet advances the main looper's clock by one minute and
        // runs whatever became due. The restore's timeout therefore fires without a real wait, and
        // the run block returns false to keep polling.
        Peers.await { statuses.isNotEmpty() || run { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1)); false } }
        assertEquals(listOf("error 901", "progress -1"), statuses)
        // The restored message disappears again once the app has been told to cancel.
        Peers.await { MessageApps.subjects(app).isEmpty() }
        // The wait for the app's answer ends with the timeout.
        Peers.await { ended }
    }

    @Test
    fun messagesGoFromOnePhonesMessageAppToTheOthers() {
        MessageApps.install(app, plus, 3000000)
        MessageApps.addMessage(app, 1, "Hello", "first")
        MessageApps.addMessage(app, 2, "Re: Hello", "second")
        // The receiving service is created before the phones are paired, and the sending one
        // after.
        val receiver = Robolectric.buildService(ServerService::class.java).create()
        Peers.pair(app)
        val sender = Robolectric.buildService(ClientService::class.java).create()
        val connected = CopyOnWriteArrayList<String>()
        sender.get().addClientListener(object : ClientService.ClientListener {
            override fun onProgress(progress: Int) {}
            override fun onDone() { connected.add("connected") }
        })
        try {
            // infoCheck is a suspend function, so runBlocking waits for it inside the background
            // block; onDone then marks the connection.
            Peers.background { runBlocking { sender.get().infoCheck() } }
            Peers.await { connected.isNotEmpty() }
            // The session is opened, the plan for the mail category is added and the contents are
            // announced, in this order, before processTypes sends anything.
            Peers.background { sender.get().request("start-session") {} }
            sender.get().addTaskResults(listOf(PhoneData.chosen(DataCategory.MAIL, 1000, 2)))
            Peers.background { sender.get().request("notice-contents") {} }

            Peers.background { runBlocking { sender.get().processTypes(listOf("mail")) } }

            // Both phones share one message app here: the two messages arrive beside the two sent.
            Peers.await { MessageApps.subjects(app).size == 4 }
            assertEquals(listOf("Hello", "Re: Hello", "Hello", "Re: Hello"), MessageApps.subjects(app))
            // 200 is the receiving side's response recorded for the mail category.
            assertEquals(200, sender.get().getTaskResults()[DataCategory.MAIL]!!.responseCode)
        } finally {
            // Both services are destroyed in finally, so a failed assertion does not leave them
            // running into the next test.
            sender.destroy()
            receiver.destroy()
        }
    }
}
