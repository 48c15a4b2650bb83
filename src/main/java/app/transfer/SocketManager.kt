/*
 * Runs the receiving end of a socket transfer. start opens one ClientHandler per port from
 * ConnectionManager.pickPorts and runs acceptClient for each in an IO coroutine. A ClientHandler
 * reads newline-terminated request lines, each a 6-digit api code followed by JSON, and answers
 * each with a one-line JSON reply. It reads the announced file bytes into place, registers the
 * category's ApiHandler in responseManagers and launches its restore. Each handler reports through
 * its ResponseCallback, which folds per-handler counts into the shared progressMap and
 * receiveSizeMap and calls SocketManager's notify methods, which fan out to the registered
 * listeners. reset closes every socket and clears the session; paused is polled between requests
 * and between files.
 */
package app.transfer

import java.util.concurrent.CopyOnWriteArrayList
import android.content.Context
import android.net.Uri
import app.api.ApiHandler
import app.api.CalendarIcsResponse
import app.api.ContactsVcfResponse
import app.api.FileUploadHandler
import app.api.MessageRestoreHandler
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.backup.request.ErrorMessages
import app.carrier.SpeedMeter
import app.progress.ProgressListener
import android.accounts.Account
import androidx.documentfile.provider.DocumentFile
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import restore.server.RestoreServer
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Date
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import android.os.Build
import app.api.ApiHandlers
import app.api.CallLogApiHandler
import app.backup.request.BackupRequests
import fi.iki.elonen.NanoHTTPD
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import speedtest.SpeedTest
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale

/**
 * File-level tag used by every ClientHandler log call; it holds the same text as the companion's
 * private TAG.
 */
internal val tag: String = SocketManager::class.java.simpleName

/**
 * Lets code in this package name the nested handler type without the SocketManager prefix.
 */
internal typealias ClientHandler = SocketManager.ClientHandler

/**
 * The receiving side of the socket transfer: the state that RestoreServer hands over for each
 * session (plan, accounts, flags) and the progress of the categories that arrive over the sockets.
 */
class SocketManager {
    companion object {
        /**
         * Used by the lambda-style log calls in restoreCoroutine and ResponseCallback.
         */
        private val TAG = SocketManager::class.java.simpleName
    }

    /**
     * Set by start; ResponseCallback.onProgress reads it, so a progress callback before any start
     * call would throw UninitializedPropertyAccessException.
     */
    lateinit var server: RestoreServer
    var address = ""
    /**
     * Compared with "iOS" to decide whether raw request lines are logged, and copied into each
     * prepared handler's platform.
     */
    var deviceType = ""

    /** Overwrite flag of the plan: restore replaces the data already on this phone. */
    var running = false
    /** The plan's external-to-internal flag. */
    var encrypted = false
    /**
     * Checked before each request line and before each file; when it is set at the time a transfer
     * fails, the handler gets error code 9902 instead of 9903.
     */
    var paused = false
    /** The calendar account that restore writes into. */
    var account: Account? = null
    /** The contacts account that restore writes into. */
    var ownerAccount: Account? = null
    /** The message application that the peer uses. */
    var deviceName = ""
    /**
     * Denominator of notifyReceiveProgress; while it is 0 the reported percent stays 0.
     */
    var totalBytes = 0L

    /**
     * The shown code only updates entries that already exist; every lookup uses ?. so a category
     * missing from the map is silently skipped.
     */
    val progressMap: MutableMap<DataCategory, MigrationState> = ConcurrentHashMap()
    /**
     * Received bytes per category, written under ClientHandler's shared lock and summed for the
     * overall percent.
     */
    val receiveSizeMap: MutableMap<DataCategory, Long> = ConcurrentHashMap()
    /**
     * A synchronized list still needs manual locking while it is iterated, which is why every
     * filter or loop over it is wrapped in synchronized(responseManagers).
     */
    val responseManagers: MutableList<ApiHandler> = Collections.synchronizedList(ArrayList())
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop iterates
     * over a snapshot.
     */
    val connectionListeners: MutableList<RestoreServer.TransferListener> = CopyOnWriteArrayList()
    private val progressListeners: MutableList<ProgressListener> = CopyOnWriteArrayList()

    /** True once every category that arrived over the sockets has been restored. */
    val isAllDone: Boolean
        get() = synchronized(responseManagers) { responseManagers.isNotEmpty() && responseManagers.all { !it.isFileReady || it.isFinished } }

