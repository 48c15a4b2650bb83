/*
 * Runs this device's end of a data migration as a bound Android service. It starts an embedded
 * NanoHTTPD server on port 48080 for messages from the peer, sends HTTP requests to the peer
 * through OkHttp, and moves content over the socket connections held by transferManager. Requests
 * are ApiRequest objects kept in tasks and looked up by api name, so the object made for an api is
 * reused until resetForSession clears the list. Replies fill shared fields such as deviceType,
 * appVersionCode, storage figures and mail app data, which later requests and transfers read. The
 * handshake in infoCheck leads, on an accepted reply, either straight to openConnections or
 * through requestExchangeApps to it. Content then moves per api through executeTask, called by
 * processTypes for a list its caller gives, or after a server-available message for each category
 * whose taskResults entry has isPaused set.
 */
package jp.norvemex.mb.datamigration.presentation.client

import app.carrier.CarrierInfo
import android.os.Build
import format.FileSizeFormatter
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.backup.request.ErrorMessages
import app.backup.request.FileBatch
import app.backup.request.TransferError
import app.media.ApiRequest
import app.media.ContentItemHolder
import app.transfer.ConnectionManager
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.provider.MediaStore
import di.DaggerServiceComponent
import di.ServiceModule
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import okhttp3.OkHttpClient
import app.progress.ProgressListener
import app.media.ApiFactory
import app.media.RequestMsgAppManager
import app.media.MediaRequest
import app.media.SpeedTestTask
import app.media.ResultNoticeRequest
import app.media.SelectedContentsRequest
import speedtest.SpeedTest
import app.transfer.MediaPathFinder
import app.transfer.P2pConnectionManager
import util.TimingLog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
class ClientService : Service() {

    companion object {
        private val TAG: String = ClientService::class.java.simpleName
    }

    /**
     * Injected in onCreate before the server starts. Every request sent by execRequestTask goes
     * out through it, so reading it before onCreate throws Kotlin's lateinit error.
     */
    @Inject
    lateinit var client: OkHttpClient

    /**
     * Stays null until startServer assigns it. It is assigned even when start() fails, so
     * isServerAlive then reports the instance's own isAlive rather than the false of the null
     * case.
     */
    private var server: HttpServer? = null

    /**
     * Set by cancel() and cleared only by resetForSession when a new session id arrives.
     * executeTask checks it before each batch or task and answers with a local 9902 error response
     * instead of transferring. notifyOnTaskResult writes -1 as the response code while it is set.
     */
    private var cancelled: Boolean = false

    /**
     * Incremented once per resumed api in startContentsTransfer and passed to
     * ClientListener.onProgress. Nothing shown resets it, and the same callback also carries 601
     * and 401 from the info and exchange-apps handlers.
     */
    private var completedCount: Int = 0

    private var mailDisabled: Boolean = false

    /**
     * appVersionName, appVersionCode and minVersion come from the info reply. appVersionCode is
     * also sent as the protocol version on every request and is compared with the device limit in
     * infoCheck, while minVersion is compared with 36110000 there.
     */
    private var appVersionName: String = ""

    private var appVersionCode: Int = 0

    private var minVersion: Int = 0

    /**
     * The four storage fields are overwritten by the storage reply and zeroed by resetForSession.
     * When mountSdStorage is false, execRequestTask sets externalToInternal on media requests.
     */
    private var availableStorage = 0L
    private var externalStorageRemovable = false
    private var mountSdStorage = false
    private var availableSdStorage = 0L
    /**
     * Passed to ApiFactory when a task is built, so an existing task keeps the id it was built
     * with. start-session changes it through resetForSession, which also clears tasks so later
     * lookups build new ones. An OK close-session sets it to 0.
     */
    private var sessionId: Int = 0
    /**
     * Forwarded to SelectedContentsRequest.buildSummary; only setReuseResults changes it.
     */
    private var reuseResults: Boolean = false

    /**
     * Defaults to Android until the info reply replaces it. isPlatformSupported, infoCheck's
     * choice between opening connections and exchanging apps, media batching and every request's
     * setPlatform all read it.
     */
    private var deviceType: String = "Android"

    private var deviceName: String = ""

    private var osVersion: String = ""

    private var mailVersionName: String = ""

    private var mailVersionCode: Int = 0

    private var mailPackageName: String = ""

    /**
     * Each exchange-apps reply appends its apps entries. Nothing shown clears the list, so a
     * repeated exchange adds the same names again.
     */
    private var appList = mutableListOf<String>()

    private var accessExternal: Int = 0

    /**
     * A task's position in this list is the index that findOrCreateTask returns. The copy-on-write
     * list lets updateProgress, cancel and the notify methods iterate while batch coroutines add
     * tasks. Each loop sees the list as it was when that loop began.
     */
    private val tasks = CopyOnWriteArrayList<ApiRequest>()
    /**
     * Holds one MigrationState per category, put by addTaskResults. An entry with isPaused set
     * marks a category to transfer, resume or report, and its startTime is what computeTotalSize
     * adds up. resetForSession and clearTaskResults empty it.
     */
    private val taskResults = mutableMapOf<DataCategory, MigrationState>()
    /**
     * The denominator of the percentage in updateProgress. It is 0 until computeTotalSize runs,
     * which execRequestTask does right after building a selected-contents summary.
     */
    private var totalSize: Long = 0
    /**
     * When true, external media is split across all ports and batch requests get
     * externalToInternal set. When false, external media goes as a single batch.
     */
    private var singleFile: Boolean = false
    /**
     * Holds a fixed set of ten keys. updateEstimateTime only replaces values under these keys, and
     * the whole map is handed to buildSummary for the selected-contents request.
     */
    private val estimateTimes: MutableMap<String, Long> = mutableMapOf(
        "estimateTimeContacts" to 0L,
        "estimateTimeCalendar" to 0L,
        "estimateTimeCallLog" to 0L,
        "estimateTimeMail" to 0L,
        "estimateTimeInternalImage" to 0L,
        "estimateTimeInternalVideo" to 0L,
        "estimateTimeInternalMusic" to 0L,
        "estimateTimeExternalImage" to 0L,
        "estimateTimeExternalVideo" to 0L,
        "estimateTimeExternalMusic" to 0L
    )

    /**
     * Told of overall progress by updateProgress and handed the whole taskResults map by both
     * notify methods.
     */
    private val progressListeners = mutableListOf<ProgressListener>()
    // a listener may leave while it is told, as MigrationListener does once connected
    private val clientListeners = CopyOnWriteArrayList<ClientListener>()

    /**
     * Built on first use from the application, which must be a DataMigrationApp or the cast
     * throws. It owns the socket connections, their ports and the canceled flag that cancel, pause
     * and resetForSession set.
     */
    val transferManager: ConnectionManager by lazy {
        (application as DataMigrationApp).getClientSocketManager()
    }

    /**
     * Supplies the peer's address, token, connection state and ports. Requests built by
     * findOrCreateTask capture the address and token current at the moment they are built.
     */
    private val repository: P2pConnectionManager by lazy {
        (application as DataMigrationApp).getP2pManager()
    }

    private val binder = LocalBinder()

    /**
     * Lets a caller bound in the same process reach this service instance directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ClientService = this@ClientService
    }

    /**
     * onProgress receives both the count of finished resumed apis and the codes 601 and 401 from
     * the handshake. onDone follows opened connections or a finished notice fetch.
     */
    interface ClientListener {
        fun onProgress(progress: Int)
        fun onDone()
    }

    /**
     * Injection comes first, so client is set before the server can take a message that leads to a
     * request.
     */
    override fun onCreate() {
        super.onCreate()
        DaggerServiceComponent.builder().serviceModule(ServiceModule()).build().inject(this)
        startServer()
    }

