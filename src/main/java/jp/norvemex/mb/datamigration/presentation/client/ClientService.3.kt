package jp.norvemex.mb.datamigration.presentation.client

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.MediaStore
import app.carrier.CarrierInfo
import di.DaggerServiceComponent
import di.ServiceModule
import fi.iki.elonen.NanoHTTPD
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.backup.request.DataCategory
import app.backup.request.ErrorMessages
import model.TaskResult
import okhttp3.OkHttpClient
import org.json.JSONObject
import app.progress.ProgressListener
import app.media.ApiFactory
import app.media.ApiRequest
import request.ApiResponse
import app.media.MailBackupRequest
import app.media.MediaRequest
import request.RequestSpeedTestManager
import app.media.ResultNoticeRequest
import app.media.SelectedContentsRequest
import speedtest.SpeedTest
import app.transfer.ConnectionManager
import app.transfer.MediaPathFinder
import app.transfer.P2pConnectionManager
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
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

    @Inject
    lateinit var client: OkHttpClient

    private var server: HttpServer? = null

    private var cancelled: Boolean = false

    private var completedCount: Int = 0

    private var mailDisabled: Boolean = false

    private var appVersionName: String = ""

    private var appVersionCode: Int = 0

    private var minVersion: Int = 0

    private var availableStorage = 0L
    private var externalStorageRemovable = false
    private var mountSdStorage = false
    private var availableSdStorage = 0L
    private var sessionId: Int = 0
    private var reuseResults: Boolean = false

    private var deviceType: String = "Android"

    private var deviceName: String = ""

    private var osVersion: String = ""

    private var mailVersionName: String = ""

    private var mailVersionCode: Int = 0

    private var mailPackageName: String = ""

    private var appList = mutableListOf<String>()

    private var accessExternal: Int = 0

    private val tasks = CopyOnWriteArrayList<ApiRequest>()
    private val taskResults = mutableMapOf<DataCategory, TaskResult>()
    private var totalSize: Long = 0
    private var singleFile: Boolean = false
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

    private val progressListeners = mutableListOf<ProgressListener>()
    private val clientListeners = mutableListOf<ClientListener>()

    private val transferManager: ConnectionManager by lazy {
        (application as DataMigrationApp).getConnectionManager()
    }

    private val repository: P2pConnectionManager by lazy {
        (application as DataMigrationApp).getP2pConnectionManager()
    }

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): ClientService = this@ClientService
    }

    interface ClientListener {
        fun onProgress(progress: Int)
        fun onDone()
    }

    override fun onCreate() {
        super.onCreate()
        DaggerServiceComponent.builder().serviceModule(ServiceModule()).build().inject(this)
        startServer()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopServer()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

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
            carrierInfo.setSuccess(false)
            carrierInfo.setMessage(ErrorMessages.getMessage(this, errorCode))
            val myName = Build.MODEL
            carrierInfo.setDeviceName(deviceName + "_" + myName)
            carrierInfo.setModel(myName)
            carrierInfo.setOsVersion("")
            carrierInfo.setAppVersion(36110000)
            carrierInfo.setCount(0)
            carrierInfo.setErrorCode(407)
            carrierInfo.setRole("\u79fb\u884c\u5143")
            (applicationContext as DataMigrationApp)
                .getReportRepository().add(carrierInfo)
        }
    }

    fun getCancelled(): Boolean {
        return cancelled
    }

    fun obtainTask(api: String): Pair<Int, ApiRequest>? {
        return findTask(api, true)
    }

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

        if (!createNew) {
            for (task in tasks) {
                if (firstQueryValue.isNotEmpty()) {
                    if (task.getApi() == api && firstQueryValue == task.getFirstQueryValue()) {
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

        val apiRequest: ApiRequest? =
            if (firstQueryValue.isNotEmpty()) {
                ApiFactory.createWithQuery(this,
                    repository.getServerAddress(), api, repository.getServerPort(), sessionId, firstQueryValue)
            } else {
                ApiFactory.create(this,
                    repository.getServerAddress(), api, repository.getServerPort(), sessionId)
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

    private fun stopServer() {
        Logger.logDebug { "stopServer()" }
        clientListeners.clear()
        server?.stop()
        transferManager.release()
    }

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
            transferManager.setCancelled(false)
            tasks.clear()
        }
    }

    private fun startTransfer() {
        MigrationSettings.initialize(this)
        GlobalScope.launch {
            async {
                startContentsTransfer()
            }.await()
        }
    }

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
        val apis = mutableListOf<String>()
        if (taskResults[DataCategory.CONTACT]?.isSelected() == true) {
            apis.add("vcard")
        }
        if (taskResults[DataCategory.MAIL]?.isSelected() == true) {
            apis.add("mail")
        }
        if (taskResults[DataCategory.CALL_LOG]?.isSelected() == true) {
            apis.add("call-log")
        }
        if (taskResults[DataCategory.CALENDAR]?.isSelected() == true) {
            apis.add("icalendar")
        }
        if (taskResults[DataCategory.IMAGE]?.isSelected() == true) {
            apis.add("media-image")
        }
        if (taskResults[DataCategory.VIDEO]?.isSelected() == true) {
            apis.add("media-video")
        }
        if (taskResults[DataCategory.AUDIO]?.isSelected() == true) {
            apis.add("media-audio")
        }
        if (taskResults[DataCategory.EXTERNAL_IMAGE]?.isSelected() == true) {
            apis.add("external-media-image")
        }
        if (taskResults[DataCategory.EXTERNAL_VIDEO]?.isSelected() == true) {
            apis.add("external-media-video")
        }
        if (taskResults[DataCategory.EXTERNAL_AUDIO]?.isSelected() == true) {
            apis.add("external-media-audio")
        }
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

    fun isPlatformSupported(): Boolean {
        return ((deviceType == "Android" ||
                deviceType == "iOS") && !TimingLog.isRestricted(this))
    }

    fun isServerAlive(): Boolean {
        return server?.isAlive ?: false
    }

    fun addTaskResults(results: List<TaskResult>) {
        for (result in results) {
            taskResults.put(result.getCategory(), result)
        }
    }

    /**
     * 選択されたコンテンツの合計サイズを計算する。
     */
    fun computeTotalSize(): Long {
        totalSize = 0
        for ((_, value) in taskResults.entries) {
            if (value.isSelected()) {
                totalSize += value.getSize()
            }
        }
        return totalSize
    }

    fun startNoticeFetch() {
        GlobalScope.launch {
            request("notice-contents") {
                for (listener in clientListeners) {
                    listener.onDone()
                }
            }
        }
    }

    fun startSpeedTest(size: Int, callback: SpeedTest.Callback) {
        val speedTest = findTask("speed-test")?.second as RequestSpeedTestManager
        speedTest.setDataSize(size)
        val startTime = System.currentTimeMillis()
        Logger.logDebug { "startSpeedTest(), size:$size, start:$startTime" }
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val response = request("speed-test") { }
                callback.onResult(response, System.currentTimeMillis() - startTime)
            }
        }
    }

    private fun updateProgress() {
        var totalBytesDownloaded = 0L
        for (task in tasks) {
            if (task.getContents() != DataCategory.NONE) {
                totalBytesDownloaded += task.getTransferredSize()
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

    private fun onIdle() {}

    private fun createProgressListener(): ProgressListener {
        return object : ProgressListener {
            override fun onResult(resultMap: Map<DataCategory, TaskResult>) {}

            override fun onProgress(percent: Long, transferred: Long, total: Long) {
                updateProgress()
            }

            override fun onTime(time: Long) {}

            override fun onStatus(status: Int) {}
        }
    }

    /**
     * 指定されたAPIのタスクを実行し、レスポンスと結果コードを返す。
     */
    private fun executeTask(api: String, onResult: (ApiResponse) -> Unit): Pair<ApiResponse, Int> {
        Logger.logDebugWithTag(TAG) { "executeTask(), api:$api" }
        val start = System.currentTimeMillis()
        TimingLog.record(this) { "executeTask() start, api:$api, time:$start" }

        try {
            when (api) {
                "media-audio", "media-image", "media-video",
                "external-media-audio", "external-media-image", "external-media-video" -> {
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
                            if (!singleFile) 1 else transferManager.getPorts().size
                        } else {
                            transferManager.getPorts().size
                        }
                    Logger.logDebugWithTag(TAG) { "executeTask(), split count:$splitCount" }

                    val batches = MediaPathFinder.splitMedia(
                        this, uri, external, splitCount, deviceType, appVersionCode)
                    val finished = mutableListOf<Boolean>()
                    val results = mutableListOf<Pair<ApiResponse, Int>>()
                    var totalBytes = 0L
                    for (i in batches.indices) {
                        Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] of ${batches.size}" }
                        totalBytes += batches[i].getFileSizes().sum()
                        finished.add(false)
                    }

                    for (i in batches.indices) {
                        val request = obtainTask(api)?.second
                        if (request is MediaRequest) {
                            request.setDeviceType(deviceType)
                            request.setAppVersion(appVersionCode)
                            val listener = createProgressListener()
                            request.setMediaBatch(batches[i])
                            request.setSingleFile(singleFile)
                            if (cancelled) {
                                val status = NanoHTTPD.Response.Status.OK.requestStatus
                                val error = request.createErrorResponse(9902, status, "Cancelled by user operation.")
                                val response = ApiResponse(error)
                                results.add(Pair(response, 9902))
                                finished[i] = true
                                Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] cancelled" }
                            } else if (repository.isConnected()) {
                                GlobalScope.launch {
                                    transferManager.getWorkers()[i].prepare(request)
                                    val result = transferManager.getWorkers()[i].transfer(listener)
                                    val response = ApiResponse(result)
                                    results.add(Pair(response, request.getResultCode()))
                                    finished[i] = true
                                    Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] finished" }
                                }
                            } else {
                                val status = NanoHTTPD.Response.Status.NOT_ACCEPTABLE.requestStatus
                                val error = request.createErrorResponse(9902, status, "No connections.")
                                val response = ApiResponse(error)
                                results.add(Pair(response, 9902))
                                finished[i] = true
                                Logger.logDebugWithTag(TAG) { "executeTask(), batch[$i] no connections" }
                            }
                        }
                    }

                    // 全バッチの完了を待つ
                    while (!allTrue(finished)) {
                    }

                    var result = ApiResponse(null)
                    var resultCode = 0
                    for (item in results) {
                        if (item.first.getBody() != null) {
                            val response = item.first.getResponse()
                            if (response == null ||
                                response.code != NanoHTTPD.Response.Status.OK.requestStatus) {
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
                    val throughput = 1000.0 * (totalBytes.toDouble() / elapsed.toDouble())
                    TimingLog.recordResult(this) {
                        "executeTask(), api:$api, bytes:$totalBytes, elapsed:${elapsed}ms, speed:$throughput"
                    }
                    onResult(result)
                    return Pair(result, resultCode)
                }

                else -> {
                    val task = findTask(api)?.second

                    if (task != null) {
                        task.setDeviceType(deviceType)
                        task.setAppVersion(appVersionCode)

                        if (task is MailBackupRequest) {
                            task.setMailPackageName(mailPackageName)
                        }
                        val listener = createProgressListener()
                        var response = ApiResponse(null)

                        if (cancelled) {
                            val error = task.createErrorResponse(
                                9902, NanoHTTPD.Response.Status.OK.requestStatus, "Cancelled by user operation.")
                            response = ApiResponse(error)
                            Logger.logDebugWithTag(TAG) { "executeTask(), api:$api cancelled" }
                            return Pair(response, 9902)
                        }

                        if (!repository.isConnected()) {
                            val error = task.createErrorResponse(
                                9902, NanoHTTPD.Response.Status.NOT_ACCEPTABLE.requestStatus, "No connections.")
                            ApiResponse(error)
                            response = ApiResponse(error)
                            Logger.logDebugWithTag(TAG) { "executeTask(), api:$api no connections" }
                            return Pair(response, 9902)
                        }

                        val prepareResult = transferManager.getWorkers()[0].prepare(task)
                        if (task is MailBackupRequest && prepareResult != 0) {
                            val error = task.createErrorResponse(
                                prepareResult, NanoHTTPD.Response.Status.INTERNAL_ERROR.requestStatus,
                                "Failed to create backup file.")
                            response = ApiResponse(error)
                        } else {
                            runBlocking {
                                val result = transferManager.getWorkers()[0].transfer(listener)
                                response = ApiResponse(result)
                            }
                        }
                        Logger.logDebugWithTag(TAG) { "executeTask(), api:$api finished" }

                        val end = System.currentTimeMillis()
                        TimingLog.record(this) { "executeTask() end, api:$api, time:$end" }
                        val elapsed = end - start
                        TimingLog.record(this) { "executeTask(), api:$api, elapsed:${end - start}ms" }
                        val transferred = transferManager.getWorkers()[0].getTransferredBytes()
                        val throughput = 1000.0 * (transferred.toDouble() / elapsed.toDouble())
                        TimingLog.recordResult(this) {
                            "executeTask(), api:$api, elapsed:${elapsed}ms, speed:$throughput"
                        }
                        onResult(response)
                        return Pair(response, task.getResultCode())
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logErrorWithThrowable(TAG, e) { "executeTask() failed" }
        }

        val end = System.currentTimeMillis()
        TimingLog.record(this) { "executeTask() failed, api:$api, time:$end" }
        TimingLog.record(this) { "executeTask(), api:$api, elapsed:${end - start}ms" }
        return Pair(ApiResponse(null), 9901)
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

                repository.setRemoteIpAddress(session.remoteIpAddress)

                Logger.logDebug { "serve(), message type:$messageType" }

                when (messageType) {
                    "server-available" -> {
                        onServerAvailable()
                        return NanoHTTPD.newFixedLengthResponse("server-available received")
                    }

                    "abort" -> {
                        cancel()
                        // iOS 11 未満の場合は接続を切断する
                        if (getDeviceType() == "iOS") {
                            try {
                                if (getOsVersion().split(".")[0].toInt() < 11) {
                                    (application as DataMigrationApp)
                                        .getP2pConnectionManager().disconnect()
                                }
                            } catch (e: Exception) {
                                Logger.logDebug { "serve(), abort failed: $e" }
                            }
                        }
                        return NanoHTTPD.newFixedLengthResponse("cancel received")
                    }

                    "migration-result" -> {
                        return super.serve(session)
                    }
                }

                Logger.logDebug { "serve(), unknown message type:$messageType" }
            }

            return super.serve(session)
        }

    }

    fun request(api: String, init: (ApiResponse) -> Unit): ApiResponse {
        return execute(api, "", init)
    }

    fun execute(
        api: String, firstQueryValue: String, init:
            (ApiResponse) -> Unit): ApiResponse {
        Logger.logDebug { "execute(), api:$api" }
        TimingLog.record(this) { "execute() start" }
        try {
            val start = System.currentTimeMillis()
            val found = findOrCreateTask(
                api, firstQueryValue
            )
            val idx: Int? = found?.first
            val apiRequest = found?.second

            if (apiRequest != null) {
                if (idx == null) {
                    addTask(apiRequest)
                }
                apiRequest.setDeviceType(deviceType)
                apiRequest.setAppVersion(appVersionCode)
                apiRequest.setProgressListener(object : ProgressListener {
                    override fun onResult(resultMap: Map<DataCategory, TaskResult>) {}

                    override fun onProgress(percent: Long, transferred: Long, total: Long) {
                        updateProgress()
                    }

                    override fun onTime(time: Long) {
                        onIdle()
                    }

                    override fun onStatus(status: Int) {}
                })
                when (apiRequest) {
                    is SelectedContentsRequest -> {
                        apiRequest.setSelection(taskResults, reuseResults, singleFile, estimateTimes)
                        totalSize = computeTotalSize()
                    }
                    is ResultNoticeRequest -> {
                        val results = LinkedHashMap<DataCategory, TaskResult>()
                        for (task in tasks) {
                            if (task.getContents() != DataCategory.NONE) {
                                val selected = taskResults[task.getContents()]
                                if (selected != null && selected.isSelected()) {
                                    val result = TaskResult(task.getContents())
                                    result.setSelected(true)
                                    result.setSingleFile(task is MediaRequest && task.isSingleFile())
                                    result.setStatus(task.getStatusCode())
                                    result.setResultCode(task.getResultCode())
                                    result.setItemCount(task.getItemCount())
                                    result.getSummary().setItems(task.getItems())
                                    results[task.getContents()] = result
                                }
                            }
                        }
                        apiRequest.setResults(results)
                    }
                    is MediaRequest -> {
                        apiRequest.setSingleFile(singleFile || !mountSdStorage)
                    }
                    is MailBackupRequest -> {
                        apiRequest.setMailPackageName(mailPackageName)
                    }
                }
            }

            val response = apiRequest?.execute(api, client)
            response?.header("Content-Type")
            val body = readStream(response?.body?.byteStream())
            val elapsed = System.currentTimeMillis() - start
            TimingLog.record(this) { "execute(), api:$api, request:$apiRequest, elapsed:${elapsed}ms" }
            TimingLog.recordResult(this) { "execute(), api:$api, request:$apiRequest, elapsed:${elapsed}ms" }

            when (api) {
                "storage" -> try {
                    val json = JSONObject(body)
                    availableStorage = json.getLong("available_storage")
                    externalStorageRemovable = json.getBoolean("external_storage_removable")
                    mountSdStorage = json.getBoolean("mount_sd_storage")
                    availableSdStorage = json.getLong("available_sd_storage")
                } catch (e: Exception) {
                    Logger.logError { "execute(), storage parse failed: $e" }
                }

                "start-session" -> try {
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
                    if (response != null && response.code == NanoHTTPD.Response.Status.OK.requestStatus) {
                        sessionId = 0
                    }
                }

                "info" -> {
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

            Logger.logDebug { "execute(), response code:${response?.code}" }
            Logger.logDebug { "execute(), body length:${body.length}" }

            if ((apiRequest == null || apiRequest.getResultCode() != 0) &&
                api != "mail" && api != "speed-test") {
                val app = application as DataMigrationApp?
                app?.getP2pConnectionManager()?.disconnect()
            }

            val initStart = System.currentTimeMillis()
            val result = ApiResponse(response)
            result.setBody(body)
            init(result)
            val initEnd = System.currentTimeMillis()
            TimingLog.record(this) { "execute() end, time:$initEnd" }
            TimingLog.record(this) { "execute(), api:$api, init:${initEnd - initStart}ms" }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logError { "execute() failed: $e" }
            return ApiResponse(null)
        }
    }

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
        for (result in results) {
            if (!result) {
                return false
            }
        }
        return true
    }

    private fun notifyOnTaskResult() {
        Logger.logDebugWithTag(TAG) { "notifyOnTaskResult(), canceled:"
                + cancelled }

        for (task in tasks) {
            val taskResult = taskResults[task.getContents()]
            if (taskResult != null) {
                taskResult.setStatus(
                    if (cancelled) -1 else task.getStatusCode())
            }
        }

        for (listener in progressListeners) {
            listener.onResult(taskResults)
        }
    }

    private fun notifyOnTaskResultForSocket() {
        Logger.logDebugWithTag(TAG) { "notifyOnTaskResultForSocket(), canceled:"
                + cancelled }

        for (task in tasks) {
            Logger.logDebugWithTag(TAG) { "notifyOnTaskResultForSocket(), contents:"
                    + task.getContents() + ", canceled:" + cancelled }

            var taskStatus = -1
            val taskResult: TaskResult

            val current = taskResults[task.getContents()]
            if (current != null && current.getStatus() == 0) {
                taskResult = taskResults[task.getContents()] ?: continue
                if (!cancelled) {
                    taskStatus = task.getStatusCode()
                }
            } else {
                val other = taskResults[task.getContents()] ?: continue
                val ok = NanoHTTPD.Response.Status.OK.requestStatus
                // 既に成功している結果は失敗で上書きしない
                if (other.getStatus() != ok || task.getStatusCode() == ok) {
                    continue
                }
                taskResult = taskResults[task.getContents()] ?: continue
                if (!cancelled) {
                    taskStatus = task.getStatusCode()
                }
            }
            taskResult.setStatus(taskStatus)
        }

        for (listener in progressListeners) {
            listener.onResult(taskResults)
        }
    }

    fun setSingleFile(value: Boolean) {
        singleFile = value
    }

    fun getSingleFile(): Boolean {
        return singleFile
    }

    fun getTransferManager(): ConnectionManager {
        return transferManager
    }

    fun getTaskResults(): Map<DataCategory, TaskResult> {
        return taskResults
    }

    fun setReuseResults(value: Boolean) {
        reuseResults = value
    }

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

    fun cancel() {
        for (task in tasks) {
            Logger.logDebug { "cancel(), api:" + task.getApi() }
            task.cancel()
        }
        cancelled = true
        transferManager.setCancelled(true)
    }

    fun pause() {
        transferManager.setCancelled(true)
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
}