    fun addListener(listener: RestoreServer.TransferListener?, progressListener: ProgressListener?) {
        // Null arguments are skipped, and the same listener added twice is notified twice.
        listener?.let { connectionListeners.add(it) }
        progressListener?.let { progressListeners.add(it) }
    }

    fun removeListener(listener: RestoreServer.TransferListener?, progressListener: ProgressListener?) {
        // Because nulls are never added, a null argument matches nothing and removes nothing.
        connectionListeners.remove(listener)
        progressListeners.remove(progressListener)
    }

    /**
     * Accept loops and restore jobs both run on this IO-dispatched scope, so restores can overlap
     * with reading further requests.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Its emptiness is what start checks to avoid opening the ports a second time; reset empties
     * it.
     */
    private val clientHandlers: MutableList<ClientHandler> = Collections.synchronizedList(ArrayList())

    /**
     * Listens on the transfer ports, one connection each, for the peer that the info request
     * named. A second call while the ports are open keeps them.
     */
    fun start(server: RestoreServer, address: String, deviceType: String) {
        // These fields are assigned before the early return, so a repeated call still updates the
        // server, address and device type.
        this.server = server
        this.address = address
        this.deviceType = deviceType
        if (clientHandlers.isNotEmpty()) {
            Logger.logDebugWithTag(tag, LogServerAlreadyCreated)
            return
        }
        // Each port gets its own handler with an empty apiId and connectionId; those two are
        // filled in from the first request line.
        ConnectionManager.pickPorts().forEach { port ->
            Logger.logDebugWithTag(tag, LogCreateServerPort(port))
            val clientHandler = ClientHandler(server.context, this, "", "", port)
            clientHandlers.add(clientHandler)
            scope.launch { acceptClient(clientHandler) }
        }
    }

    /** Tells the listeners which api arrived, and hands them the categories' states. */
    fun notifyReceiveApi(action: String) {
        Logger.logDebugWithTag(tag, LogStartNotifyReceiveApi)
        // onStatus receives the api name or the "external-" form. onHeaders then receives the live
        // progressMap itself.
        synchronized(connectionListeners) { connectionListeners.forEach { it.onStatus(action) } }
        synchronized(progressListeners) { progressListeners.forEach { it.onHeaders(progressMap) } }
    }

    /** Forgets the session: the plan, its progress and the handlers of the categories received. */
    fun reset() {
        Logger.logDebugWithTag(tag, LogCloseServers)
        // Handlers are closed before the list is cleared, so the next start opens fresh sockets.
        // close tolerates sockets that were never assigned.
        synchronized(clientHandlers) { clientHandlers.forEach { it.close() } }
        clientHandlers.clear()
        progressMap.clear()
        receiveSizeMap.clear()
        responseManagers.clear()
        totalBytes = 0L
        // Every plan flag and both accounts return to their defaults, so values from one session
        // cannot leak into the next.
        running = false
        encrypted = false
        paused = false
        account = null
        ownerAccount = null
    }

    /** Bytes received over all categories, as a percent of the plan's total. */
    fun notifyReceiveProgress() {
        val received = receiveSizeMap.values.sum()
        // Integer division truncates. Example: 250 received of 1000 gives 25, and 999 of 1000
        // gives 99.
        val percent = if (totalBytes > 0) received * 100 / totalBytes else 0L
        progressListeners.forEach { it.onProgress(percent, received, totalBytes) }
    }

    /** Restore progress averaged over the categories received. */
    fun notifyRemainingTime() {
        // Only handlers with a real category whose file has arrived take part. If there are none,
        // no listener is called.
        val restoring = synchronized(responseManagers) { responseManagers.filter { it.apiType != DataCategory.NONE && it.isFileReady } }
        if (restoring.isEmpty()) return
        // A handler reporting -1 counts as 100. Example: percents 50 and -1 give (50 + 100) / 2 =
        // 75.
        val percent = restoring.sumOf { if (it.progressPercent == -1L) 100L else it.progressPercent } / restoring.size
        progressListeners.forEach { it.onContentLength(percent) }
    }