    /**
     * stopServer drops all client listeners before stopping, so none of them is called afterwards,
     * then it closes every transfer connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopServer()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * A SocketException from start() is not rethrown but reported to analytics as error 407. Other
     * IOExceptions are not caught and leave onCreate. deviceName is usually still empty this
     * early, so with a model X1, sourceDeviceName becomes _X1.
     */
    private fun startServer() {
        Logger.logDebugWithTag(TAG) { "startServer()" }
        val httpServer = HttpServer(this, 48080)
        server = httpServer
        try {
            httpServer.start()
        } catch (e: SocketException) {
            Logger.logDebugWithTag(TAG) { "startServer() failed" }
            val errorCode = ErrorMessages.fromCode(407)
            val carrierInfo = CarrierInfo()
            carrierInfo.enabled = false
            carrierInfo.remarks = ErrorMessages.getMessageForErrorOrDefault(this, errorCode)
            val myName = Build.MODEL
            carrierInfo.sourceDeviceName = deviceName + "_" + myName
            carrierInfo.sourceTerminalName = myName
            carrierInfo.destTerminalName = ""
            carrierInfo.sourceAppVersionCode = 36110000
            carrierInfo.destAppVersionCode = 0
            carrierInfo.errorCode = 407
            carrierInfo.directionValue = "\u79fb\u884c\u5143"
            (applicationContext as DataMigrationApp)
                .analyticsManager.logMigrateStatus(carrierInfo)
        }
    }

    fun getCancelled(): Boolean {
        return cancelled
    }

    /**
     * Always builds and appends a new ApiRequest, so each media batch in executeTask gets its own
     * request object and index.
     */
    fun obtainTask(api: String): Pair<Int, ApiRequest>? {
        return findTask(api, true)
    }

    /**
     * Returns the first task whose api matches and builds one only when none exists. With
     * createNew true it always builds.
     */
    fun findTask(api: String, createNew: Boolean = false): Pair<Int, ApiRequest>? {
        return findOrCreateTask(
            api, "", createNew
        )
    }

    /**
     * 指定されたAPIに対応するタスクを取得（なければ新規作成）する。
     *
     * @param api             API名
     * @param firstQueryValue 最初のクエリ値（空文字可）
     * @param createNew       trueの場合は既存タスクを使わず新規作成する
     * @return タスクのインデックスとタスクの組、またはnull
     */
    fun findOrCreateTask(
        api: String, firstQueryValue: String, createNew: Boolean = false
    ): Pair<Int, ApiRequest>? {
        val start = System.currentTimeMillis()

        // Searches in list order and returns the first match. With a non-empty firstQueryValue
        // both api and label must match, so decode requests with different ids get separate tasks.
        // With an empty value any task of that api matches, whatever its label.
        if (!createNew) {
            for (task in tasks) {
                if (firstQueryValue.isNotEmpty()) {
                    if (task.getApi() == api && firstQueryValue == task.getLabel()) {
                        // indexOf scans the list again and returns the first equal element, which
                        // is this task's position at that moment.
                        val found = Pair(tasks.indexOf(task), task)
                        val end = System.currentTimeMillis()
                        TimingLog.record(this) { "findOrCreateTask(), found api:$api, ${end - start}ms" }
                        return found
                    }
                } else if (task.getApi() == api) {
                    val found = Pair(tasks.indexOf(task), task)
                    val end = System.currentTimeMillis()
                    TimingLog.record(this) { "findOrCreateTask(), found api:$api, ${end - start}ms" }
                    return found
                }
            }
        }

        // Reached when createNew is set or nothing matched. The factory gets the current
        // serverAddress, token and sessionId. A null result adds nothing and the method returns
        // null, which leaves execRequestTask with no response and an empty body.
        val apiRequest: ApiRequest? =
            if (firstQueryValue.isNotEmpty()) {
                ApiFactory.Companion.createWithQuery(this,
                    repository.serverAddress, api, repository.token, sessionId, firstQueryValue)
            } else {
                ApiFactory.Companion.create(this,
                    repository.serverAddress, api, repository.token, sessionId)
            }

        val taskResult = if (apiRequest != null) {
            Pair(addTask(apiRequest), apiRequest)
        } else {
            null
        }
        val end = System.currentTimeMillis()
        TimingLog.record(this) { "findOrCreateTask(), created api:$api, ${end - start}ms" }
        return taskResult
    }

    /**
     * タスクリストに新しいタスクを追加し、そのインデックスを返す。
     *
     * @param newTask 追加するApiRequest
     * @return 追加されたタスクのインデックス
     */
    private fun addTask(newTask: ApiRequest): Int {
        // The index is the size before adding, so the new task lands at the end: with tasks at 0
        // to 2, the new one gets index 3.
        val taskIndex = tasks.size
        tasks.add(taskIndex, newTask)
        return taskIndex
    }

    fun getMountSdStorage(): Boolean {
        return mountSdStorage
    }

    fun getAvailableStorage(): Long {
        return availableStorage
    }

    fun getAvailableSdStorage(): Long {
        return availableSdStorage
    }

    fun getAccessExternal(): Int {
        return accessExternal
    }

    /**
     * Listeners go first so none is called during shutdown, then the server stops taking messages,
     * then all transfer connections close.
     */
    private fun stopServer() {
        Logger.logDebug { "stopServer()" }
        clientListeners.clear()
        server?.stop()
        transferManager.closeAll()
    }

    /**
     * Runs only when the id changes, so a repeated start-session with the same id keeps tasks,
     * results and the cancelled state. It clears both cancel flags, storage data, results,
     * totalSize, singleFile and tasks, but keeps peer info, mail data, appList and completedCount.
     */
    private fun resetForSession(newSessionId: Int) {
        if (sessionId != newSessionId) {
            sessionId = newSessionId
            availableStorage = 0
            externalStorageRemovable = false
            mountSdStorage = false
            availableSdStorage = 0
            taskResults.clear()
            totalSize = 0
            singleFile = false
            cancelled = false
            transferManager.canceled = false
            tasks.clear()
        }
    }

    /**
     * MigrationSettings is initialized before the transfer coroutine starts. The launch returns at
     * once, so the caller does not wait for the transfer.
     */
    private fun startTransfer() {
        MigrationSettings.initialize(this)
        GlobalScope.launch {
            async {
                startContentsTransfer()
            }.await()
        }
    }

    /**
     * Called from the server thread on a server-available message. The launch lets serve answer at
     * once while the transfer starts in the background.
     */
    fun onServerAvailable() {
        GlobalScope.launch {
            async {
                startTransfer()
            }.await()
        }
    }

    /**
     * 選択されたコンテンツの転送を開始する。
     */
    private fun startContentsTransfer() {
        // Collects the apis of categories whose entry has isPaused set, in the fixed order below;
        // categories without an entry are skipped. For example, with CONTACT and IMAGE marked, the
        // list is vcard then media-image.
        val apis = mutableListOf<String>()
        if (taskResults[DataCategory.CONTACT]?.isPaused == true) {
            apis.add("vcard")
        }
        if (taskResults[DataCategory.MAIL]?.isPaused == true) {
            apis.add("mail")
        }
        if (taskResults[DataCategory.CALL_LOG]?.isPaused == true) {
            apis.add("call-log")
        }
        if (taskResults[DataCategory.CALENDAR]?.isPaused == true) {
            apis.add("icalendar")
        }
        if (taskResults[DataCategory.IMAGE]?.isPaused == true) {
            apis.add("media-image")
        }
        if (taskResults[DataCategory.VIDEO]?.isPaused == true) {
            apis.add("media-video")
        }
        if (taskResults[DataCategory.AUDIO]?.isPaused == true) {
            apis.add("media-audio")
        }
        if (taskResults[DataCategory.EXTERNAL_IMAGE]?.isPaused == true) {
            apis.add("external-media-image")
        }
        if (taskResults[DataCategory.EXTERNAL_VIDEO]?.isPaused == true) {
            apis.add("external-media-video")
        }
        if (taskResults[DataCategory.EXTERNAL_AUDIO]?.isPaused == true) {
            apis.add("external-media-audio")
        }
        // The apis run one after another in a single coroutine, and each executeTask result is
        // ignored. After each api the running completedCount goes to client listeners, then
        // notifyOnTaskResult sends the final states. With nothing marked, no coroutine starts and
        // no listener hears anything.
        if (apis.size > 0) {
            GlobalScope.launch {
                for (api in apis) {
                    executeTask(api) { }
                    completedCount++
                    for (listener in clientListeners) {
                        listener.onProgress(completedCount)
                    }
                }
                notifyOnTaskResult()
            }
        }
    }

