/*
 * Runs an embedded NanoHTTPD server on the receiving device that takes migration requests from a
 * peer. It checks each request against the P2P token, the API version and the session id, then
 * hands the action to an ApiHandler built by ApiHandlers.factory. Handlers that carry data stay in
 * taskList, and their progress and error callbacks are folded per DataCategory into taskStatusMap
 * and pushed to TransferListener and ProgressListener subscribers. A session goes start-session,
 * info and notice requests, data actions, then close-session, which starts restoring received data
 * on a coroutine. serverState decides which actions are accepted, and stop() turns the gathered
 * state into analytics reports.
 */
package restore.server

import java.util.concurrent.CopyOnWriteArrayList
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import android.accounts.Account
import android.content.Context
import android.os.Build
import android.os.Handler
import app.api.ApiHandler
import app.api.ApiHandlers
import app.api.CalendarIcsResponse
import app.api.ContactsVcfResponse
import app.api.DeviceInfoApi
import app.api.FileUploadHandler
import app.api.MessageRestoreHandler
import app.api.NoticeContentsApi
import app.api.ResponseExchangeAppsManager
import app.api.ResponseNoticeManager
import app.backup.request.BackupRequests
import app.backup.request.DataCategory
import app.backup.request.ErrorMessages
import app.backup.request.MigrationState
import app.backup.request.TransferError
import app.carrier.CarrierInfo
import app.carrier.SpeedMeter
import app.progress.ProgressListener
import app.transfer.SocketManager
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date

/**
 * port goes to NanoHTTPD. context's applicationContext must be a DataMigrationApp, since most
 * methods cast it to reach the P2P manager, analytics and socket manager.
 */
class RestoreServer(val context: Context, port: Int) : NanoHTTPD(port) {

