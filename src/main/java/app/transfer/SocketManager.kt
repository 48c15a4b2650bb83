package app.transfer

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
import androidx.documentfile.provider.DocumentFile as TargetFile
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import restore.server.RestoreServer
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Date
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp

/**
 * The receiving side of the socket transfer: the state that RestoreServer hands over for each
 * session (plan, accounts, flags) and the progress of the categories that arrive over the sockets.
 */
class SocketManager {
    companion object {
        private val TAG = SocketManager::class.java.simpleName
    }

    lateinit var server: RestoreServer
    var address = ""
    var deviceType = ""

    /** Overwrite flag of the plan: restore replaces the data already on this phone. */
    var running = false
    /** The plan's external-to-internal flag. */
    var encrypted = false
    var paused = false
    /** The calendar account that restore writes into. */
    var account: Account? = null
    /** The contacts account that restore writes into. */
    var ownerAccount: Account? = null
    /** The message application that the peer uses. */
    var deviceName = ""
    var totalBytes = 0L

    val progressMap: MutableMap<DataCategory, MigrationState> = ConcurrentHashMap()
    val receiveSizeMap: MutableMap<DataCategory, Long> = ConcurrentHashMap()
    val responseManagers: MutableList<ApiHandler> = Collections.synchronizedList(ArrayList())
    val connectionListeners: MutableList<RestoreServer.TransferListener> = Collections.synchronizedList(ArrayList())
    private val progressListeners: MutableList<ProgressListener> = Collections.synchronizedList(ArrayList())

    /** True once every category that arrived over the sockets has been restored. */
    val isAllDone: Boolean
        get() = synchronized(responseManagers) { responseManagers.isNotEmpty() && responseManagers.all { !it.isFileReady || it.isFinished } }

    fun addListener(listener: RestoreServer.TransferListener?, progressListener: ProgressListener?) {
        listener?.let { connectionListeners.add(it) }
        progressListener?.let { progressListeners.add(it) }
    }

    fun removeListener(listener: RestoreServer.TransferListener?, progressListener: ProgressListener?) {
        connectionListeners.remove(listener)
        progressListeners.remove(progressListener)
    }

    fun start(server: RestoreServer, address: String, deviceType: String) {
        this.server = server
        this.address = address
        this.deviceType = deviceType
    }

    /** Forgets the session: the plan, its progress and the handlers of the categories received. */
    fun reset() {
        progressMap.clear()
        receiveSizeMap.clear()
        responseManagers.clear()
        totalBytes = 0L
        running = false
        encrypted = false
        paused = false
        account = null
        ownerAccount = null
    }

    /** Bytes received over all categories, as a percent of the plan's total. */
    fun notifyReceiveProgress() {
        val received = receiveSizeMap.values.sum()
        val percent = if (totalBytes > 0) received * 100 / totalBytes else 0L
        progressListeners.forEach { it.onProgress(percent, received, totalBytes) }
    }

    /** Restore progress averaged over the categories received. */
    fun notifyRemainingTime() {
        val restoring = synchronized(responseManagers) { responseManagers.filter { it.apiType != DataCategory.NONE && it.isFileReady } }
        if (restoring.isEmpty()) return
        val percent = restoring.sumOf { if (it.progressPercent == -1L) 100L else it.progressPercent } / restoring.size
        progressListeners.forEach { it.onContentLength(percent) }
    }