    /**
     * Chooses between the socket path and the plain HTTP path in processTypes, and decides whether
     * openConnections does anything. Only Android and iOS peers qualify, and only while
     * TimingLog.isRestricted is false.
     */
    fun isPlatformSupported(): Boolean {
        return ((deviceType == "Android" ||
                deviceType == "iOS") && !TimingLog.isRestricted(this))
    }

    fun isServerAlive(): Boolean {
        return server?.isAlive ?: false
    }

    /**
     * Keys each result by its contents, so a later result for the same category replaces the
     * earlier one.
     */
    fun addTaskResults(results: List<MigrationState>) {
        for (result in results) {
            taskResults.put(result.contents, result)
        }
    }

    /**
     * 選択されたコンテンツの合計サイズを計算する。
     */
    fun computeTotalSize(): Long {
        // Resets totalSize and adds the startTime of each entry marked isPaused. For example,
        // IMAGE marked with 300 and VIDEO unmarked with 500 give 300.
        totalSize = 0
        for ((_, value) in taskResults.entries) {
            if (value.isPaused) {
                totalSize += value.startTime
            }
        }
        return totalSize
    }

    /**
     * The onDone calls run whenever execRequestTask reaches its init step, whatever the response
     * code. If the request throws, init is skipped and no listener is told.
     */
    fun startNoticeFetch() {
        GlobalScope.launch {
            request("notice-contents") {
                for (listener in clientListeners) {
                    listener.onDone()
                }
            }
        }
    }