    /**
     * IDLE accepts start-session and reports no job. READY follows each handled request. BUSY
     * spans one request. RESTORING is set when startRestore launches and rejects decode. ABORTING
     * is a closed session with restore still pending. Both return to IDLE once restore progress
     * reaches 100, and requests handled meanwhile leave them in place.
     */
    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_READY = 1
        private const val STATE_BUSY = 2
        private const val STATE_RESTORING = 3
        private const val STATE_ABORTING = 4
    }
    /**
     * Peer app version from the info request. Every analytics record sends it as
     * sourceAppVersionCode.
     */
    private var versionCode: Int = 0
    private var batchSize: Int = 0
    /**
     * Starts at 1 and only grows: on close-session from READY or RESTORING, and on a failed
     * app-list parse. start-session hands out the current value rather than a new one, so after
     * one closed session the next start-session returns 2.
     */
    private var sessionId: Int = 1
    private var serverState = STATE_IDLE
    /**
     * Copied from the notice's overwrite flag and passed by startRestore to contacts and calendar
     * tasks.
     */
    private var needRestore = false
    /**
     * Copied from the notice's externalToInternal flag. sendSummaryReport turns it into the
     * transferMode of external-media categories.
     */
    private var allComplete = false
    /**
     * Expected total size from the notice. notifyTransferProgress divides the transferred bytes by
     * it to get the overall percent.
     */
    private var totalBytes = 0L
    /**
     * Set from outside and handed only to the access_external handler.
     */
    private var externalMode = false
    private var sourceAccount: Account? = null
    private var targetAccount: Account? = null
    /**
     * Run-wide meter. It is created on the first progress callback of a real category and dropped
     * by start-session, and sendSummaryReport adds each successful category into it.
     */
    private var summary: SpeedMeter? = null
    /**
     * Peer OS version string from info. Its major number decides whether abort tears down the P2P
     * link for an iOS peer.
     */
    private var serverVersion = "1.0"
    /**
     * Peer platform from info. It stays Android until then and is given to each data handler as
     * platform.
     */
    private var deviceOs = "Android"
    private var deviceName = ""
    private var requestToken = ""
    private var mailVersionName = ""
    private var mailDisabled = false

    /**
     * Package names from exchange-apps. Each call appends to the list, and start-session does not
     * clear it.
     */
    private val appList = ArrayList<String>()

    /**
     * The application's socket manager, fetched on first use. Accounts, totals, category states
     * and listeners are mirrored into it, and connectDevice starts it toward the peer.
     */
    private val restoreManager: SocketManager by lazy {
        (context.applicationContext as DataMigrationApp).serverSocketManager
    }

    /**
     * Per-category state, seeded by the NoticeContentsApi response. An entry whose responseCode is
     * 200 is never overwritten with an error code, and only such entries go into the summary
     * report.
     */
    val taskStatusMap: MutableMap<DataCategory, MigrationState> = mutableMapOf()
    /**
     * Latest transferred byte count per category. notifyTransferProgress sums these values, so a
     * category counts once however many handlers it has.
     */
    private val transferredBytesMap: MutableMap<DataCategory, Long> = mutableMapOf()
    /**
     * Every data handler of the session, in arrival order. Progress aggregation, status updates
     * and restore all scan it, and only start-session clears it.
     */
    private val taskList = ArrayList<ApiHandler>()
    // listeners leave and join while they are told, as the transferring screen does
    private val taskListeners = CopyOnWriteArrayList<TransferListener>()
    /**
     * Receives the overall transfer percent, the restore percent and the whole category map.
     */
    private val progressListeners = CopyOnWriteArrayList<ProgressListener>()

    /**
     * Once true, serve hands every request to NanoHTTPD's default handling. Only resetSession sets
     * it back to false.
     */
    private var aborted: Boolean = false
    /**
     * Learned from exchange-apps. It is given to the mail handler and read by getConnectionType.
     */
    var mailPackageName: String = ""
        private set
    /**
     * Stays -1 until exchange-apps supplies a value.
     */
    var mailVersionCode: Int = -1
        private set

    /**
     * Null arguments are passed on unchanged. The local lists never hold null, because
     * addListeners adds only non-null values, so removing null finds nothing there.
     */
    fun removeListeners(listener: TransferListener?, progressListener: ProgressListener?) {
        taskListeners.remove(listener)
        progressListeners.remove(progressListener)
        restoreManager.removeListener(listener, progressListener)
    }

    /**
     * The flag is set before any handler is cancelled. The flag also makes updateTaskStatuses
     * write -1 as a category's responseCode. The paused socket manager is resumed only by
     * resetSession.
     */
    fun abort() {
        aborted = true
        taskList.forEach {
            Logger.logDebug { "task $it cancel()" }
            it.cancel()
        }
        restoreManager.paused = true
    }

    /**
     * Acts only on a disconnect while READY or BUSY. Each real category that has neither an error
     * nor a 200 reply gets 9902 if abort was called, else 9903, with the label and remark for that
     * code. The unknown-error label is used when the code has no entry. For example, losing the
     * link mid-upload without abort marks the pending categories 9903.
     */
    fun onConnectionChanged(isConnected: Boolean) {
        Logger.logDebug { "connectionChanged isConnected:$isConnected at server status($serverState)" }
        if(!isConnected && serverState !in listOf(STATE_IDLE, STATE_RESTORING, STATE_ABORTING)) {
            val errorCode = if (aborted) 9902 else 9903
            taskStatusMap.iterator().forEach { entry ->
                if (entry.value.contents != DataCategory.NONE && entry.value.statusCode == 0 && entry.value.responseCode != 200) {
                    entry.value.statusCode = errorCode
                    entry.value.label = context.resources.getString(ErrorMessages.fromCode(errorCode)?.actionResId ?: TransferError.UNKNOWN_ERROR.actionResId)
                    entry.value.history.remarks = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(errorCode))
                }
            }
        }
    }

    /**
     * serve calls this once info has named the peer, passing this server and the peer's address
     * and platform.
     */
    fun connectDevice(address: String, deviceType: String) {
        restoreManager.start(this, address, deviceType)
    }

    private fun incrementSessionId() {
        sessionId++
    }

    /**
     * Tells listeners the transfer starts, then sends analytics one disabled carrier record with
     * error 407. The record is built from the peer name and version learned in info and this
     * device's model.
     */
    fun sendDeviceInfo() {
        taskListeners.forEach { it.onStart() }
        val errorResId = ErrorMessages.toErrorCode(407)
        val carrierInfo = CarrierInfo().apply {
            enabled = false
            remarks = ErrorMessages.getMessageForErrorOrDefault(context, errorResId)
            sourceDeviceName = "${deviceName}_${Build.MODEL}"
            sourceTerminalName = deviceName
            destTerminalName = Build.MODEL
            sourceAppVersionCode = versionCode
            destAppVersionCode = 36110000
            errorCode = 407
            directionValue = "移行先"
        }
        (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(carrierInfo)
    }

    /**
     * Next id from the application. resetSession calls the application's resetSequence as it
     * clears the tasks.
     */
    private fun getAppKey() = (context.applicationContext as DataMigrationApp).nextId()

    /**
     * true maps to "0" and false to "1". sendSummaryReport parses the result to an Int.
     */
    fun toTransferModeString(flag: Boolean) = when (flag) {
        true -> "0"
        false -> "1"
    }

    fun isAborted() = aborted

    fun isExternalMode() = externalMode

    fun getSummary() = summary

    fun isRestoreDone() = restoreManager.isAllDone

    /**
     * True only for an Android or iOS peer while encryption is off in settings. Before info,
     * deviceOs is still Android, so only the setting decides.
     */
    fun isPlatformSupported() =
        ("Android" == deviceOs || "iOS" == deviceOs) && !MigrationSettings.isEncryptionEnabled(context)

    /**
     * Stored for startRestore and mirrored into the socket manager.
     */
    fun setTargetAccount(account: Account) {
        targetAccount = account
        restoreManager.account = account
    }

    fun setSourceAccount(account: Account) {
        sourceAccount = account
        restoreManager.ownerAccount = account
    }

    fun setExternalMode(flag: Boolean) {
        externalMode = flag
    }

    fun setSummary(speedMeter: SpeedMeter) {
        summary = speedMeter
    }

    fun addListeners(listener: TransferListener?, progressListener: ProgressListener?) {
        listener?.run { taskListeners.add(this) }
        progressListener?.run { progressListeners.add(this) }
        restoreManager.addListener(listener, progressListener)
    }

    /**
     * Starts restore when some handler holds received data that is not yet restored. Otherwise,
     * after 500 ms on the main thread, it reports restore at 100 to progress listeners so they can
     * finish without a restore pass.
     */
    fun startRestoreOrDelay() {
        val hasRestoreTask = taskList.any { it.isFileReady && !it.isFinished }

        if (hasRestoreTask) {
            startRestore()
        } else {
            Handler(context.mainLooper).postDelayed({ progressListeners.forEach { it.onContentLength(100) } }, 500)
        }
    }

    /**
     * Checks run in this order: the default response for a null session or after abort, then the
     * token, the API version and the session id. The action runs next, and the result is
     * post-processed by handler type. A path such as /v1/decode/3 splits into "", "v1", "decode",
     * "3", so index 1 is the version, 2 the action and 3 the session id. A missing part becomes
     * empty and skips its check.
     */
    override fun serve(session: IHTTPSession?): Response {
        if(session == null || aborted) {
            return super.serve(session)
        }
        val clientToken = session.headers["token"]
        // The token is read again from the P2P manager on each request. A missing header gives
        // null, which never equals the string.
        requestToken = (context.applicationContext as DataMigrationApp).p2pManager.token
        if (clientToken != requestToken) {
            Logger.logDebug { "request token error : request[***] server current[***]" }
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Request token error")
        }
        val requestPath = session.uri.split("/")
        val apiVersion = requestPath.getOrNull(1) ?: ""
        val apiAction = requestPath.getOrNull(2) ?: ""
        val requestSessionId = requestPath.getOrNull(3) ?: ""
        if (apiVersion.isNotEmpty() && apiVersion != "v1") {
            Logger.logDebug { "request api version error : request[$apiVersion] server current[v1]" }
            return newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Request api version error")
        }
        // These four actions work without a session, and any action passes when no id is given.
        // Otherwise the id must equal sessionId: a request for session 1 after a close, when the
        // id is 2, gets 403.
        if (apiAction !in listOf("start-session", "info", "exchange-apps", "is-job-running")) {
            if (apiAction.isNotEmpty() && requestSessionId.isNotEmpty() && requestSessionId != sessionId.toString()) {
                Logger.logDebug { "request session id error : request[$requestSessionId] server current[$sessionId]" }
                return newFixedLengthResponse(Status.FORBIDDEN, "application/json", "{\"message\":\"Error:Invalid session id.\"}")
            }
        }
        Logger.logDebug { "request from ${session.remoteIpAddress}" }
        val p2pManager = (context.applicationContext as DataMigrationApp).p2pManager
        // The first client to reach the server fills the P2P manager's server address if it is
        // still empty.
        p2pManager.setServerAddressIfEmpty(session.remoteIpAddress)

        // Null for an action the factory does not know. The handler branches then give no
        // response, and serve falls back to the default.
        val apiResponse: ApiHandler? = ApiHandlers.factory.createHandler(context, apiAction)
        Logger.logDebug { "uri:${session.uri} length:${session.headers["content-length"]} method:${session.method} query:${session.queryParameterString} " +
                "token:***\u3000getResponseApiManager:$apiResponse" }
        Logger.logDebug { "http headers [${session.headers.filterKeys { it != "token" }}]" }
        val httpResponse: Response?

        when (apiAction) {
            "decode" -> {
                // Decode is refused while a restore runs. Otherwise it only marks tasks and leaves
                // serverState as it is.
                if (serverState == STATE_RESTORING) {
                    httpResponse = newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", "{\"message\":\"Error:Server busy, restoring now.\"}")
                } else {
                    // The receipt id comes from the query string: "x=1&receipt-id=42" yields 42,
                    // and if several parts carry one, the last wins.
                    val body = session.queryParameterString?.split("&") ?: emptyList()
                    var requestId = ""
                    if (body.isNotEmpty()) {
                        body.forEach {
                            if (it.contains("receipt-id=")) {
                                try {
                                    requestId = it.split("receipt-id=")[1]
                                } catch (e: Exception) {
                                    Logger.logError { "failed to get receipt-id at decode api : $e" }
                                }
                            }
                        }
                    }
                    if (requestId.isNotEmpty()) {
                        // Every task holding that id is marked available. isRestoreReady later
                        // copies the status of tasks not so marked into their category.
                        taskList.forEach { task ->
                            if (task.requestId == requestId) task.setAvailable(true)
                            Logger.logDebug { "receive decode api ($body) and task[${task.apiType}] restoreRequest[${task.isAvailableFlag}]" }
                        }
                    }
                    httpResponse = newFixedLengthResponse(Status.OK, "application/json", "{\"parse_time\"=\"0\"}")
                }
            }
            "start-session" -> {
                // Works only from IDLE or READY. The reply carries the current session id, which
                // the peer must then use in later paths.
                val resetSessionId = resetSession()
                httpResponse = if (resetSessionId != -1) {
                    JSONObject().apply {
                        put("sessionId", resetSessionId)
                    }.let { json ->
                        newFixedLengthResponse(Status.OK, "application/json", json.toString())
                    }
                } else {
                    newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", "{\"message\":\"Error:Server status is not none\"}")
                }
            }
            "close-session" -> {
                httpResponse = closeSession()
            }
            "abort" -> {
                // Tasks are cancelled first. For an iOS peer whose OS major version is below 11,
                // the P2P group is also removed or stopped; "10.3" gives 10, for example. A
                // version that fails to parse leaves the link up.
                abort()
                if (deviceOs == "iOS") {
                    try {
                        if (serverVersion.split(".")[0].toInt() < 11) {
                            p2pManager.removeGroupOrStop()
                        }
                    } catch (e: Exception) {
                        Logger.logDebug { "Error of checking $deviceOs version [$serverVersion] : $e" }
                    }
                }
                httpResponse =  newFixedLengthResponse(Status.OK, "application/json", "{\"message\":\"cancel received\"}")
            }
            "is-job-running" -> {
                // Only IDLE counts as free. READY, BUSY, RESTORING and ABORTING all answer 500
                // with the numeric state.
                httpResponse = if (serverState == STATE_IDLE) {
                    newFixedLengthResponse(Status.OK, "application/json", "{\"message\":\"No session now, enable start session\"}")
                } else {
                    newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", "{\"message\":\"Error:Server status is $serverState\"}")
                }
            }
            "speed-test" -> {
                // Speed test uses a listener that ignores every callback and is not added to
                // taskList, so it moves no category and no progress.
                serverState = STATE_BUSY
                httpResponse = apiResponse?.handleApi(session, object : ProgressListener {
                    override fun onHeaders(resultMap: Map<DataCategory, MigrationState>) {}
                    override fun onProgress(percent: Long, progress: Long, total: Long) {
                    }
                    override fun onContentLength(percent: Long) {}
                    override fun onStatus(code: Int) {}
                })
                serverState = STATE_READY
            }
            else -> {
                // Each handler gets a fresh request id and its category's expected size (endTime).
                // It is kept in taskList, which drives progress aggregation, status updates and
                // restore. A running or pending restore keeps its state.
                if (serverState != STATE_RESTORING && serverState != STATE_ABORTING) serverState = STATE_BUSY
                apiResponse?.run {
                    requestId = getAppKey()
                    totalBytes = taskStatusMap[apiType]?.endTime ?: 0L
                    platform = deviceOs
                    taskList.add(this)
                }

                // A category sent over several requests has its start time moved to the latest
                // request.
                apiResponse?.apiType?.apply {
                    if (this != DataCategory.NONE) {
                        taskStatusMap[this]?.speedMeter?.startDate = Date()  // record new S/R start time
                    }
                }
                // One upload handler can cover several categories. The handler reports each
                // category it meets, and that category's start time is reset then.
                if (apiResponse is FileUploadHandler) {
                    apiResponse.setMediaTypeListener(object : FileUploadHandler.MediaTypeListener {
                        override fun onMediaType(content: DataCategory) {
                            taskStatusMap[content]?.speedMeter?.startDate = Date()
                        }
                    })
                }

                if (apiAction == "access_external") {
                    (apiResponse as DeviceInfoApi).externalAccess = externalMode
                }

                // The mail handler sees the package name only if exchange-apps came before it;
                // otherwise it gets the empty default.
                if (apiResponse?.apiType == DataCategory.MAIL) {
                    (apiResponse as MessageRestoreHandler).setPackageName(mailPackageName)
                }

                // This listener folds the handler's callbacks into taskStatusMap. Its onHeaders
                // stays empty, because the full map is pushed from updateTaskStatuses instead.
                httpResponse = apiResponse?.handleApi(session, object : ProgressListener {
                    override fun onHeaders(resultMap: Map<DataCategory, MigrationState>) {}
                    override fun onProgress(percent: Long, progress: Long, total: Long) {
                        Logger.logDebug { "check transfer progress ${percent} ($progress/$total) @$apiResponse"}
                        Logger.logDebug{ "check progress: taskList size[${taskList.size}], list[$taskList]" }
                        // Several upload handlers can serve one category, so bytes are summed and
                        // percents averaged over all of them. Two image handlers at 40 and 80
                        // percent give lastUpdate 60, and the byte sum replaces that category's
                        // entry in transferredBytesMap.
                        if (apiResponse is FileUploadHandler) {
                            var count = 0
                            var totalBytesOfSameTypeAPIs = 0L
                            var percentOfSameTypeAPIs = 0L
                            taskList.forEach { task ->
                                if (task.apiType == apiResponse.apiType) {
                                    totalBytesOfSameTypeAPIs += task.totalBytes
                                    percentOfSameTypeAPIs += task.transferPercent
                                    count++
                                }
                            }
                            if (count > 0) {
                                transferredBytesMap[apiResponse.apiType] = totalBytesOfSameTypeAPIs
                                taskStatusMap[apiResponse.apiType]?.setSizeHint(totalBytesOfSameTypeAPIs)
                                taskStatusMap[apiResponse.apiType]?.lastUpdate = (percentOfSameTypeAPIs / count)
                            }
                        } else {
                            // Any other handler reports alone: its own percent, the callback's
                            // progress as size hint, and its own totalBytes as the category's
                            // transferred bytes.
                            taskStatusMap[apiResponse!!.apiType]?.lastUpdate = apiResponse.transferPercent
                            taskStatusMap[apiResponse.apiType]?.setSizeHint(progress)
                            transferredBytesMap[apiResponse.apiType] = apiResponse.totalBytes
                        }
                        notifyTransferProgress()

                        if (apiResponse!!.apiType != DataCategory.NONE) {
                            // The run-wide summary meter starts with the first progress callback
                            // of a real category.
                            if (summary == null) {
                                summary = SpeedMeter()
                                summary?.startDate = Date()
                            }
                        }
                    }

                    override fun onContentLength(percent: Long) {
                        // Restore progress is folded the same way. processedBytes is summed into
                        // the category's totalBytes, and progressPercent is averaged into
                        // bytesDone.
                        if (apiResponse is FileUploadHandler) {
                            var count = 0
                            var restoredCount = 0L
                            var restorePercent = 0L
                            taskList.forEach { task ->
                                if (task.apiType == apiResponse.apiType) {
                                    restoredCount += task.processedBytes
                                    restorePercent += task.progressPercent
                                    count++
                                }
                            }
                            Logger.logDebug {"check restore progress callback: API[${apiResponse.apiType}, restoreCount:$restoredCount, restoreProgress:$restorePercent, restoreTasks:$count]"}
                            if (count > 0) {
                                taskStatusMap[apiResponse.apiType]?.totalBytes = restoredCount
                                taskStatusMap[apiResponse.apiType]?.bytesDone = restorePercent / count
                            }
                        } else {
                            if (apiResponse is MessageRestoreHandler && percent >= 100L) {
                                // a finished mail restore reports the expected total as restored
                                taskStatusMap[apiResponse.apiType]?.let {
                                    it.totalBytes = taskStatusMap[apiResponse.apiType]?.endTime ?: 0L
                                }
                            } else {
                                taskStatusMap[apiResponse!!.apiType]?.totalBytes = apiResponse.processedBytes
                            }
                            taskStatusMap[apiResponse!!.apiType]?.bytesDone = apiResponse.progressPercent
                        }
                        // Each restore callback also refreshes the overall restore percent, which
                        // can return the server to IDLE.
                        updateRestoreProgress()
                    }

                    override fun onStatus(code: Int) {
                        Logger.logDebug { "onTaskError:$code" }
                        // Only the first error of a category is kept; once statusCode is nonzero,
                        // later codes are ignored. The handler's own message becomes the label
                        // when it is not empty.
                        taskStatusMap[apiResponse!!.apiType]?.let {
                            if (it.statusCode == 0) {
                                it.statusCode = code
                                apiResponse.errorMessage.apply { if (length > 0) it.label = this }
                                if (apiResponse.localizedErrorMessage.isNotEmpty()) {
                                    taskStatusMap[apiResponse.apiType]?.history?.remarks = apiResponse.localizedErrorMessage
                                } else {  // If no specific error handler to set error code, set according by default
                                    taskStatusMap[apiResponse.apiType]?.history?.remarks =
                                        ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(code))
                                }
                            }
                        }
                    }
                })
                // End times are stamped only on an OK reply, so a failed request leaves the
                // previous end time in place.
                apiResponse?.apiType?.apply {
                    if (this != DataCategory.NONE && httpResponse?.status == Status.OK) {
                        taskStatusMap[this]?.speedMeter?.apply { // record new S/R end time
                            endDate = Date()
                        }
                        summary?.endDate = Date()
                    }
                }
                if (serverState == STATE_BUSY) serverState = STATE_READY
            }
        }

        // info is exempt from session checks, so it can come before start-session. It stores the
        // peer's details and opens the transfer ports toward it.
        if (apiResponse is DeviceInfoApi && "info" == apiAction) {
            versionCode = apiResponse.appVersion
            batchSize = apiResponse.minVersion
            deviceOs = apiResponse.deviceType
            serverVersion = apiResponse.osVersion
            deviceName = apiResponse.deviceName
            // The peer is known now: the transfer ports open for it.
            connectDevice(session.remoteIpAddress, deviceOs)
            val carrierInfo = CarrierInfo()
            if(deviceOs == "iOS") {
                // The flag is read and set on CarrierInfo itself. Once it is true, later info
                // requests from an iOS peer send no record.
                if (!CarrierInfo.loggingEnabled) {
                    carrierInfo.enabled = true
                    carrierInfo.remarks = context.resources.getString(R.string.error_text_blank)
                    carrierInfo.sourceDeviceName = "${deviceName}_${Build.MODEL}"
                    carrierInfo.sourceTerminalName = deviceName
                    carrierInfo.destTerminalName = Build.MODEL
                    carrierInfo.sourceAppVersionCode = versionCode
                    carrierInfo.destAppVersionCode = 36110000
                    carrierInfo.errorCode = 0
                    carrierInfo.directionValue = "移行先"
                    (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(
                        carrierInfo)
                    CarrierInfo.loggingEnabled = true
                }
            }
        }
        else if (apiResponse is NoticeContentsApi) {
            // putAll replaces the categories named again and keeps the others. The same totals and
            // category states are copied into the socket manager.
            taskStatusMap.putAll(apiResponse.contentsByType)
            totalBytes = apiResponse.totalSize
            needRestore = apiResponse.overwrite
            allComplete = apiResponse.externalToInternal
            restoreManager.totalBytes = totalBytes
            restoreManager.progressMap.putAll(taskStatusMap)
            restoreManager.running = needRestore
            restoreManager.encrypted = allComplete
        }
        else if (apiResponse is ResponseNoticeManager) {
            // Failures reported by the peer are copied onto matching categories. responseCode is set
            // to the INTERNAL_ERROR code only if it was still 0.
            apiResponse.results.values.forEach { result ->
                taskStatusMap.iterator().forEach { entry ->
                    if ((result.contents == entry.value.contents) && (result.statusCode != 0)) {
                        if (entry.value.responseCode == 0) entry.value.responseCode = Status.INTERNAL_ERROR.requestStatus
                        entry.value.statusCode = result.statusCode
                        entry.value.label = result.label
                        entry.value.history.remarks = result.history.remarks
                    }
                }
            }
        }
        else if (apiResponse is ResponseExchangeAppsManager){
            // Names the field being read, so a failure remark shows where parsing stopped. A
            // missing mail_version_code gives a remark ending in
            // _applist_json_parse_mail_version_code_ and then the exception class name.
            var subPoint = "json_parse_apps"
            try {
                val jsonObject = JSONObject(apiResponse.parsedBody)

                var jsonArray = jsonObject.getJSONArray("apps")
                for (x in 0 until jsonArray.length() step 1) {
                    appList.add(jsonArray.getString(x))
                }

                subPoint = "json_parse_mail_package_name"
                // Fields read before a failure keep their new values.
                mailPackageName = jsonObject.getString("mail_package_name")

                subPoint = "json_parse_mail_version_name"
                mailVersionName = jsonObject.getString("mail_version_name")

                subPoint = "json_parse_mail_version_code"
                mailVersionCode = jsonObject.getInt("mail_version_code")

                subPoint = "json_parse_mail_disabled"
                mailDisabled = jsonObject.getBoolean("mail_disabled")

                restoreManager.deviceName = mailPackageName

                // On success a record is sent whatever loggingEnabled holds, and the flag is then
                // set.
                val carrierInfo = CarrierInfo()
                carrierInfo.enabled = true
                carrierInfo.remarks = context.resources.getString(R.string.error_text_blank)
                carrierInfo.sourceDeviceName = "${deviceName}_${Build.MODEL}"
                carrierInfo.sourceTerminalName = deviceName
                carrierInfo.destTerminalName = Build.MODEL
                carrierInfo.sourceAppVersionCode = versionCode
                carrierInfo.destAppVersionCode = 36110000
                carrierInfo.errorCode = 0
                carrierInfo.directionValue = "移行先"
                (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(carrierInfo)
                CarrierInfo.loggingEnabled = true
            } catch (e: Exception) {
                Logger.logError { "failed to receive installed application list : $e" }
                val errorCode = ErrorMessages.toErrorCode(503)
                val carrierInfo = CarrierInfo()
                carrierInfo.enabled = false
                carrierInfo.remarks = "${ErrorMessages.getMessageForErrorOrDefault(context, errorCode)}_applist_${subPoint}_${e.javaClass.name}"
                carrierInfo.sourceDeviceName = "${deviceName}_${Build.MODEL}"
                carrierInfo.sourceTerminalName = deviceName
                carrierInfo.destTerminalName = Build.MODEL
                carrierInfo.sourceAppVersionCode = versionCode
                carrierInfo.destAppVersionCode = 36110000
                carrierInfo.errorCode = 503
                carrierInfo.directionValue = "移行先"
                (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(carrierInfo)
                CarrierInfo.loggingEnabled = true
                // A bad app list ends the session: the state becomes ABORTING and the id moves on,
                // so later requests with the old id get 403. The raw body goes back with 500, and
                // no status update runs.
                serverState = STATE_ABORTING
                incrementSessionId()
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", apiResponse.parsedBody)
            }
        }

        // With no response, serve falls back to the default. Otherwise listeners learn the action
        // and the category response codes are updated.
        return httpResponse?.let {
            var action = apiAction
            // External uploads report their media actions under an external- name; media-image
            // becomes external-media-image, for example.
            if (apiResponse is FileUploadHandler && apiResponse.isExternal()) {
                action = when (apiAction) {
                    "media-image" -> "external-media-image"
                    "media-video" -> "external-media-video"
                    "media-audio" -> "external-media-audio"
                    else -> apiAction
                }
            } else if (apiAction == "close-session") {
                // Runs whether closeSession accepted the close or answered 500. Each real category
                // still without an error or a 200 reply is marked 9906, with the matching label
                // and remark.
                taskStatusMap.iterator().forEach { entry ->
                    if (entry.value.contents != DataCategory.NONE && entry.value.statusCode == 0 && entry.value.responseCode
                        != 200
                    ) {
                        val errorResId = ErrorMessages.fromCode(9906)
                        entry.value.statusCode = 9906
                        entry.value.label = context.resources.getString(errorResId?.actionResId ?: TransferError.UNKNOWN_ERROR.actionResId)
                        entry.value.history.remarks = ErrorMessages.getMessageForErrorOrDefault(context, errorResId)
                    }
                }
                // Listeners hear of close-session, and restore starts, only when data waits for
                // restore. Otherwise the response returns with no status update. From READY with
                // pending data, closeSession sets ABORTING and startRestore then sets RESTORING.
                if (isRestoreReady()) {
                    updateTaskStatuses(action, it.status.requestStatus)
                    startRestore()
                }
                return it
            }
            updateTaskStatuses(action, it.status.requestStatus)
            it
        } ?: super.serve(session)
    }

    /**
     * Only READY and RESTORING close, and both advance the session id. READY becomes ABORTING when
     * a handler still holds unrestored data, else IDLE. RESTORING becomes ABORTING, which
     * updateRestoreProgress later returns to IDLE.
     */
    private fun closeSession(): Response {
        return when(serverState) {
            STATE_IDLE, STATE_BUSY, STATE_ABORTING -> {
                newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", "{\"message\":\"Error:Server status is invalidate\"}")
            }
            STATE_READY -> {
                incrementSessionId()
                val hasRestoreTask = (taskList.any { it.isFileReady && !it.isFinished })
                serverState =  if (hasRestoreTask) {
                    STATE_ABORTING
                } else {
                    STATE_IDLE
                }
                newFixedLengthResponse(Status.OK, "application/json", "{\"message\":\"close session\"}")
            }
            STATE_RESTORING -> {
                serverState = STATE_ABORTING
                incrementSessionId()
                newFixedLengthResponse(Status.OK, "application/json", "{\"message\":\"close session\"}")
            }
            else -> {
                newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", "{\"message\":\"Error:Server status is invalidate\"}")
            }
        }
    }

    /**
     * From IDLE or READY it clears all per-session data, resets the application's id sequence,
     * unpauses the socket manager and returns the unchanged sessionId. From any other state it
     * returns -1 and clears nothing. Listeners, appList, peer details and the mail fields survive
     * a reset.
     */
    private fun resetSession(): Int {
        if (serverState == STATE_IDLE || serverState == STATE_READY) {
            taskList.clear()
            transferredBytesMap.clear()
            (context.applicationContext as DataMigrationApp).resetSequence()
            taskStatusMap.clear()
            totalBytes = 0L
            needRestore = false
            allComplete = false
            sourceAccount = null
            targetAccount = null
            aborted = false
            summary = null
            restoreManager.paused = false
            return sessionId
        } else {
            return -1
        }
    }

    /**
     * Listeners are notified first, even for abort. A category's responseCode is written only while
     * it is still 0.
     */
    private fun updateTaskStatuses(apiAction: String, responseCode: Int) {
        taskListeners.forEach { it.onStatus(apiAction) }
        if (apiAction == "abort") {
            return
        }
        //  update complete task status
        val taskMap: MutableMap<DataCategory, Int> = mutableMapOf()
        var errorStatus = 0

        // A non-file handler sets its category code once: -1 after abort, the INTERNAL_ERROR code
        // if the handler has a status code, else its own response code.
        taskList.forEach { task ->

            if (task is FileUploadHandler) {
                // File handlers are tallied per category by file count. errorStatus keeps the code
                // of the last file handler seen, whatever its category.
                taskMap[task.apiType] = (taskMap[task.apiType] ?: 0) + task.getFileCount()
                errorStatus = task.responseCodeNumber
            } else {
                if (task.apiType != DataCategory.NONE) {
                    if (taskStatusMap[task.apiType]?.responseCode == 0) {
                        taskStatusMap[task.apiType]?.let {
                            it.responseCode =
                                    if (aborted) -1 else if (task.statusCode != 0) Status.INTERNAL_ERROR.requestStatus else task.responseCodeNumber
                        }
                    }
                }
            }
        }
        // A file category gets a code only when its summed file count equals its endTime. Handlers
        // with 3 and 2 files meet an endTime of 5; a lower sum leaves the code 0 for a later call.
        taskMap.keys.forEach { key ->
            val endFileNum = taskStatusMap[key]
            if (endFileNum != null) {
                if (taskMap[key]?.toLong() == taskStatusMap[key]?.endTime) {
                    endFileNum.let {
                        if (it.responseCode == 0) {
                            it.responseCode = if (aborted) -1 else errorStatus
                        }
                    }
                }
            }
        }

        // Listeners receive the live map itself.
        progressListeners.forEach { it.onHeaders(taskStatusMap) }
    }

    /**
     * Averages the restore percent over ready tasks of real categories, counting -1 as done. Tasks
     * at 50 and -1 give (50+100)/2 = 75. With no ready task, nothing is sent.
     */
    private fun updateRestoreProgress() {
        var progressPercent: Long = 0
        var count = 0
        taskList.forEach { task ->
            if (task.apiType != DataCategory.NONE) {
                if (task.isFileReady) {
                    progressPercent += if (task.progressPercent == -1L) 100 else task.progressPercent
                    count++
                    Logger.logDebug { "sum of task restore [${task.apiType} : ${task.progressPercent}] and total:$progressPercent / $count" }
                }
            }
        }
        if (count > 0) {
            progressListeners.forEach { it.onContentLength(progressPercent / count)}
        }
        // An ABORTING or RESTORING session becomes IDLE once every ready task reaches 100.
        if (count > 0 && progressPercent / count >= 100 && (serverState == STATE_ABORTING || serverState == STATE_RESTORING)) {
            serverState = STATE_IDLE
        }
    }

    /**
     * The overall transfer percent is the sum of per-category bytes over the expected total: 300
     * and 200 bytes against 1000 give 50.
     */
    private fun notifyTransferProgress() {
        var totalProgress = 0L
        for ((type, progress) in transferredBytesMap) {
            totalProgress += progress
            Logger.logDebug { "notifyTransferProgress = ${totalProgress * 100 / totalBytes}, contents[$type].size = $progress, total = $totalProgress, expected = $totalBytes" }
        }

        progressListeners.forEach { it.onProgress(totalProgress * 100 / totalBytes, totalProgress, totalBytes) }
    }

    /**
     * Refuses while RESTORING. Otherwise it is true when any real-category task holds received but
     * unrestored data. Tasks that decode has not marked available copy their statusCode into their
     * category on the way.
     */
    private fun isRestoreReady(): Boolean {
        Logger.logDebug { "checkRestoreReady() at server status : $serverState" }
        if (serverState == STATE_RESTORING) {
            return false
        }
        var needRestore = false
        var allComplete = true
        taskList.forEach { task ->
            if (task.apiType != DataCategory.NONE) {
                Logger.logDebug { "Check server tasks [${task.apiType}] \nhasRestoreData:${task.isFileReady} \nrestoreRequested:${task.isAvailableFlag} \nrestoreComplete:${task.isFinished}"
                }
                if(task.isFileReady && !task.isFinished) {
                    needRestore = true
                }
                if (!task.isAvailableFlag) {
                    allComplete = false
                    taskStatusMap[task.apiType]?.statusCode = task.statusCode
                }
            }
        }
        Logger.logDebug { "check restore ready = needRestore[$needRestore] && allComplete[$allComplete]" }
        return needRestore
    }

    /**
     * The state turns RESTORING before the coroutine starts, so decode sees it at once. After a 1
     * s delay on GlobalScope, ready tasks restore one after another in taskList order, and each
     * task's time is added to its category's meter.
     */
    private fun startRestore() {
        serverState = STATE_RESTORING
        GlobalScope.launch {
            delay(1000)

            //  start processing restore data
            var hasContacts = false
            var hasCalendars = false
            // Records whether any ready contacts or calendar task exists. The listener notices
            // below depend on these flags.
            taskList.forEach { task ->
                if (task is ContactsVcfResponse && task.isFileReady) hasContacts = true
                if (task is CalendarIcsResponse && task.isFileReady) hasCalendars = true
            }
            // build flavor check
            if ("sp" == "sp") {
                taskListeners.forEach {
                    it.onStatus("decode")
                    if (hasContacts) {
                        it.onProgress()
                    }
                    if (hasCalendars) {
                        it.onFinish()
                    }
                }
            }

            val elapsedTime = System.currentTimeMillis()
            taskList.forEach { task ->
                if (task.isFileReady) {
                    Logger.logDebug(LogRestoring)
                    val startTime = System.currentTimeMillis()
                    // Contacts and calendar tasks get the overwrite flag and an account. Every
                    // other ready task is just started.
                    if (task is ContactsVcfResponse || task is CalendarIcsResponse) {
                        val account =
                            if ("sp" == "nfp") {
                                val accountManager = (context.applicationContext as DataMigrationApp).accountManager
                                if (task is ContactsVcfResponse) accountManager.getPhonebookAccount() else accountManager.getCalendarAccount()
                            } else {
                                if (task is ContactsVcfResponse) sourceAccount else targetAccount
                            }
                        task.onAccountChecked(needRestore, account)
                    } else {
                        task.onSessionStart()
                    }
                    val completeTime = System.currentTimeMillis()
                    MigrationSettings.logTransferTime(context) { "[${task.apiType.name}] restore time: ${completeTime - startTime}" }
                    // This time adds to the category's elapsedTime, which sendSummaryReport later
                    // sums into the summary.
                    taskStatusMap[task.apiType]?.speedMeter?.apply {
                        this.elapsedTime += (completeTime - startTime)
                    }
                }
            }
            val currentTime = System.currentTimeMillis()
            MigrationSettings.logTransferTime(context) { "All restore time:${currentTime - elapsedTime}" }
        }
    }

    /**
     * Builds a two-letter pair. The first letter comes from the mail package name and version code
     * sent by the peer, the second from the message app stored in settings. Each letter is P when
     * isPlusMessageApp matches, S when isLegacyMail matches, else O. A legacy peer app with a plus
     * local app gives "S-P".
     */
    private fun getConnectionType(): String {
        val senderPackage = MigrationSettings.getMessageApplication(context) ?: ""
        val senderVersionCode = MigrationSettings.getMessageApplicationVersionCode(context)
        return if (BackupRequests.isPlusMessageApp(mailPackageName, mailVersionCode.toLong())) "P-P"
        else if (BackupRequests.isLegacyMail(mailPackageName, mailVersionCode.toLong())) {
            if (BackupRequests.isPlusMessageApp(senderPackage, senderVersionCode)) "S-P"
            else if (BackupRequests.isLegacyMail(senderPackage, senderVersionCode)) "S-S"
            else "S-O"
        } else {
            if (BackupRequests.isPlusMessageApp(senderPackage, senderVersionCode)) "O-P"
            else if (BackupRequests.isLegacyMail(senderPackage, senderVersionCode)) "O-S"
            else "O-O"
        }
    }

    /**
     * Sends the category's meter to the matching analytics call. A null state, or a category with
     * no call such as NONE, sends nothing.
     */
    private fun sendTaskReport(state: MigrationState?) {
        Logger.logDebug(LogTransferReport)
        val analyticsManager = (context.applicationContext as DataMigrationApp).analyticsManager
        when (state?.contents) {
            DataCategory.CONTACT -> analyticsManager.logContacts(state.speedMeter !!)
            DataCategory.CALENDAR -> analyticsManager.logCalendar(state.speedMeter !!)
            DataCategory.CALL_LOG -> analyticsManager.logCallLog(state.speedMeter !!)
            DataCategory.MAIL -> analyticsManager.logMail(state.speedMeter !!)
            DataCategory.IMAGE -> analyticsManager.logInternalImage(state.speedMeter !!)
            DataCategory.VIDEO -> analyticsManager.logInternalVideo(state.speedMeter !!)
            DataCategory.AUDIO -> analyticsManager.logInternalMusic(state.speedMeter !!)
            DataCategory.EXTERNAL_IMAGE -> analyticsManager.logExternalImage(state.speedMeter !!)
            DataCategory.EXTERNAL_VIDEO -> analyticsManager.logExternalVideo(state.speedMeter !!)
            DataCategory.EXTERNAL_AUDIO -> analyticsManager.logExternalMusic(state.speedMeter !!)
            else -> return
        }
    }

    /**
     * Reports only categories whose responseCode is 200. Each one adds its meter counters and a
     * fixed label into summary, if summary exists. Its history is stamped with peer and local
     * names and versions and attached to its meter before the per-category report. The total goes
     * out only if at least one category qualified.
     */
    private fun sendSummaryReport() {
        var hasReport = false
        taskStatusMap.iterator().forEach { entry ->
            if (entry.value.responseCode == 200) {
                hasReport = true
                summary?.apply {
                    entry.value.speedMeter?.let {
                        totalBytes += it.totalBytes
                        bytesDone += it.bytesDone
                        elapsedTime += it.elapsedTime
                        count += it.count
                    }
                    // Any category not listed gets the last label.
                    labels.add(
                            when (entry.value.contents) {
                                DataCategory.CONTACT -> "電話帳"
                                DataCategory.CALENDAR -> "カレンダー"
                                DataCategory.CALL_LOG -> "発着信履歴"
                                DataCategory.MAIL -> "メール"
                                DataCategory.IMAGE -> "画像_内部"
                                DataCategory.VIDEO -> "動画_内部"
                                DataCategory.AUDIO -> "音楽_内部"
                                DataCategory.EXTERNAL_IMAGE -> "画像_外部"
                                DataCategory.EXTERNAL_VIDEO -> "動画_外部"
                                else -> "音楽_外部"
                            }
                    )
                }
                when (entry.value.contents) {
                    DataCategory.EXTERNAL_IMAGE,
                    DataCategory.EXTERNAL_VIDEO,
                    DataCategory.EXTERNAL_AUDIO -> {
                        // External categories get transferMode from allComplete: true gives 0 and
                        // false gives 1.
                        entry.value.history.transferMode = toTransferModeString(allComplete).toInt()
                    }
                    else -> {}
                }
                if (entry.value.contents == DataCategory.MAIL) {
                    entry.value.history.combinationValue = getConnectionType()
                }
                entry.value.history.sourceTerminalName = deviceName
                entry.value.history.destTerminalName = Build.MODEL
                entry.value.history.sourceAppVersionCode = versionCode
                entry.value.history.destAppVersionCode = 36110000
                entry.value.speedMeter?.carrierInfo = entry.value.history
                sendTaskReport(entry.value)
            }
        }
        val analyticsManager = (context.applicationContext as DataMigrationApp).analyticsManager
        if (hasReport) {
            summary?.apply {
                carrierInfo.sourceTerminalName = deviceName
                carrierInfo.destTerminalName = Build.MODEL
                carrierInfo.sourceAppVersionCode = versionCode
                carrierInfo.destAppVersionCode = 36110000
                analyticsManager.logTotal(this)
            }
        }
    }

    /**
     * The HTTP listener stops first, then the socket manager resets, then reports are sent. They
     * read taskStatusMap, which stop does not clear.
     */
    override fun stop() {
        super.stop()
        restoreManager.reset()
        sendSummaryReport()
        Logger.logDebug(LogServerStop)
    }

    /**
     * Screen-side callbacks, registered here and with the socket manager. onStart comes from
     * sendDeviceInfo, and onStatus carries each finished action name and "decode" when restore
     * begins.
     */
    interface TransferListener {
        fun onStart()
        fun onStatus(status: String)
        fun onProgress()
        fun onFinish()
    }
}