    /**
     * Serves one port's connection. apiId and connectionId change with every request line, and the
     * log message classes below read them when invoked.
     */
    class ClientHandler(
        internal val context: Context,
        internal val socketManager: SocketManager,
        internal var apiId: String,
        internal var connectionId: String,
        internal val port: Int
    )  {
        companion object {
            /**
             * One lock shared by all handlers, taken around each write to receiveSizeMap from any
             * ResponseCallback.
             */
            private val lock = Object()
            private val gson = Gson()

            /** The api that each 6-digit code of the request line carries. */
            private val apiNames = mapOf(
                "000001" to "speed-test", "000002" to "vcard", "000003" to "icalendar", "000004" to "media-image",
                "000005" to "media-video", "000007" to "mail", "000008" to "call-log", "000009" to "media-audio"
            )
        }

        /**
         * close catches the uninitialized case of both sockets, so it can run on a handler that
         * never accepted a connection.
         */
        lateinit var serverSocket: ServerSocket
        lateinit var clientSocket: Socket
        /**
         * The request's file-size; used as the size of the single file when the request has no
         * filelist.
         */
        var apiSize = 0L
        /**
         * Taken from data-count and only logged.
         */
        var dataCount = 0L
        /**
         * Holds the JSON part of the most recent 000006 line for logging.
         */
        var decodeData = ""
        private lateinit var input: BufferedInputStream
        private lateinit var output: OutputStream

        fun close() {
            try {
                if (!serverSocket.isClosed) serverSocket.close()
            } catch (_: UninitializedPropertyAccessException) {
                Logger.logDebugWithTag(tag, ServerSocketNotInitMessage)
            }
            try {
                if (!clientSocket.isClosed) clientSocket.close()
            } catch (_: UninitializedPropertyAccessException) {
                Logger.logDebugWithTag(tag, ClientSocketNotInitMessage)
            }
        }

        /** One line of the peer: the bytes up to a newline, or null at the end of the stream. */
        private fun readLine(): String? {
            // Bytes are read one at a time so that nothing past the newline is consumed; the raw
            // file bytes that follow stay in input for writeFile.
            val line = ByteArrayOutputStream()
            var read = input.read()
            while (read != -1 && read != '\n'.code) {
                line.write(read)
                read = input.read()
            }
            // Null only at end of stream with nothing read. An empty line gives "", and an
            // unterminated last line is still returned.
            if (read == -1 && line.size() == 0) return null
            // A trailing CR is removed, so "000002{...}\r\n" and "000002{...}\n" give the same
            // text.
            return line.toString(Charsets.UTF_8.name()).trimEnd('\r')
        }

        private fun respond(reply: Map<String, Any>) {
            // Each reply is one JSON object and a newline. flush pushes it out at once, before the
            // peer sends the file bytes.
            output.write((gson.toJson(reply) + "\n").toByteArray(Charsets.UTF_8))
            output.flush()
        }

        /**
         * Serves the connected peer: each request line is a 6-digit api code and a JSON object;
         * the files it announces follow as raw bytes, each answered with its receipt id. Each
         * category is restored once its files are in.
         */
        suspend fun runSession() {
            // Both streams are created once per connection and shared by readLine, respond and
            // writeFile.
            input = BufferedInputStream(clientSocket.getInputStream())
            output = clientSocket.getOutputStream()
            while (true) {
                if (socketManager.paused) {
                    Logger.logDebugWithTag(tag, CancelledMessage)
                    break
                }
                Logger.logDebugWithTag(tag, LogStartReadApi(this))
                // Held in a Ref because the log message objects keep a reference to it.
                val data = Ref.ObjectRef<String>()
                try {
                    // End of stream yields null, which breaks the loop and ends the session.
                    data.element = readLine() ?: run {
                        Logger.logDebugWithTag(tag, ClosingRequestedMessage)
                        null
                    } ?: break
                } catch (e: IOException) {
                    Logger.logDebugWithTag(tag, ReadApiFailedMessage())
                    break
                }
                if (socketManager.deviceType == "iOS") Logger.logDebugWithTag(tag, LogIosLineData(data))
                Logger.logDebugWithTag(tag, LogReceivedData(this, data))
                // Lines shorter than the 6-digit code are skipped without a reply.
                if (data.element.length < 6) continue
                apiId = data.element.substring(0, 6)
                // The text after the code must be one JSON object; a parse failure is not caught
                // here and leaves runSession.
                val request: MutableMap<String?, Any?> = gson.fromJson(data.element.substring(6), ContentsMapTypeToken().type)
                // Gson reads JSON numbers in an untyped map as Double, hence the Number casts.
                // Example: id 12 arrives as 12.0 and becomes "12"; a missing id gives "".
                connectionId = (request["id"] as Number?)?.toInt()?.toString() ?: ""
                // A 000006 line carries no file bytes; it only marks handlers available and is
                // answered with 200.
                if (apiId == "000006") {
                    receiveDecode(data.element.substring(6), request)
                    continue
                }
                apiSize = (request["file-size"] as Number?)?.toLong() ?: 0L
                dataCount = (request["data-count"] as Number?)?.toLong() ?: 0L
                Logger.logDebugWithTag(tag, LogApiSize(this))
                Logger.logDebugWithTag(tag, LogFinishReadApi(this))
                val apiName = apiNames[apiId]
                // Speed-test (000001) needs no handler, so api stays null. Any code missing from
                // apiNames, or a factory that returns null, is answered with 500.
                val api = if (apiName == null || apiId == "000001") null else ApiHandlers.factory.createHandler(context, apiName)
                if (apiName == null || (api == null && apiId != "000001")) {
                    respond(mapOf("status-code" to 500))
                    continue
                }
                // The handler is prepared and registered before the 200 reply, so it already
                // exists when the file bytes start arriving.
                api?.let { prepare(it, request) }
                respond(mapOf("status-code" to 200))
                Logger.logDebugWithTag(tag, LogResponse(this))
                // A failed or paused transfer ends the whole session, because the stream's
                // position can no longer be trusted.
                if (!receiveFiles(api, request)) {
                    Logger.logDebugWithTag(tag, LogReceiveFailed(this))
                    api?.applyError(NanoHTTPD.Response.Status.INTERNAL_ERROR, if (socketManager.paused) 9902 else 9903)
                    break
                }
                // Speed-test files are deleted in receiveFiles and have no restore step.
                if (api == null) continue
                socketManager.progressMap[api.apiType]?.let {
                    it.speedMeter.endDate = Date()
                    // endDate closes the transfer timing started in prepare; responseCode is set
                    // to OK only if nothing set it before.
                    if (it.responseCode == 0) it.responseCode = NanoHTTPD.Response.Status.OK.requestStatus
                }
                // External media is announced with a prefix, for example "external-media-image".
                socketManager.notifyReceiveApi(if (api is FileUploadHandler && api.isExternal()) "external-$apiName" else apiName)
                Logger.logDebugWithTag(tag, RestoreStartMessage())
                // The restore runs in its own coroutine so that this loop can read the next
                // request meanwhile; isAllDone is only logged.
                socketManager.scope.launch {
                    restoreCoroutine(api)
                    val isRestoreCompleted = Ref.BooleanRef()
                    isRestoreCompleted.element = socketManager.isAllDone
                    Logger.logDebugWithTag(tag, LogRestoreCompleted(isRestoreCompleted))
                }
            }
        }

        /** Sets up the category's handler as the HTTP server would, and keeps it with the others. */
        private fun prepare(api: ApiHandler, request: Map<String?, Any?>) {
            // This id is also the receipt-id sent back after each file and the key that 000006
            // lines match on.
            api.requestId = (context.applicationContext as DataMigrationApp).nextId()
            api.totalBytes = socketManager.progressMap[api.apiType]?.endTime ?: 0L
            api.platform = socketManager.deviceType
            if (api is FileUploadHandler) {
                // Only a JSON boolean true counts as external; a string "true" does not.
                val external = request["from-external"] == true
                api.setExternal(external)
                api.setExternalToInternal(request["external-to-internal"] == true)
                // Example: code 000005 with from-external true gives EXTERNAL_VIDEO. Any other
                // code reaching here, such as 000009, falls to audio.
                api.apiType = when (apiId) {
                    "000004" -> if (external) DataCategory.EXTERNAL_IMAGE else DataCategory.IMAGE
                    "000005" -> if (external) DataCategory.EXTERNAL_VIDEO else DataCategory.VIDEO
                    else -> if (external) DataCategory.EXTERNAL_AUDIO else DataCategory.AUDIO
                }
            }
            if (api is MessageRestoreHandler) {
                api.setPackageName(socketManager.deviceName)
                api.updateCompatibility()
            }
            // The callback feeds this handler's progress and errors into the shared maps.
            api.setListener(ResponseCallback(api, this))
            socketManager.progressMap[api.apiType]?.speedMeter?.startDate = Date()
            socketManager.responseManagers.add(api)
        }

        private fun receiveDecode(json: String, request: Map<String?, Any?>) {
            Logger.logDebugWithTag(tag, LogStartReadDecodeApi(this))
            decodeData = json
            Logger.logDebugWithTag(tag, LogDecodeData(this))
            val receiptId = request["receipt-id"]?.toString() ?: ""
            synchronized(socketManager.responseManagers) {
                // Every handler with a matching requestId is marked available; when none match,
                // the reply is still 200.
                socketManager.responseManagers.filter { it.requestId == receiptId }.forEach { it.setAvailable(true) }
            }
            Logger.logDebugWithTag(tag, LogDecodeFinishReadApi(this))
            respond(mapOf("status-code" to 200))
            Logger.logDebugWithTag(tag, LogDecodeResponse(this))
        }

        /**
         * Reads the files that the request announces: the "filelist" pairs (name:size) for media
         * and mail, else one file of the request's size. Returns false when the peer is gone.
         */
        private fun receiveFiles(api: ApiHandler?, request: Map<String?, Any?>): Boolean {
            Logger.logDebugWithTag(tag, LogStartGetFiles(this))
            // Example: "a.jpg:1024,b.jpg:2048" gives ("a.jpg", 1024) and ("b.jpg", 2048).
            // Splitting at the last colon keeps colons inside names, and a size that is not a
            // number becomes 0.
            val list = (request["filelist"] as String?)?.takeIf { it.isNotEmpty() }?.split(",")?.map {
                it.substringBeforeLast(":") to (it.substringAfterLast(":").toLongOrNull() ?: 0L)
            } ?: listOf("" to apiSize)
            for ((name, size) in list) {
                if (socketManager.paused) {
                    Logger.logDebugWithTag(tag, CancelledMessage)
                    return false
                }
                val file = Ref.ObjectRef<File>()
                file.element = targetFile(api, name, request)
                val written = try {
                    // An IOException means the stream broke in mid-file, so nothing more can be
                    // read.
                    writeFile(file, size)
                } catch (e: IOException) {
                    Logger.logDebugWithTag(tag, GetFilesFailedMessage())
                    return false
                }
                // The bytes were still drained from the stream, so the next file stays aligned;
                // only this file is answered with 500.
                if (!written) {
                    Logger.logDebugWithTag(tag, LogWriteFileFailed(file))
                    respond(mapOf("status-code" to 500))
                    continue
                }
                Logger.logDebugWithTag(tag, LogReceivedFile(this, file))
                when (api) {
                    // Speed-test data is only read for timing and is removed afterwards.
                    null -> file.element.delete()
                    is FileUploadHandler -> {
                        api.addFilePath(file.element.path)
                        // The count rises only for external media that keeps its external target.
                        if (api.isExternal() && request["external-to-internal"] != true) api.incrementCount()
                    }
                    is MessageRestoreHandler -> api.addFile(file.element.path)
                    else -> {}
                }
                // The receipt-id is the handler's requestId, or "" for speed-test.
                respond(mapOf("status-code" to 200, "receipt-id" to (api?.requestId ?: "")))
            }
            // After the last file, upload handlers get an empty stream and other handlers except
            // mail get applyError with OK and 0; mail and speed-test get nothing.
            when (api) {
                is FileUploadHandler -> api.acceptsInput(ByteArrayInputStream(ByteArray(0)))
                is MessageRestoreHandler, null -> {}
                else -> api.applyError(NanoHTTPD.Response.Status.OK, 0)
            }
            Logger.logDebugWithTag(tag, LogFinishGetFiles(this))
            return true
        }

        /** Where a received file goes: the handler's own file, the mail folder, or the media folder. */
        private fun targetFile(api: ApiHandler?, name: String, request: Map<String?, Any?>): File = when (api) {
            // The speed-test pattern defaults to 1 when the request has none.
            null -> SpeedTest.getTestFile(context, (request["speedtest-pattern"] as Number?)?.toInt() ?: 1)
            is ContactsVcfResponse -> File(api.filePath)
            is CalendarIcsResponse -> File(api.filePath)
            is CallLogApiHandler -> File(api.callLogPath)
            is MessageRestoreHandler -> File(BackupRequests.getMailDirectory(context), File(name).name)
            else -> {
                // Every other handler is treated as a FileUploadHandler here.
                val external = (api as FileUploadHandler).isExternal()
                val root = MediaPathFinder.getExternalStorageRoot()
                // External files marked external-to-internal go under root/package, other external
                // files go to removable storage, and internal absolute names go under root.
                // Example: "/DCIM/a.jpg" gives root + "/DCIM/a.jpg", while "a.jpg" gives
                // root/package/a.jpg.
                val base = if (external && request["external-to-internal"] == true) "$root/${context.packageName}"
                    else if (external) MediaPathFinder.getRemovableStorageRoot(context)
                    else if (name.startsWith("/")) root else "$root/${context.packageName}"
                // A slash is added only for relative names, so absolute names do not get a double
                // slash.
                uniqueFile(File(base + (if (name.startsWith("/")) "" else "/") + name))
            }
        }

        /** The file itself when it is new, else the first free "name(n).ext" beside it. */
        private fun uniqueFile(file: File): File {
            Logger.logDebugWithTag(tag, DuplicateCheckMessage(file))
            var candidate = file
            var num = 0
            // Numbering always starts from the original name. Example: if photo.jpg and
            // photo(1).jpg exist, the result is photo(2).jpg. A name without an extension gets no
            // dot.
            while (candidate.exists()) {
                num++
                candidate = File(file.parentFile, String.format(Locale.US, "%s(%d)%s", file.nameWithoutExtension, num,
                    if (file.extension.isEmpty()) "" else "." + file.extension))
            }
            return candidate
        }

        /**
         * Copies size bytes of the stream into the file, through a ".part" file that takes its
         * name once complete; false when the file can't be made.
         */
        private fun writeFile(file: Ref.ObjectRef<File>, size: Long): Boolean {
            val sizeRef = Ref.LongRef()
            sizeRef.element = size
            Logger.logDebugWithTag(tag, LogWriteFile(this, file, sizeRef))
            // The data goes to a .part file first, so the target name appears only once every byte
            // has arrived.
            val part = File(file.element.path + ".part")
            val target = try {
                // If the folder or file can't be created, target becomes null, but the loop below
                // still reads all size bytes to keep the stream aligned.
                file.element.parentFile?.mkdirs()
                part.outputStream()
            } catch (e: IOException) {
                Logger.logDebugWithTag(tag, LogCreateFileFailed(this, file))
                null
            }
            // A 512 KiB buffer; each read asks for at most the bytes still owed, so the next
            // file's bytes are never consumed.
            val buffer = ByteArray(512 * 1024)
            var remaining = size
            while (remaining > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                // End of stream in mid-file closes the output and throws; the .part file stays on
                // disk.
                if (read == -1) {
                    target?.close()
                    throw IOException("Connection closed with $remaining bytes left")
                }
                target?.write(buffer, 0, read)
                remaining -= read
            }
            target?.close()
            // False when the file could not be opened or the rename failed.
            return target != null && part.renameTo(file.element)
        }

        suspend fun restoreCoroutine(api: ApiHandler?) {
            val startTime = System.currentTimeMillis()
            // The start and end times and the restore's duration are logged per category and port.
            MigrationSettings.logTransferTime(context) { "[${api?.apiType}(port=$port)] restore start time: $startTime" }

            // Contacts and calendar restores get the running flag and the matching account; every
            // other handler gets onSessionStart.
            if (api is ContactsVcfResponse || api is CalendarIcsResponse) {
                val sourceOsType = "sp"
                if (sourceOsType == "nfp") {
                    // check account with localContact account
                    val accountManager = (context.applicationContext as DataMigrationApp).accountManager
                    if (api is ContactsVcfResponse) {
                        api.onAccountChecked(
                            socketManager.running,
                            accountManager.getPhonebookAccount()
                        )
                    } else {
                        (api as CalendarIcsResponse).onAccountChecked(
                            socketManager.running,
                            accountManager.getCalendarAccount()
                        )
                    }
                } else {
                    // The log lambda is built only if the logger invokes it; a null account is
                    // logged as "null".
                    if (api is ContactsVcfResponse) {
                        Logger.logDebugWithTag(
                            TAG
                        ) { "Contact account name: ${if (socketManager.ownerAccount != null) socketManager.ownerAccount!!.name else "null"}" }
                        api.onAccountChecked(
                            socketManager.running,
                            socketManager.ownerAccount
                        )
                    } else {
                        Logger.logDebugWithTag(
                            TAG
                        ) { "Calendar account name: ${if (socketManager.account != null) socketManager.account!!.name else "null"}" }
                        (api as CalendarIcsResponse).onAccountChecked(
                            socketManager.running,
                            socketManager.account
                        )
                    }
                }
            } else {
                api?.onSessionStart()
            }

            val endTime = System.currentTimeMillis()
            MigrationSettings.logTransferTime(context) { "[${api?.apiType}(port=$port)] restore end time: $endTime" }

            val elapsedTime =
                if (socketManager.progressMap[api?.apiType] == null) endTime - startTime else ((socketManager.progressMap[api?.apiType]!!.speedMeter?.elapsedTime
                    ?: 0) + (endTime - startTime))
            // If the category has no progress entry, the computed time is only logged.
            socketManager.progressMap[api?.apiType]?.speedMeter?.elapsedTime = elapsedTime
            MigrationSettings.logTransferTime(context) { "[${api?.apiType}(port=$port)] restore time: $elapsedTime" }
        }

        /**
         * One per handler, attached in prepare; it maps the handler's callbacks onto its
         * category's entries in the shared maps.
         */
        class ResponseCallback(private val api: ApiHandler, private val clientHandler: ClientHandler) :
            ProgressListener {

            override fun onProgress(
                bytesDone: Long, totalBytes: Long, timeElapsed: Long
            ) {
                // Several media handlers can share a category, so bytes are summed and percents
                // averaged. Example: 40 and 60 percent give 50.
                if (api is FileUploadHandler) {
                    var totalProcessBytes: Long = 0
                    var totalProgress: Long = 0
                    var count = 0
                    synchronized(clientHandler.socketManager.responseManagers) {
                        for (responseManager in clientHandler.socketManager.responseManagers) {
                            if (responseManager.apiType == api.apiType) {
                                totalProcessBytes += responseManager.bytesRead
                                totalProgress += responseManager.progressPercent
                                count++
                            }
                        }
                    }
                    // With no handler of this category registered, nothing is written.
                    if (count > 0) {
                        synchronized(lock) { clientHandler.socketManager.receiveSizeMap[api.apiType] = totalProcessBytes }
                        clientHandler.socketManager.progressMap[api.apiType]?.setSizeHint(
                            totalProcessBytes
                        )
                        clientHandler.socketManager.progressMap[api.apiType]?.setLastUpdate(
                            totalProgress / count
                        )
                    }
                } else {
                    // Other categories have a single handler, so its own bytes and percent are
                    // used as they are.
                    synchronized(lock) { clientHandler.socketManager.receiveSizeMap[api.apiType] = api.bytesRead }
                    clientHandler.socketManager.progressMap[api.apiType]
                        ?.setSizeHint(
                            totalBytes
                        )
                    clientHandler.socketManager.progressMap[api.apiType]?.setLastUpdate(
                        api.progressPercent
                    )
                }

                clientHandler.socketManager.notifyReceiveProgress()

                // The first progress of a real category creates the server's summary with its
                // start date; later calls find it set and skip this.
                if (api.apiType != DataCategory.NONE && clientHandler.socketManager.server.getSummary() == null) {
                    val summary = SpeedMeter()
                    summary.startDate = Date()
                    clientHandler.socketManager.server.setSummary(summary)
                }
            }

            override fun onContentLength(contentLength: Long) {
                // The same grouping as onProgress, but it sums processedBytes instead of
                // bytesRead.
                if (api is FileUploadHandler) {
                    var totalBytes: Long = 0
                    var totalProgress: Long = 0
                    var count = 0
                    synchronized(clientHandler.socketManager.responseManagers) {
                        for (responseManager in clientHandler.socketManager.responseManagers) {
                            if (responseManager.apiType == api.apiType) {
                                totalBytes += responseManager.processedBytes
                                totalProgress += responseManager.progressPercent
                                count++
                            }
                        }
                    }
                    Logger.logDebugWithTag(
                        TAG
                    ) {
                        "Server[${clientHandler.port}](${clientHandler.apiId})[${clientHandler.connectionId}]: check restore progress callback: API[" +
                                api.apiType + ", restoreCount:" + totalBytes + ", restoreProgress:" + totalProgress + ", restoreTasks:" + count + "]"
                    }
                    if (count > 0) {
                        clientHandler.socketManager.progressMap[api.apiType]?.setTotalBytes(
                            totalBytes
                        )
                        clientHandler.socketManager.progressMap[api.apiType]?.setBytesDone(
                            totalProgress / count
                        )
                    }

                } else {
                    // for messages with a content length of 100 or more the recorded end value is kept
                    clientHandler.socketManager.progressMap[api.apiType]?.setTotalBytes(
                        if (api is MessageRestoreHandler && contentLength >= 100) clientHandler.socketManager.progressMap[api.apiType]?.endTime?: 0 else api.processedBytes
                    )
                    clientHandler.socketManager.progressMap[api.apiType]?.setBytesDone(
                        api.progressPercent
                    )
                }
                // Each restore progress update also refreshes the average over all restoring
                // handlers.
                clientHandler.socketManager.notifyRemainingTime()
            }

            override fun onHeaders(resultMap: Map<DataCategory, MigrationState>) {

            }

            override fun onStatus(status: Int) {
                Logger.logDebugWithTag(
                    TAG
                ) { "Server[${clientHandler.port}](${clientHandler.apiId})[${clientHandler.connectionId}]: onTaskError:$status" }
                // A statusCode of 0 means unset, so only the first status of a category is kept.
                if (clientHandler.socketManager.progressMap[api.apiType]?.statusCode == 0) {
                    clientHandler.socketManager.progressMap[api.apiType]?.statusCode =
                        status
                    // A blank error message leaves the existing label unchanged.
                    if (api.errorMessage.isNotEmpty()) clientHandler.socketManager.progressMap[api.apiType]?.label = api.errorMessage

                    val localizedErrorMessage = api.localizedErrorMessage
                    if (localizedErrorMessage.isNotEmpty()) {
                        clientHandler.socketManager.progressMap[api.apiType]?.history?.remarks =
                            api.localizedErrorMessage
                    } else {
                        // Without a localized message, the remark is looked up from the status
                        // code.
                        clientHandler.socketManager.progressMap[api.apiType]?.history?.remarks =
                            ErrorMessages.getMessageForErrorOrDefault(
                                clientHandler.context, ErrorMessages.fromCode(status)
                            )
                    }
                }
            }
        }
        
        /**
         * Log messages are built as function objects, so the string is assembled only when invoke
         * is called. Inner classes read port, apiId and connectionId from their enclosing
         * handler at that moment.
         */
        inner class CreateDocumentMessage internal constructor(private val uri: Uri?, private val path: String?) : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${apiId})[${connectionId}]: createDocumentFileWithCheckingDuplicate uri = ${uri}, path = ${path}"
            }
        }

        /**
         * port, apiId and connectionId are read when the message is invoked, not when it is
         * created.
         */
        inner class DuplicateCheckMessage internal constructor(private val file: File) : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${apiId})[${connectionId}]: Check duplicate: ${file.path}"
            }
        }

        inner class CreateFileMessage internal constructor(private val file: DocumentFile?) : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${apiId})[${connectionId}]: create file : ${file?.name}"
            }
        }

        inner class GetFilesFailedMessage internal constructor() : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${apiId})[${connectionId}]: Failed to getFiles\n"
            }
        }

        /**
         * Messages that capture no state are singletons.
         */
        object ServerSocketNotInitMessage : () -> String {
            override fun invoke(): String {
                return "Server socket is not initialized."
            }
        }

        object ClientSocketNotInitMessage : () -> String {
            override fun invoke(): String {
                return "Client socket is not initialized."
            }
        }

        inner class ServeListenerCountMessage internal constructor() : () -> String {
            override fun invoke(): String {
                // Gives the listener count at the moment the message is invoked.
                return "ServeListener count: ${socketManager.connectionListeners.size}"
            }
        }

        inner class RestoreStartMessage internal constructor() : () -> String {
            override fun invoke(): String {
                return "Server(${apiId})[${connectionId}]: start restore"
            }
        }

        inner class ReadApiFailedMessage internal constructor() : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${apiId})[${connectionId}]: Failed to readApi\n"
            }
        }

        object ClosingRequestedMessage : () -> String {
            override fun invoke(): String {
                return "Closing is requested."
            }
        }

        object CancelledMessage : () -> String {
            override fun invoke(): String {
                return "Cancelled."
            }
        }


        /**
         * A subclass keeps the generic map type for Gson, which reads JSON numbers into this map
         * as Double.
         */
        class ContentsMapTypeToken : TypeToken<MutableMap<String?, Any?>?>()
    }
}