    /**
     * Reuses the speed-test task if one exists, and the cast needs the factory to have built a
     * SpeedTestTask. The pattern and start time are set on the caller's thread, and the test then
     * runs on the IO dispatcher.
     */
    fun startSpeedTest(size: Int, callback: SpeedTest.Callback) {
        val speedTest = findTask("speed-test")?.second as SpeedTestTask
        speedTest.setPattern(size)
        val startTime = System.currentTimeMillis()
        Logger.logDebug { "startSpeedTest(), size:$size, start:$startTime" }
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                with(SpeedTestCoroutine(this@ClientService, speedTest, startTime, size, callback)) { runSuspended() }
            }
        }
    }

    /**
     * Ignores the figures its listener was given and sums progress over every task whose
     * connectionType is not NONE, so parallel batches add up. The percentage uses Long division:
     * 250 of 1000 bytes gives 25, and 999 of 1000 gives 99.
     */
    private fun updateProgress() {
        var totalBytesDownloaded = 0L
        for (task in tasks) {
            if (task.connectionType != DataCategory.NONE) {
                totalBytesDownloaded += task.progress
            }
        }
        for (listener in progressListeners) {
            val total = totalSize
            listener.onProgress(
                100 * totalBytesDownloaded / total,
                totalBytesDownloaded,
                total
            )
        }
    }

    /**
     * Called when a request reports its content length; it does nothing.
     */
    private fun onIdle() {}

    /**
     * Each batch or task gets its own listener. Only onProgress acts, and it recomputes the
     * overall figure for all tasks.
     */
    private fun createProgressListener(): ProgressListener {
        return object : ProgressListener {
            override fun onHeaders(headers: Map<DataCategory, MigrationState>) {}

            override fun onProgress(percent: Long, transferred: Long, total: Long) {
                updateProgress()
            }

            override fun onContentLength(time: Long) {}

            override fun onStatus(status: Int) {}
        }
    }

    /**
     * 指定されたAPIのタスクを実行し、レスポンスと結果コードを返す。
     */
    private fun executeTask(api: String, onResult: (ContentItemHolder) -> Unit): Pair<ContentItemHolder, Int> {
        // Returns the holder and code of the transfer. 9902 comes from the cancelled or
        // unconnected paths, and 9901 from an exception or from a non-media api whose task could
        // not be built. onResult always runs on the media path, but on the non-media path only
        // after a real run or a prepare error.
        Logger.logDebugWithTag(TAG) { "executeTask(), api:$api" }
        val start = System.currentTimeMillis()
        TimingLog.record(this) { "executeTask() start, api:$api, time:$start" }

        try {
            when (api) {
                "media-audio", "media-image", "media-video",
                "external-media-audio", "external-media-image", "external-media-video" -> {
                    // Each media api picks a MediaStore collection and an external flag. All three
                    // collections use EXTERNAL_CONTENT_URI, so only the flag sets the external
                    // apis apart; the else branch covers external-media-audio.
                    val uri: Uri
                    val external: Boolean
                    when (api) {
                        "media-audio" -> {
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            external = false
                        }
                        "media-image" -> {
                            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            external = false
                        }
                        "media-video" -> {
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            external = false
                        }
                        "external-media-image" -> {
                            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            external = true
                        }
                        "external-media-video" -> {
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            external = true
                        }
                        else -> {
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            external = true
                        }
                    }

                    // 外部メディアは単一ファイル指定でなければ分割しない
                    val splitCount =
                        if (api == "external-media-audio" || api == "external-media-image" ||
                            api == "external-media-video") {
                            // With four ports, media-image asks for four batches, while
                            // external-media-image asks for one when singleFile is false and four
                            // when it is true.
                            if (!singleFile) 1 else transferManager.ports.size
                        } else {
                            transferManager.ports.size
                        }
                    Logger.logDebugWithTag(TAG) { "executeTask(), split count:$splitCount" }

                    // Batch i is later sent over transferManager.connections[i], so there must be
                    // a connection for every batch index the grouping returns.
                    val batches = MediaPathFinder.groupFilesIntoBuckets(
                        this, uri, external, splitCount, deviceType, appVersionCode)
                    // finished holds one flag per batch, set by whichever branch handles that
                    // batch. results gathers outcomes in completion order, not batch order.
                    val finished = CopyOnWriteArrayList<Boolean>()
                    val results = CopyOnWriteArrayList<Pair<ContentItemHolder, Int>>()
                    var totalBytes = 0L
                    for (i in batches.indices) {
                        Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] of ${batches.size}" }
                        // totalBytes sums the sizes of every batch and feeds the throughput figure
                        // below.
                        totalBytes += batches[i].sizes.sum()
                        finished.add(false)
                    }

                    for (i in batches.indices) {
                        // A fresh request per batch carries that batch, the peer platform and the
                        // peer version. Here externalToInternal follows singleFile alone, whereas
                        // execRequestTask also looks at mountSdStorage.
                        val request = obtainTask(api)?.second
                        if (request is MediaRequest) {
                            request.setPlatform(deviceType)
                            request.setProtocolVersion(appVersionCode)
                            val listener = createProgressListener()
                            request.batch = batches[i]
                            request.externalToInternal = singleFile
                            // When cancelled, the batch is answered locally with a 9902 error
                            // carrying OK status, and nothing is sent.
                            if (cancelled) {
                                val status = NanoHTTPD.Response.Status.OK.requestStatus
                                val error = request.createErrorResponse(9902, status, "Cancelled by user operation.")
                                val response = ContentItemHolder(error)
                                results.add(Pair(response, 9902))
                                finished[i] = true
                                Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] cancelled" }
                            } else if (repository.connected) {
                                // Each connected batch runs in its own coroutine, so the batches
                                // transfer in parallel. Its code is the request's errorCode after
                                // runTask.
                                GlobalScope.launch {
                                    transferManager.connections[i].prepare(request)
                                    val result = transferManager.connections[i].runTask(listener)
                                    val response = ContentItemHolder(result)
                                    results.add(Pair(response, request.errorCode))
                                    finished[i] = true
                                    Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] finished" }
                                }
                            } else {
                                val status = NanoHTTPD.Response.Status.NOT_ACCEPTABLE.requestStatus
                                val error = request.createErrorResponse(9902, status, "No connections.")
                                val response = ContentItemHolder(error)
                                results.add(Pair(response, 9902))
                                finished[i] = true
                                Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] no connections" }
                            }
                        }
                    }

                    // 全バッチの完了を待つ
                    while (!allTrue(finished)) {
                    }

                    // After the loop, result and resultCode hold the last entry added to results,
                    // which is the batch that finished last. With no entries they stay an empty
                    // holder and 0.
                    var result = ContentItemHolder(null)
                    var resultCode = 0
                    for (item in results) {
                        if (item.first.text.isNotEmpty()) {
                            val response = item.first.source
                            if (response == null ||
                                response.code() != NanoHTTPD.Response.Status.OK.requestStatus) {
                                result = item.first
                                resultCode = item.second
                            } else {
                                result = item.first
                                resultCode = item.second
                            }
                        } else {
                            result = item.first
                            resultCode = item.second
                        }
                    }

                    val end = System.currentTimeMillis()
                    TimingLog.record(this) { "executeTask() end, api:$api, time:$end" }
                    val elapsed = end - start
                    TimingLog.record(this) { "executeTask(), api:$api, elapsed:${elapsed}ms" }
                    // Bytes per second: 5,000,000 bytes over 2,000 ms gives 2,500,000.0. This is
                    // Double division, so an elapsed time of 0 gives Infinity, or NaN with no
                    // bytes, instead of throwing.
                    val throughput = 1000.0 * (totalBytes.toDouble() / elapsed.toDouble())
                    TimingLog.recordResult(this) {
                        "executeTask(), api:$api, bytes:$totalBytes, elapsed:${elapsed}ms, speed:$throughput"
                    }
                    onResult(result)
                    return Pair(result, resultCode)
                }

                else -> {
                    // Other apis reuse the task already built for that api and run on connection 0
                    // only.
                    val task = findTask(api)?.second

                    if (task != null) {
                        task.setPlatform(deviceType)
                        task.setProtocolVersion(appVersionCode)

                        // The mail app request carries the peer's package name learned from
                        // exchange-apps.
                        if (task is RequestMsgAppManager) {
                            task.packageName = mailPackageName
                        }
                        val listener = createProgressListener()
                        var response = ContentItemHolder(null)

                        // The early returns for cancel and for a lost connection skip onResult and
                        // the timing records.
                        if (cancelled) {
                            val error = task.createErrorResponse(
                                9902, NanoHTTPD.Response.Status.OK.requestStatus, "Cancelled by user operation.")
                            response = ContentItemHolder(error)
                            Logger.logDebugWithTag(TAG) { "executeTask(), api:$api cancelled" }
                            return Pair(response, 9902)
                        }

                        if (!repository.connected) {
                            val error = task.createErrorResponse(
                                9902, NanoHTTPD.Response.Status.NOT_ACCEPTABLE.requestStatus, "No connections.")
                            ContentItemHolder(error)
                            response = ContentItemHolder(error)
                            Logger.logDebugWithTag(TAG) { "executeTask(), api:$api no connections" }
                            return Pair(response, 9902)
                        }

                        // A nonzero prepare result stops only a RequestMsgAppManager task, which
                        // is answered with that value as its error code and INTERNAL_ERROR status.
                        // For other tasks the value is not checked and runTask follows.
                        val prepareResult = transferManager.connections[0].prepare(task)
                        if (task is RequestMsgAppManager && prepareResult != 0) {
                            val error = task.createErrorResponse(
                                prepareResult, NanoHTTPD.Response.Status.INTERNAL_ERROR.requestStatus,
                                "Failed to create backup file.")
                            response = ContentItemHolder(error)
                        } else {
                            // runBlocking holds the calling thread until runTask finishes;
                            // processType calls this on the IO dispatcher.
                            runBlocking {
                                val result = transferManager.connections[0].runTask(listener)
                                response = ContentItemHolder(result)
                            }
                        }
                        Logger.logDebugWithTag(TAG) { "executeTask(), api:$api finished" }

                        val end = System.currentTimeMillis()
                        TimingLog.record(this) { "executeTask() end, api:$api, time:$end" }
                        val elapsed = end - start
                        TimingLog.record(this) { "executeTask(), api:$api, elapsed:${end - start}ms" }
                        // Throughput uses connection 0's bytesSent: 1,000,000 bytes in 500 ms
                        // gives 2,000,000.0.
                        val transferred = transferManager.connections[0].bytesSent
                        val throughput = 1000.0 * (transferred.toDouble() / elapsed.toDouble())
                        TimingLog.recordResult(this) {
                            "executeTask(), api:$api, elapsed:${elapsed}ms, speed:$throughput"
                        }
                        onResult(response)
                        // The code returned is the task's errorCode, not prepareResult.
                        return Pair(response, task.errorCode)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a missing connection index, ends up here and falls through to
            // 9901 without calling onResult.
            Logger.logErrorWithThrowable(TAG, e) { "executeTask() failed" }
        }

        val end = System.currentTimeMillis()
        TimingLog.record(this) { "executeTask() failed, api:$api, time:$end" }
        TimingLog.record(this) { "executeTask(), api:$api, elapsed:${end - start}ms" }
        return Pair(ContentItemHolder(null), 9901)
    }

    /**
     * HTTPサーバー実装クラス（NanoHTTPDを拡張）
     *
     * message_type遷移分岐核心ロジック
     */
    inner class HttpServer(
        private val service: Context,
        port: Int
    ) : NanoHTTPD(port) {

        /**
         * Splits the URI on slashes: /v1/abort gives an empty string, v1 and abort, so the version
         * is the first segment and the message type the second. A version other than v1 is only
         * logged, and the message is still handled. Every message first passes its sender's IP to
         * setServerAddressIfEmpty.
         */
        override fun serve(session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
            if (session != null) {
                val uri = session.uri
                val parts = uri.split("/")

                var ver = ""
                var messageType = ""

                if (parts.size > 1) {
                    ver = parts[1]
                }
                if (parts.size > 2) {
                    messageType = parts[2]
                }

                if (ver.isNotEmpty() && ver != "v1") {
                    Logger.logDebug { "serve(), unsupported version:$ver" }
                }

                repository.setServerAddressIfEmpty(session.remoteIpAddress)

                Logger.logDebug { "serve(), message type:$messageType" }

                when (messageType) {
                    "server-available" -> {
                        onServerAvailable()
                        return NanoHTTPD.newFixedLengthResponse("server-available received")
                    }

                    "abort" -> {
                        // cancel runs for every peer. For iOS the major version is parsed from
                        // osVersion: 10.3.1 gives 10, which is below 11, so the P2P group is
                        // removed, while 12.0 leaves it. A non-numeric value throws, and the error
                        // is caught and logged.
                        cancel()
                        // iOS 11 未満の場合は接続を切断する
                        if (getDeviceType() == "iOS") {
                            try {
                                if (getOsVersion().split(".")[0].toInt() < 11) {
                                    (application as DataMigrationApp)
                                        .getP2pManager().removeGroupOrStop()
                                }
                            } catch (e: Exception) {
                                Logger.logDebug { "serve(), abort failed: $e" }
                            }
                        }
                        return NanoHTTPD.newFixedLengthResponse("cancel received")
                    }

                    "migration-result" -> {
                        // migration-result and unknown types both go to NanoHTTPD's default serve.
                        return super.serve(session)
                    }
                }

                Logger.logDebug { "serve(), unknown message type:$messageType" }
            }

            // Also reached when the session is null.
            return super.serve(session)
        }

    }

    /**
     * Same as execRequestTask with an empty query value. The plain function type is accepted where
     * a function with a receiver is expected.
     */
    fun request(api: String, init: (ContentItemHolder) -> Unit): ContentItemHolder {
        return execRequestTask(api, "", init)
    }

    /**
     * Finds or builds the task, configures it, sends it through client and reads the whole body.
     * It then stores fields parsed from known replies, wraps response and body in a holder and
     * runs init on it, so init sees the fields already updated. Any exception yields a holder with
     * no response and skips init, so callbacks that retry or notify do not run.
     */
    fun execRequestTask(
        api: String, firstQueryValue: String = "", init:
            ContentItemHolder.() -> Unit): ContentItemHolder {
        Logger.logDebug { "execute(), api:$api" }
        TimingLog.record(this) { "execute() start" }
        try {
            val start = System.currentTimeMillis()
            // Reuses the existing task for this api, or for this api and label when
            // firstQueryValue is set.
            val found = findOrCreateTask(
                api, firstQueryValue
            )
            val idx: Int? = found?.first
            val apiRequest = found?.second

            if (apiRequest != null) {
                if (idx == null) {
                    addTask(apiRequest)
                }
                apiRequest.setPlatform(deviceType)
                apiRequest.setProtocolVersion(appVersionCode)
                // A listener is attached on every call. Its onProgress recomputes overall progress
                // from all tasks, and onContentLength calls the empty onIdle.
                apiRequest.setProgressListener(object : ProgressListener {
                    override fun onHeaders(headers: Map<DataCategory, MigrationState>) {}

                    override fun onProgress(percent: Long, transferred: Long, total: Long) {
                        updateProgress()
                    }

                    override fun onContentLength(time: Long) {
                        onIdle()
                    }

                    override fun onStatus(status: Int) {}
                })
                when (apiRequest) {
                    is SelectedContentsRequest -> {
                        // The summary is built from taskResults, reuseResults, singleFile and
                        // estimateTimes. totalSize is refreshed right after, so progress
                        // percentages use the selected sizes.
                        apiRequest.buildSummary(taskResults, reuseResults, singleFile, estimateTimes)
                        totalSize = computeTotalSize()
                    }
                    is ResultNoticeRequest -> {
                        // Builds the notice from tasks in list order, so a later task of the same
                        // category, such as a second media batch, overwrites the earlier entry.
                        // Only categories marked isPaused are reported, and isRunning is set for
                        // media requests with fromExternal.
                        val results = LinkedHashMap<DataCategory, MigrationState>()
                        for (task in tasks) {
                            if (task.connectionType != DataCategory.NONE) {
                                val selected = taskResults[task.connectionType]
                                if (selected != null && selected.isPaused) {
                                    val result = MigrationState(task.connectionType)
                                    result.isPaused = true
                                    result.isRunning = task is MediaRequest && task.fromExternal
                                    result.responseCode = task.responseCode
                                    result.statusCode = task.errorCode
                                    result.label = task.errorMessage
                                    result.history.remarks = task.errorDetail
                                    results[task.connectionType] = result
                                }
                            }
                        }
                        apiRequest.buildResultNotice(results)
                    }
                    is MediaRequest -> {
                        // For example, singleFile false with no SD card mounted gives true, while
                        // an SD card mounted with singleFile false gives false.
                        apiRequest.externalToInternal = singleFile || !mountSdStorage
                    }
                    is RequestMsgAppManager -> {
                        apiRequest.packageName = mailPackageName
                    }
                }
            }

            // With no task, response is null and the body is empty, so the JSON parsers below fail
            // into their catch blocks.
            val response = apiRequest?.execute(api, client)
            response?.header("Content-Type")
            val body = readStream(response?.body()?.byteStream())
            val elapsed = System.currentTimeMillis() - start
            TimingLog.record(this) { "execute(), api:$api, request:$apiRequest, elapsed:${elapsed}ms" }
            TimingLog.recordResult(this) { "execute(), api:$api, request:$apiRequest, elapsed:${elapsed}ms" }

            when (api) {
                "storage" -> try {
                    // Fields are assigned one by one, so if a later key is missing, the ones
                    // before it keep their new values.
                    val json = JSONObject(body)
                    availableStorage = json.getLong("available_storage")
                    externalStorageRemovable = json.getBoolean("external_storage_removable")
                    mountSdStorage = json.getBoolean("mount_sd_storage")
                    availableSdStorage = json.getLong("available_sd_storage")
                } catch (e: Exception) {
                    Logger.logError { "execute(), storage parse failed: $e" }
                }

                "start-session" -> try {
                    // Resets session state only when the id differs from the current one.
                    resetForSession(JSONObject(body).getInt("sessionId"))
                } catch (e: Exception) {
                    Logger.logError { "execute(), start-session parse failed: $e" }
                }

                "access_external" -> try {
                    accessExternal = JSONObject(body).getInt("access")
                } catch (e: Exception) {
                    Logger.logError { "execute(), access_external parse failed: $e" }
                }

                "close-session" -> {
                    // Only an OK reply clears the id, so the next start-session with any nonzero
                    // id resets state.
                    if (response != null && response.code() == NanoHTTPD.Response.Status.OK.requestStatus) {
                        sessionId = 0
                    }
                }

                "info" -> {
                    // As with storage, a parse failure partway leaves the earlier fields updated.
                    // infoCheck's callback reads them right after this.
                    val infoStart = System.currentTimeMillis()
                    try {
                        val versionKey = if ("sp" == "nfp") "min_nfp_version" else "min_android_version"
                        val json = JSONObject(body)
                        deviceType = json.get("devicetype").toString()
                        deviceName = json.get("devicename").toString()
                        osVersion = json.get("os_version").toString()
                        appVersionName = json.get("app_version_name").toString()
                        appVersionCode = json.getInt("app_version")
                        minVersion = json.getInt(versionKey)
                    } catch (e: Exception) {
                        Logger.logError { "execute(), info parse failed: $e" }
                    }
                    val infoEnd = System.currentTimeMillis()
                    TimingLog.record(this) { "execute(), info parsed, ${infoEnd - infoStart}ms" }
                }

                "exchange-apps" -> try {
                    // Apps are appended before the mail fields are read, so a failure on a mail
                    // key still leaves the app names added.
                    val json = JSONObject(body)
                    val apps = json.getJSONArray("apps")
                    for (i in 0 until apps.length()) {
                        appList.add(apps.get(i).toString())
                    }
                    mailPackageName = json.get("mail_package_name").toString()
                    mailVersionName = json.get("mail_version_name").toString()
                    mailVersionCode = json.getInt("mail_version_code")
                    mailDisabled = json.getBoolean("mail_disabled")
                } catch (e: Exception) {
                    Logger.logError { "execute(), exchange-apps parse failed: $e" }
                }
            }

            Logger.logDebug { "execute(), response code:${response?.code()}" }
            Logger.logDebug { "execute(), body length:${body.length}" }

            // A request that could not be built or that ended with a nonzero errorCode removes the
            // P2P group, except for mail and speed-test. For example, a storage request with
            // errorCode 3 takes the link down, while a mail request with the same code does not.
            if ((apiRequest == null || apiRequest.errorCode != 0) &&
                api != "mail" && api != "speed-test") {
                val app = application as DataMigrationApp?
                app?.getP2pManager()?.removeGroupOrStop()
            }

            val initStart = System.currentTimeMillis()
            // init runs after all field updates and gets the body as text, since the stream is
            // already consumed and closed.
            val result = ContentItemHolder(response)
            result.text = body
            init(result)
            val initEnd = System.currentTimeMillis()
            TimingLog.record(this) { "execute() end, time:$initEnd" }
            TimingLog.record(this) { "execute(), api:$api, init:${initEnd - initStart}ms" }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logError { "execute() failed: $e" }
            return ContentItemHolder(null)
        }
    }

    /**
     * Joins lines without separators, so a body with lines a and b becomes ab. A null stream and a
     * read failure both give an empty string. The stream is closed in every case, and only that
     * close can raise the declared IOException.
     */
    @Throws(IOException::class)
    private fun readStream(stream: InputStream?): String {
        if (stream == null) {
            return ""
        }
        return try {
            val reader = BufferedReader(
                InputStreamReader(stream, "UTF-8"))
            val sb = StringBuilder()
            reader.lineSequence().forEach { sb.append(it) }
            sb.toString()
        } catch (e: Exception) {
            ""
        } finally {
            stream.close()
        }
    }

    /**
     * リストが全て true かチェック
     */
    private fun allTrue(results: List<Boolean>): Boolean {
        // An empty list counts as all true, so a media api with no batches stops waiting at once.
        for (result in results) {
            if (!result) {
                return false
            }
        }
        return true
    }

    /**
     * For each task with a matching result entry, it writes -1 while cancelled and the task's
     * responseCode otherwise. With several tasks of one category, the last one in list order
     * decides. Listeners then get the whole map.
     */
    private fun notifyOnTaskResult() {
        Logger.logDebugWithTag(TAG) { "notifyOnTaskResult(), canceled:" +
                cancelled }

        for (task in tasks) {
            val taskResult = taskResults[task.connectionType]
            if (taskResult != null) {
                taskResult.responseCode =
                    if (cancelled) -1 else task.responseCode
            }
        }

        for (listener in progressListeners) {
            listener.onHeaders(taskResults)
        }
    }

    /**
     * Merges socket results into taskResults per task and skips tasks with no entry. An entry
     * still at 0 takes the task's code. Any other entry changes only when it holds OK and the task
     * does not: with OK as 200, an entry of 200 and a task code of 500 becomes 500, while an entry
     * of 404 stays. While cancelled, -1 is written instead.
     */
    private fun notifyOnTaskResultForSocket() {
        Logger.logDebugWithTag(TAG) { "notifyOnTaskResultForSocket(), canceled:" +
                cancelled }

        for (task in tasks) {
            Logger.logDebugWithTag(TAG) { "notifyOnTaskResultForSocket(), contents:" +
                    task.connectionType + ", canceled:" + cancelled }

            var taskStatus = -1
            val taskResult: MigrationState

            val current = taskResults[task.connectionType]
            if (current != null && current.responseCode == 0) {
                taskResult = taskResults[task.connectionType] ?: continue
                if (!cancelled) {
                    taskStatus = task.responseCode
                }
            } else {
                val other = taskResults[task.connectionType] ?: continue
                val ok = NanoHTTPD.Response.Status.OK.requestStatus
                // 既に成功している結果は失敗で上書きしない
                if (other.responseCode != ok || task.responseCode == ok) {
                    continue
                }
                taskResult = taskResults[task.connectionType] ?: continue
                if (!cancelled) {
                    taskStatus = task.responseCode
                }
            }
            taskResult.responseCode = taskStatus
        }

        for (listener in progressListeners) {
            listener.onHeaders(taskResults)
        }
    }

    fun setSingleFile(value: Boolean) {
        singleFile = value
    }

    fun getSingleFile(): Boolean {
        return singleFile
    }

    /**
     * Returns the live map, not a copy, so callers see later updates and clears.
     */
    fun getTaskResults(): Map<DataCategory, MigrationState> {
        return taskResults
    }

    fun setReuseResults(value: Boolean) {
        reuseResults = value
    }

    /**
     * Maps the category to its estimateTimes key. Categories outside the ten listed map to an
     * empty key, which is not in the map, so their estimate is dropped. For example,
     * EXTERNAL_AUDIO with 1200 stores 1200 under estimateTimeExternalMusic.
     */
    fun updateEstimateTime(
        dataCategory: DataCategory,
        estimateTime: Long
    ) {
        val key: String = when (dataCategory) {
            DataCategory.CALENDAR ->
                "estimateTimeCalendar"
            DataCategory.CONTACT ->
                "estimateTimeContacts"
            DataCategory.CALL_LOG ->
                "estimateTimeCallLog"
            DataCategory.MAIL ->
                "estimateTimeMail"
            DataCategory.IMAGE ->
                "estimateTimeInternalImage"
            DataCategory.VIDEO ->
                "estimateTimeInternalVideo"
            DataCategory.AUDIO ->
                "estimateTimeInternalMusic"
            DataCategory.EXTERNAL_IMAGE ->
                "estimateTimeExternalImage"
            DataCategory.EXTERNAL_VIDEO ->
                "estimateTimeExternalVideo"
            DataCategory.EXTERNAL_AUDIO ->
                "estimateTimeExternalMusic"
            else ->
                ""
        }

        if (estimateTimes.containsKey(key)) {
            estimateTimes.put(
                key, estimateTime)
        }
    }

    fun clearTaskResults() {
        taskResults.clear()
    }

    fun addProgressListener(listener: ProgressListener) {
        progressListeners.add(listener)
    }

    fun removeProgressListener(listener: ProgressListener) {
        progressListeners.remove(listener)
    }

    fun addClientListener(listener: ClientListener) {
        clientListeners.add(listener)
    }

    fun removeClientListener(listener: ClientListener) {
        clientListeners.remove(listener)
    }

    /**
     * Cancels every task built so far, then sets the service flag and the transfer manager's flag.
     * Only resetForSession with a new session id clears them.
     */
    fun cancel() {
        for (task in tasks) {
            Logger.logDebug { "cancel(), api:" + task.getApi() }
            task.cancel()
        }
        cancelled = true
        transferManager.canceled = true
    }

    /**
     * Sets only the transfer manager's flag. cancelled stays false, so executeTask does not take
     * its cancelled branches.
     */
    fun pause() {
        transferManager.canceled = true
    }

    fun getDeviceType(): String {
        return deviceType
    }

    fun getDeviceName(): String {
        return deviceName
    }

    fun getOsVersion(): String {
        return osVersion
    }

    fun getAppVersionCode(): Int {
        return appVersionCode
    }

    fun getMinVersion(): Int {
        return minVersion
    }

    fun getMailDisabled(): Boolean {
        return mailDisabled
    }

    fun getMailVersionName(): String {
        return mailVersionName
    }

    fun getMailVersionCode(): Int {
        return mailVersionCode
    }

    fun getMailPackageName(): String {
        return mailPackageName
    }

    fun getReuseResults(): Boolean {
        return reuseResults
    }


    // infoリクエストを送り，接続先のバージョンを確認する
    suspend fun infoCheck(): Any? {
        val reqStr = "info"
        // The peer's address is known once the link is up.
        repository.waitForServerAddress()
        val startTime = System.currentTimeMillis()
        MigrationSettings.logProcessTime(this) { "[$deviceType] $reqStr start time: $startTime" }
        // The callback runs only when the request completes without an exception. On OK with an
        // accepted version, peers other than Android and NFP open connections at once, while
        // Android and NFP peers go on to exchange-apps.
        return execRequestTask(reqStr) {
            val endTime = System.currentTimeMillis()
            MigrationSettings.logProcessTime(this@ClientService) { "[$deviceType] $reqStr end time: $endTime" }
            val rsTime = endTime - startTime
            MigrationSettings.logProcessTime(this@ClientService) { "[$deviceType] $reqStr time: $rsTime" }

            val response = source
            // A missing or non-OK response goes to the retry branch below.
            if (response != null && response.code() == NanoHTTPD.Response.Status.OK.requestStatus) {
                // The peer is accepted only when its version code is at least the device limit for
                // this device type and minVersion does not exceed 36110000, the same value
                // reported as the source app version below.
                if (appVersionCode >= MigrationSettings.getMinVersion(this@ClientService, deviceType)
                    && minVersion <= 36110000) {
                    if (deviceType != "Android" && deviceType != "NFP") {
                        val contents = CarrierInfo()
                        contents.enabled = true
                        contents.remarks = resources.getString(R.string.error_text_blank)
                        contents.sourceDeviceName = Build.MODEL + "_" + deviceName
                        contents.sourceTerminalName = Build.MODEL
                        contents.destTerminalName = deviceName
                        contents.sourceAppVersionCode = 36110000
                        contents.destAppVersionCode = appVersionCode
                        contents.errorCode = 0
                        contents.directionValue = "移行元"
                        (applicationContext as DataMigrationApp).getAnalyticsManager().logMigrateStatus(contents)
                        // loggingEnabled is set after any reported event, and the failure events
                        // below are sent only while it is false.
                        CarrierInfo.loggingEnabled = true
                        openConnections()
                        for (listener in clientListeners) {
                            listener.onDone()
                        }
                        // Returning here skips the counter reset at the end, so retryCount keeps
                        // its current value.
                        return@execRequestTask
                    }
                    // The count is reset so exchange-apps gets its own full retry limit.
                    retryCount = 0
                    requestExchangeApps()
                    return@execRequestTask
                }
                // バージョン不一致
                if (!CarrierInfo.loggingEnabled) {
                    val error = ErrorMessages.toErrorCode(601)
                    val contents = CarrierInfo()
                    contents.enabled = false
                    contents.sourceDeviceName = Build.MODEL + "_" + deviceName
                    contents.sourceTerminalName = Build.MODEL
                    contents.destTerminalName = deviceName
                    contents.sourceAppVersionCode = 36110000
                    contents.destAppVersionCode = appVersionCode
                    contents.errorCode = 601
                    contents.remarks = ErrorMessages.getMessageForErrorOrDefault(this@ClientService, error)
                    contents.directionValue = "移行元"
                    (applicationContext as DataMigrationApp).getAnalyticsManager().logMigrateStatus(contents)
                    CarrierInfo.loggingEnabled = true
                }
                for (listener in clientListeners) {
                    listener.onProgress(601)
                }
            } else {
                // リトライ上限までは再要求する
                if (retryCount < MigrationSettings.getRetryLimit(this@ClientService)) {
                    retryCount++
                    retryInfoRequest()
                    return@execRequestTask
                }
                if (!CarrierInfo.loggingEnabled) {
                    val error = ErrorMessages.toErrorCode(503)
                    val contents = CarrierInfo()
                    contents.enabled = false
                    contents.sourceDeviceName = Build.MODEL + "_" + deviceName
                    contents.sourceTerminalName = Build.MODEL
                    contents.destTerminalName = deviceName
                    contents.sourceAppVersionCode = 36110000
                    contents.destAppVersionCode = appVersionCode
                    contents.errorCode = 503
                    contents.remarks = ErrorMessages.getMessageForErrorOrDefault(this@ClientService, error) + "_info_responseCode=" + source?.code()
                    contents.directionValue = "移行元"
                    (applicationContext as DataMigrationApp).getAnalyticsManager().logMigrateStatus(contents)
                    CarrierInfo.loggingEnabled = true
                }
                for (listener in clientListeners) {
                    listener.onProgress(401)
                }
            }
            // Reached after a version mismatch or after the retries run out.
            retryCount = 0
        }
    }

    // 種類ごとに転送し，失敗した場合はP2P接続を切る
    suspend fun processTypes(types: List<String>) {
        // any stops at the first true. On supported platforms the loop therefore ends at the first
        // failed type other than mail, and the P2P group is removed. For example, with vcard, mail
        // and icalendar, a mail failure is passed over and an icalendar failure ends the loop. On
        // other platforms apiCheck runs for every type, and the loop never stops early.
        coroutineScope {
            val speedTypeCompleted = types.any {
                if (isPlatformSupported()) {
                    val result = processType(it)
                    if (isFailedMailProcess(result, it))
                        return@any true
                } else {
                    // The async is awaited at once, so types still run one at a time.
                    async { apiCheck(it) }.await()
                }
                return@any false
            }
            if (speedTypeCompleted)
                (application as DataMigrationApp).getP2pManager().removeGroupOrStop()
        }
    }

    /**
     * True for a nonzero code on any type except mail.
     */
    private fun isFailedMailProcess(processResult: Int, type: String) = (processResult != 0 && type != "mail")

    /**
     * Runs the socket transfer on the IO dispatcher and returns its code. The callback records the
     * last contact or calendar transfer time and merges the results for listeners.
     */
    private suspend fun processType(type: String): Int {
        return withContext(Dispatchers.IO) {
            executeTask(type) {
                when (type) {
                    "vcard" -> MigrationSettings.setLastContactTransferTime(this@ClientService, System.currentTimeMillis())
                    "icalendar" -> MigrationSettings.setLastCalendarTransferTime(this@ClientService, System.currentTimeMillis())
                }
                notifyOnTaskResultForSocket()
            }.second
        }
    }

    /**
     * HTTP path. A non-empty id in the reply is sent back as a decode request, with the id as the
     * label so each id gets its own task. A missing or non-string id is caught and logged, and the
     * transfer time and result notification still follow.
     */
    private suspend fun apiCheck(reqStr: String) {
        execRequestTask(reqStr) {
            Logger.logDebug { "check api[$reqStr] executed requestResult : $source" }
            Logger.logDebug { "check api[$reqStr] response body : $text" }
            try {
                val jsonObj = JSONObject(text)
                val id = jsonObj.get("id") as String
                if (id.isNotEmpty()) {
                    execRequestTask("decode", id) {
                    }
                }
            } catch (e: Exception) {
                Logger.logError { "Error : failed to get receipt-Id" }
            }
            when (reqStr) {
                "vcard" -> MigrationSettings.setLastContactTransferTime(this@ClientService, System.currentTimeMillis())
                "icalendar" -> MigrationSettings.setLastCalendarTransferTime(this@ClientService, System.currentTimeMillis())
            }
            notifyOnTaskResult()
        }
    }

    /**
     * Shared by the info and exchange-apps retries, and read by the retry log messages when they
     * are invoked.
     */
    private var retryCount = 0

    /**
     * Connects the socket transfer to the peer's ports, those of its owner info when it gave
     * them, once the peer takes the socket transfer at all.
     */
    internal fun openConnections() {
        // Does nothing on unsupported platforms or when connections already exist, so the calls
        // from both handshake paths open them once. The peer's ports replace the manager's only
        // when the peer gave some. A failed creation is logged, and the caller goes on.
        if (!isPlatformSupported() || transferManager.connections.isNotEmpty()) return
        transferManager.address = repository.serverAddress
        if (repository.ports.isNotEmpty()) transferManager.ports = repository.ports
        try {
            transferManager.createConnections(deviceType)
        } catch (e: IOException) {
            Logger.logErrorWithThrowable(TAG, e) { "openConnections() failed" }
        }
    }

    /**
     * Starts a fresh infoCheck in its own coroutine, so the failing callback returns at once.
     */
    private fun retryInfoRequest() {
        GlobalScope.launch { infoCheck() }
    }

    /**
     * Runs on the IO dispatcher with ExchangeAppsRequestCallback as init. The start time is taken
     * here, so the callback logs the whole request time.
     */
    internal fun requestExchangeApps() {
        CoroutineScope(Dispatchers.IO).launch {
            coroutineScope {
                val startTime = System.currentTimeMillis()
                execRequestTask("exchange-apps", init = ExchangeAppsRequestCallback(startTime, this@ClientService))
            }
        }
    }

    /**
     * The value printed after "httpResultCode=" is the selected content's responseCode. It prints
     * null when selectedContents has no entry for the connection type.
     */
    class TaskResultCodeMessage(task: ApiRequest, context: ClientService) : Lambda<String>(0), Function0<String> {
        val task: ApiRequest = task
        val context: ClientService = context

        override fun invoke(): String {
            val content = this.context.taskResults[task.connectionType]

            return ("task[" + task.connectionType
                    + "] result code: " + task.responseCode
                    + " / selectedContents[" + task.connectionType
                    + "].httpResultCode=" + content?.responseCode)
        }
    }

    /**
     * Builds its text only when invoked, reading retryCount at that moment rather than at
     * construction. The value stored as start is whatever the caller passes;
     * ExchangeAppsRequestCallback passes elapsed milliseconds.
     */
    internal class RequestAppListTimeMessage(context: ClientService, time: Long) : Lambda<String>(0), Function0<String> {
        val start: Long
        val context: ClientService = context

        init {
            this.start = time
        }

        override fun invoke(): String {
            return "Process time for requestAppList[retry_" + this.context.retryCount.toString() + "]: " + this.start
        }
    }

    /**
     * Handles the exchange-apps response: reports the result to analytics, retries the request
     * while the retry limit allows it and notifies the progress listeners.
     */
    internal class ExchangeAppsRequestCallback(startTime: Long, context: ClientService) : Lambda<Unit>(1), Function1<ContentItemHolder, Unit> {

        val context: ClientService
        private val startTime: Long

        init {
            this.context = context
            this.startTime = startTime
        }

        /**
         * Delegates to this class's own execRequestTask, not the service method of that name.
         */
        override fun invoke(holder: ContentItemHolder) {
            execRequestTask(holder)
        }

        fun execRequestTask(holder: ContentItemHolder) {
            // Elapsed time from requestExchangeApps to this callback.
            val time: Long = System.currentTimeMillis() - this.startTime

            MigrationSettings.logProcessTime(this.context, RequestAppListTimeMessage(this.context, time))

            val info: CarrierInfo = CarrierInfo()
            // A success event is logged every time, unlike failures, which are logged only while
            // loggingEnabled is false. The local and peer mail app values are logged side by side,
            // then connections open and listeners get onDone.
            if (holder.source?.code() == NanoHTTPD.Response.Status.OK.requestStatus) {

                // Report analytic
                info.enabled = true


                info.remarks = context.resources.getString(R.string.error_text_blank)
                info.sourceDeviceName = Build.MODEL + "_" + context.deviceName
                info.sourceTerminalName = Build.MODEL
                info.destTerminalName = context.deviceName
                info.sourceAppVersionCode = 36110000
                info.destAppVersionCode = context.appVersionCode
                info.errorCode = 0
                info.directionValue = "移行元"
                (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(info)
                CarrierInfo.loggingEnabled = true


                Logger.logDebug(MailPackageNameMessage(this.context))

                Logger.logDebug(MailVersionNameMessage(this.context))

                Logger.logDebug(MailVersionCodeMessage(this.context))

                Logger.logDebug(MailAppDisabledMessage(this.context))
                context.openConnections()
                for (l in context.clientListeners) {
                    l.onDone()
                }

            } else {
                // Retries share retryCount with infoCheck, which sets it to 0 before calling
                // requestExchangeApps. Returning here skips the reset at the end, so the count
                // keeps growing.
                if (context.retryCount < MigrationSettings.getRetryLimit(context)) {
                    context.retryCount = context.retryCount + 1

                    context.requestExchangeApps()
                    return

                }


                if (!CarrierInfo.loggingEnabled) {
                    val error: TransferError = ErrorMessages.toErrorCode(503)
                    info.enabled = false


                    info.remarks = ErrorMessages.getMessageForErrorOrDefault(
                            context, error
                    ) + "_exchange-apps responseCode=" + holder.source?.code()
                    info.sourceDeviceName = Build.MODEL + "_" + context.deviceName
                    info.sourceTerminalName = Build.MODEL
                    info.destTerminalName = context.deviceName
                    info.sourceAppVersionCode = 36110000
                    info.destAppVersionCode = context.appVersionCode

                    info.errorCode = 503
                    info.directionValue = "移行元"
                    (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(info)
                    CarrierInfo.loggingEnabled = true

                }

                // Listeners get 401 once exchange-apps retries run out, the same code infoCheck
                // sends.
                for (l in context.clientListeners) {
                    l.onProgress(401)
                }

            }


            // Reset after success and after the final failure.
            context.retryCount = 0
        }
    }

    /**
     * Logs the local mail app version code as src and the peer's exchange-apps value as dest. The
     * three classes below do the same for package name, version name and disabled state.
     */
    internal class MailVersionCodeMessage(context: ClientService) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context


        override fun invoke(): String {
            return "mail version code src[" +
                    MigrationSettings.getMessageApplicationVersionCode(this.context) +
                    "], dest[" + this.context.mailVersionCode + "]"
        }
    }

    internal class MailPackageNameMessage(context: ClientService) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context


        override fun invoke(): String {
            return "mail package name src[" +
                    MigrationSettings.getMessageApplication(this.context) +
                    "], dest[" + this.context.mailPackageName + "]"
        }
    }


    internal class MailVersionNameMessage(context: ClientService) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context


        override fun invoke(): String {
            return "mail version name src[" +
                    MigrationSettings.getMessageApplicationVersionName(this.context) +
                    "], dest[" + this.context.mailVersionName + "]"
        }
    }

    internal class MailAppDisabledMessage(context: ClientService) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context


        override fun invoke(): String {
            return "mail app disabled src[" +
                    MigrationSettings.isMessageApplicationDisabled(this.context) +
                    "], dest[" + this.context.mailDisabled + "]"
        }
    }

    /**
     * The size comes from connection 0, which must be a ServerConnection for the cast. rate is cut
     * to a Long, so 2500.9 prints as 2500.
     */
    internal class ApiSizeRateMessage(id: String, context: ClientService, time: Long, rate: Double) : Lambda<String>(0), Function0<String> {
        val api: String
        private val start: Long
        private val context: ClientService
        private val rate: Double


        init {
            this.api = id
            this.start = time
            this.context = context
            this.rate = rate
        }


        override fun invoke(): String {
            val conn = context.transferManager.connections[0] as ConnectionManager.ServerConnection
            return ("api[" + this.api + "] size:" + conn.totalSize + " time:" + this.start + " rate:" + this.rate.toLong())
        }
    }

    /**
     * A single shared instance, since its text never changes.
     */
    internal object ErrorOccurredMessage : Lambda<String>(0), Function0<String> {
        override fun invoke(): String {
            return "Error occurred: "
        }
    }

    /**
     * Keeps the Ref.ObjectRef box rather than its content, so the message shows whichever holder
     * the box holds when it is invoked.
     */
    internal class TaskResponseMessage(task: ApiRequest, holder: Ref.ObjectRef<ContentItemHolder>) : Lambda<String>(0), Function0<String> {
        val task: ApiRequest = task
        val holder: Ref.ObjectRef<ContentItemHolder> = holder

        override fun invoke(): String {
            return "${task.connectionType} result code:${holder.element.source?.code()}"
        }
    }

    internal class TaskIndexResultCodeMessage(task: ApiRequest, index: Int, holder: ContentItemHolder) : Lambda<String>(0), Function0<String> {
        val task: ApiRequest = task
        val index: Int = index
        val holder: ContentItemHolder = holder

        override fun invoke(): String {
            return "${task.connectionType}[" + index + "] result code:" + holder.source?.code()
        }
    }

    internal class ExecTcpTaskMessage(api: String) : Lambda<String>(0), Function0<String> {
        val api: String = api

        override fun invoke(): String {
            return "execute TCP task : " + api
        }
    }

    internal class ExecTcpTaskStartMessage(api: String, time: Long) : Lambda<String>(0), Function0<String> {
        val api: String = api
        val time: Long = time

        override fun invoke(): String {
            return "Start timing to execTcpTask[" + api + "]: " + time
        }
    }

    internal class ExecTcpTaskEndMessage(api: String, time: Long) : Lambda<String>(0), Function0<String> {
        val api: String = api
        val time: Long = time

        override fun invoke(): String {
            return "End timing for execTcpTask[" + api + "]: " + time
        }
    }

    /**
     * The difference end minus start is taken when the text is built: end 1500 and start 1200
     * print 300.
     */
    internal class ExecTcpTaskTimeMessage(api: String, end: Long, start: Long) : Lambda<String>(0), Function0<String> {
        val api: String = api
        val end: Long = end
        val start: Long = start

        override fun invoke(): String {
            return "Process time to execTcpTask[" + api + "]: " + (end - start)
        }
    }

    /**
     * Same pattern as ExecTcpTaskTimeMessage, for the found outcome of the task lookup;
     * CreateTaskTimeMessage covers the created outcome.
     */
    internal class GetTaskTimeMessage(api: String, end: Long, start: Long) : Lambda<String>(0), Function0<String> {
        val api: String = api
        val end: Long = end
        val start: Long = start

        override fun invoke(): String {
            return "Process time to getOrCreateTask(get) [" + api + "]: " + (end - start)
        }
    }

    internal class CreateTaskTimeMessage(api: String, end: Long, start: Long) : Lambda<String>(0), Function0<String> {
        val api: String = api
        val end: Long = end
        val start: Long = start

        override fun invoke(): String {
            return "Process time to getOrCreateTask(create) [" + api + "]: " + (end - start)
        }
    }

    internal class CoreCountMessage(cores: Int) : Lambda<String>(0), Function0<String> {
        val cores: Int = cores

        override fun invoke(): String {
            return "Number of cores: " + cores
        }
    }

    /**
     * Reads the batch at index when invoked and prints its summed sizes through FileSizeFormatter,
     * together with its count.
     */
    internal class FileListMessage(index: Int, fileList: List<FileBatch>) : Lambda<String>(0), Function0<String> {
        val index: Int = index
        val fileList: List<FileBatch> = fileList

        override fun invoke(): String {
            return ("FileList[" + index + "]: size=" + FileSizeFormatter.formatSize(
                fileList[index].sizes.sum()
            ) + ", count==" + fileList[index].count)
        }
    }

    /**
     * This and the two device info messages below read retryCount when invoked, so each shows the
     * attempt count at logging time.
     */
    internal class RequestDeviceInfoStartMessage(context: ClientService, time: Long) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context
        val time: Long = time

        override fun invoke(): String {
            return "Start timing to requestDeviceInfo[retry_" + this.context.retryCount + "]: " + time
        }
    }

    internal class RequestDeviceInfoEndMessage(context: ClientService, time: Long) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context
        val time: Long = time

        override fun invoke(): String {
            return "End timing to requestDeviceInfo[retry_" + this.context.retryCount + "]: " + time
        }
    }

    internal class RequestDeviceInfoTimeMessage(context: ClientService, time: Long) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context
        val time: Long = time

        override fun invoke(): String {
            return "Process time for requestDeviceInfo[retry_" + this.context.retryCount + "]: " + time
        }
    }
}