    class ClientHandler(
        private val context: Context,
        private val socketManager: SocketManager,
        private val requestCode: Int,
        private val transferId: String,
        private val port: Int
    )  {
        /**
         * This lock is shared by every ClientHandler, so all writes to receiveSizeMap are
         * serialized across handlers.
         */
        companion object {
            private val lock = Object()
        }

        suspend fun restoreCoroutine(api: ApiHandler?) {
            val startTime = System.currentTimeMillis()
            MigrationSettings.logTransferTime(context) { "[${api?.apiType}(port=$port)] restore start time: $startTime" }

            // Contacts and calendar handlers receive the target account before restoring, and
            // every other type just starts its session. A null api skips both branches and is
            // logged as "null".
            if (api is ContactsVcfResponse || api is CalendarIcsResponse) {
                val sourceOsType = "sp"
                if (sourceOsType == "nfp") {
                    // check account with localContact account
                    val mfpApp = context.applicationContext as DataMigrationApp
                    val accountManager = mfpApp.accountManager
                    if (api is ContactsVcfResponse) {
                        (api as ContactsVcfResponse).onAccountChecked(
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
                    if (api is ContactsVcfResponse) {
                        Logger.logDebugWithTag(
                            TAG
                        ) { "Contact account name: ${if (socketManager.ownerAccount != null) socketManager.ownerAccount!!.name else "null"}" }
                        (api as ContactsVcfResponse).onAccountChecked(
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

            // Each restore run adds its duration to the elapsed time already stored in the
            // category's speed meter, so repeated runs accumulate: 1200 ms stored plus a 300 ms
            // run gives 1500. A missing speed meter counts as 0. With no progressMap entry the
            // value is only logged, because the write below finds nothing to update.
            val elapsedTime =
                if (socketManager.progressMap[api?.apiType] == null) endTime - startTime else ((socketManager.progressMap[api?.apiType]!!.speedMeter?.elapsedTime
                    ?: 0) + (endTime - startTime))
            socketManager.progressMap[api?.apiType]?.speedMeter?.elapsedTime = elapsedTime
            MigrationSettings.logTransferTime(context) { "[${api?.apiType}(port=$port)] restore time: $elapsedTime" }
        }

        /**
         * Relays one handler's progress into socketManager.progressMap and receiveSizeMap, keyed
         * by the handler's apiType.
         */
        class ResponseCallback(private val api: ApiHandler, private val clientHandler: ClientHandler) :
            ProgressListener {

            override fun onProgress(
                bytesDone: Long, totalBytes: Long, timeElapsed: Long
            ) {
                if (api is FileUploadHandler) {
                    var totalProcessBytes: Long = 0
                    var totalProgress: Long = 0
                    var count = 0
                    // One category can have several response managers, so bytes are summed over
                    // all managers with this apiType and their percentages are averaged. For
                    // example, managers at 40 and 80 give 60. The list is locked while it is
                    // walked so that it cannot change during the loop.
                    synchronized(clientHandler.socketManager.responseManagers) {
                        for (responseManager in clientHandler.socketManager.responseManagers) {
                            if (responseManager.apiType == api.apiType) {
                                totalProcessBytes += responseManager.bytesRead
                                totalProgress += responseManager.progressPercent
                                count++
                            }
                        }
                    }
                    // With no matching manager the maps are left untouched, which also avoids
                    // dividing by zero.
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
                    // A handler that is not a file upload reports only its own byte count and
                    // percentage.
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

                // The summary is created on the first progress call for a real category and keeps
                // that start date, because later calls find it already set.
                if (api.apiType != DataCategory.NONE && clientHandler.socketManager.server.getSummary() == null) {
                    val summary = SpeedMeter()
                    summary.startDate = Date()
                    clientHandler.socketManager.server.setSummary(summary)
                }
            }

            /**
             * This callback carries restore progress rather than an HTTP length. Upload handlers
             * are aggregated from processedBytes and restoreProgress in the same way as
             * onProgress.
             */
            override fun onContentLength(contentLength: Long) {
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
                        "Server[${clientHandler.port}](${clientHandler.requestCode})[${clientHandler.transferId}]: check restore progress callback: API[" +
                                api.apiType + ", restoreCount:" + totalBytes + ", restoreProgress:" + totalProgress + ", restoreTasks:" + count + "]"
                    }
                    // The count guard keeps the division below from dividing by zero and leaves
                    // progress unchanged when no manager matches.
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
                // Remaining time is recomputed after the totals and done counts above have been
                // written.
                clientHandler.socketManager.notifyRemainingTime()
            }

            override fun onHeaders(resultMap: Map<DataCategory, MigrationState>) {

            }

            override fun onStatus(status: Int) {
                Logger.logDebugWithTag(
                    TAG
                ) { "Server[${clientHandler.port}](${clientHandler.requestCode})[${clientHandler.transferId}]: onTaskError:$status" }
                // Only the first non-zero status is kept. Once status is set, later errors no
                // longer overwrite the status, label or remarks.
                if (clientHandler.socketManager.progressMap[api.apiType]?.statusCode == 0) {
                    clientHandler.socketManager.progressMap[api.apiType]?.statusCode =
                        status
                    // The label is replaced only when the handler supplies a message, so an empty
                    // message keeps the existing label.
                    if (api.errorMessage.isNotEmpty()) clientHandler.socketManager.progressMap[api.apiType]?.label = api.errorMessage

                    val localizedErrorMessage = api.localizedErrorMessage
                    // A localized message from the handler wins. Otherwise the status code is
                    // mapped to a stock message through ErrorMessages.
                    if (localizedErrorMessage.isNotEmpty()) {
                        clientHandler.socketManager.progressMap[api.apiType]?.history?.remarks =
                            api.localizedErrorMessage
                    } else {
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
         * is called. Inner classes read port, requestCode and transferId from their enclosing
         * handler at that moment.
         */
        inner class CreateDocumentMessage internal constructor(private val uri: Uri?, private val path: String?) : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${requestCode})[${transferId}]: createDocumentFileWithCheckingDuplicate uri = ${uri}, path = ${path}"
            }
        }

        inner class DuplicateCheckMessage internal constructor(private val file: File) : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${requestCode})[${transferId}]: Check duplicate: ${file.path}"
            }
        }

        inner class CreateFileMessage internal constructor(private val file: TargetFile?) : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${requestCode})[${transferId}]: create file : ${file?.name}"
            }
        }

        inner class GetFilesFailedMessage internal constructor() : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${requestCode})[${transferId}]: Failed to getFiles\n"
            }
        }

        inner class GetFilesFailedMessage2 internal constructor() : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${requestCode})[${transferId}]: Failed to getFiles\n"
            }
        }

        /**
         * These messages need no handler fields, so they are singletons and need no instance.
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
                return "ServeListener count: ${socketManager.connectionListeners.size}"
            }
        }

        inner class RestoreStartMessage internal constructor() : () -> String {
            override fun invoke(): String {
                return "Server(${requestCode})[${transferId}]: start restore"
            }
        }

        inner class ReadApiFailedMessage internal constructor() : () -> String {
            override fun invoke(): String {
                return "Server[${port}](${requestCode})[${transferId}]: Failed to readApi\n"
            }
        }

        object ClosingRequestedMessage : () -> String {
            override fun invoke(): String {
                return "Closing is requested."
            }
        }

        object ClosingRequestedMessage2 : () -> String {
            override fun invoke(): String {
                return "Closing is requested."
            }
        }

        object CancelledMessage : () -> String {
            override fun invoke(): String {
                return "Cancelled."
            }
        }

        object CancelledMessage2 : () -> String {
            override fun invoke(): String {
                return "Cancelled."
            }
        }


        /**
         * The TypeToken subclass keeps the full generic type, so Gson can deserialize into a
         * MutableMap<String?, Any?> instead of an untyped map.
         */
        class ContentsMapTypeToken : TypeToken<MutableMap<String?, Any?>?>()
    }
}
