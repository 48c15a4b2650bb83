/*
 * Backs up the configured message app's data through BackupRequests and uploads the resulting
 * files as a multipart POST. requestBackup sends either one request per folder code from
 * BackupRequests.getResultCodes() or a single request with folder -1, then polls the waiting flag
 * once a second. completionCallback serves as both the status callback and the broadcast receiver:
 * it records export file URIs or fills the error fields, then clears that flag. A timer posted to
 * the main looper also clears the flag after five minutes with no broadcast. createBody turns the
 * collected URIs into file parts, falling back to fixed paths when nothing was produced, while
 * execute sets vMessage before the base request runs, and execute and cancel delete the files
 * unless settings keep them.
 */
package app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.backup.request.BackupRequests
import app.backup.request.DataCategory
import app.backup.request.FileBatch
import app.backup.request.NetworkReceiver
import app.progress.ProgressListener
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.net.URI

/**
 * The constructor passes its arguments straight to ApiRequest. The error fields, context,
 * platform, fallbackErrorCode and cancel state used below are not declared here and come from that
 * base class.
 */
class RequestMsgAppManager(context: Context, destAddr: String, api: String, token: String, i: Int) : ApiRequest(context, destAddr, api, token, i) {
    /**
     * Counts the folder requests sent so far in the vMessage loop. The callback turns this count
     * into a percentage of the size of BackupRequests.getResultCodes().
     */
    var requestCount: Int = 0
        private set
    /**
     * requestBackup polls this flag once a second. It is set true before each request and cleared
     * by the status callback, a finishing or failing broadcast, or onTimeout; cancel reads it to
     * tell whether an export is still pending.
     */
    var waiting: Boolean = false
    /**
     * Holds the folder code of the request in flight, and stays -1 until the first vMessage
     * request; the callback uses it to find which VMG file was written.
     */
    var mailFolderType: Int = -1
        private set
    private var backupListener: ProgressListener? = null
    /**
     * One object acts as both the status callback and the broadcast receiver handed to
     * BackupRequests.requestBackup, so every reply updates the same fields of this manager.
     */
    private val completionCallback: NetworkReceiver = object : NetworkReceiver() {
        // Handles a direct status report for one folder. On success, that folder's VMG file is
        // recorded as a file URI. On a failure with any code other than 3000, the code is mapped
        // into the error fields, which makes the next iteration of requestBackup stop. Code 3000
        // counts as neither success nor error and leaves the earlier error fields as they are.
        override fun onStatusChanged(isSuccess: Boolean, errorCode: Int, errorMsg: String) {
            Logger.logDebug { "isSuccess:$isSuccess\nerrorCode:$errorCode\nerrorMsg:$errorMsg" }
            if (isSuccess) {
                val value = Uri.fromFile(BackupRequests.getVmgFile(context, this@RequestMsgAppManager.mailFolderType)).toString()
                this@RequestMsgAppManager.exportFiles.add(value)
                Logger.logDebug { "export file uri:$value" }
            } else if (errorCode != 3000) {
                this@RequestMsgAppManager.errorCode = BackupRequests.mapErrorCode(context, errorCode, true)
                this@RequestMsgAppManager.errorMessage = BackupRequests.getErrorString(context, errorCode)
                this@RequestMsgAppManager.errorDetail = BackupRequests.getErrorMessage(context, errorCode)
            }
            this@RequestMsgAppManager.waiting = false
            val progressListener = this@RequestMsgAppManager.backupListener
            if (progressListener != null) {
                // Progress is the share of folders requested so far, in whole percent from Long
                // division; with three result codes and requestCount 2, this gives 200 / 3 = 66.
                progressListener.onContentLength(this@RequestMsgAppManager.requestCount.toLong() * 100 / BackupRequests.getResultCodes().size)
            }
        }

        // Dispatches on the intent action. The message-app actions are built by prefixing the
        // configured package name, so an unset package gives an empty prefix. Branches that finish
        // the export unregister this receiver and remove the pending timeout, while progress and
        // status branches only log or record and keep listening.
        override fun onReceive(context: Context, intent: Intent) {
            Logger.logDebug { "check application @ broadcast " + intent.action }
            // Each broadcast that arrives before the deadline restarts the five-minute timer, so
            // the limit measures silence from the app rather than the length of the whole export.
            // After a timeout, the timer is not armed again.
            if (this@RequestMsgAppManager.timedOut) {
                Logger.logError { "Request creating backup message file is timed out" }
            } else {
                this@RequestMsgAppManager.startTimer()
            }
            val sMessageApp = MigrationSettings.getMessageApplication(context) ?: ""
            var uri = ""
            val sMessageAppVersionCode = MigrationSettings.getMessageApplicationVersionCode(context)
            val action = intent.action
            if (action != null) {
                if (action == sMessageApp + ".action.RESPONSE_RCS_STATUS") {
                    val rcsStatus = intent.getIntExtra(sMessageApp + ".EXTRA_RCS_STATUS", -1)
                    // Statuses 2000 and 2001 are accepted without action. Any other value,
                    // including -1 when the extra is missing, is stored unmapped as errorCode, and
                    // the wait ends with the timer removed.
                    if (rcsStatus != 2000 && rcsStatus != 2001) {
                        this@RequestMsgAppManager.errorCode = rcsStatus
                        this@RequestMsgAppManager.errorMessage = BackupRequests.getResultString(context, rcsStatus)
                        this@RequestMsgAppManager.errorDetail = BackupRequests.getResultMessage(context, rcsStatus)
                        Logger.logError { "restore msg app error caused by plus message status:$rcsStatus" }
                        this@RequestMsgAppManager.waiting = false
                        this@RequestMsgAppManager.timeoutHandler?.removeCallbacksAndMessages(null)
                        return
                    }
                    return
                } else if (action == sMessageApp + ".action.RESPONSE_EXPORT") {
                    // A failed export reply ends the wait and stops listening. A successful reply
                    // only returns, which keeps the receiver registered until FINISH_EXPORT
                    // arrives.
                    if (!this@RequestMsgAppManager.processResponse(context, intent)) {
                        Logger.logError { "error on exporting plus message" }
                        this@RequestMsgAppManager.waiting = false
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                        this@RequestMsgAppManager.timeoutHandler?.removeCallbacksAndMessages(null)
                        return
                    }
                    return
                } else if (action == sMessageApp + ".action.FINISH_EXPORT") {
                    val exportUri = intent.getParcelableExtra<Uri>(sMessageApp + ".EXTRA_URI_EXPORT_FILE")
                    if (exportUri != null) {
                        uri = exportUri.toString()
                    }
                    if (uri.isNotEmpty()) {
                        if (!uri.contains("PlusMsgAppTempFile.backup", false)) {
                            this@RequestMsgAppManager.exportFiles.add(uri)
                        } else {
                            val value = Uri.fromFile(BackupRequests.getBackupTempFile(context)).toString()
                            this@RequestMsgAppManager.exportFiles.add(value)
                        }
                    } else if (BackupRequests.isPlusMessageApp(sMessageApp, sMessageAppVersionCode)) {
                        val exportFile = Uri.fromFile(BackupRequests.getBackupTempFile(context)).toString()
                        this@RequestMsgAppManager.exportFiles.add(exportFile)
                    }
                    Logger.logDebug { "export file uri : " + this@RequestMsgAppManager.exportFiles }
                    // The result of processResponse is not checked here; the call only fills the
                    // error fields, and the wait ends either way with progress set to 100.
                    this@RequestMsgAppManager.processResponse(context, intent)
                    this@RequestMsgAppManager.waiting = false
                    val progressListener = this@RequestMsgAppManager.backupListener
                    if (progressListener != null) {
                        progressListener.onContentLength(100)
                    }
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                    this@RequestMsgAppManager.timeoutHandler?.removeCallbacksAndMessages(null)
                    return
                } else if (action == sMessageApp + ".action.RESPONSE_CANCEL_EXPORT") {
                    this@RequestMsgAppManager.processResponse(context, intent)
                    return
                } else if (action == sMessageApp + ".action.NOTIFY_PROGRESS") {
                    if (BackupRequests.isPlusMessageApp(sMessageApp, sMessageAppVersionCode)) {
                        val requestAction = intent.getStringExtra(sMessageApp + ".EXTRA_REQUEST_ACTION")
                        val totalCount = intent.getLongExtra(sMessageApp + ".EXTRA_TOTAL_COUNT", 0)
                        val totalDone = intent.getLongExtra(sMessageApp + ".EXTRA_TOTAL_DONE", 0)
                        val thread = intent.getStringExtra(sMessageApp + ".EXTRA_THREAD")
                        val threadTotalCount = intent.getLongExtra(sMessageApp + ".EXTRA_THREAD_TOTAL_COUNT", 0)
                        val threadTotalDone = intent.getLongExtra(sMessageApp + ".EXTRA_THREAD_TOTAL_DONE", 0)
                        Logger.logDebug { "request:$requestAction\ntotalCount:$totalCount\ntotalDone $totalDone\nthread:$thread\nthreadTotalCount:$threadTotalCount\nthreadTotalDone$threadTotalDone" }
                        return
                    }
                    val totalCount = intent.getIntExtra(sMessageApp + ".extra.TOTAL_COUNT", 0)
                    val totalDone = intent.getIntExtra(sMessageApp + ".extra.TOTAL_DONE", 0)
                    Logger.logDebug { "Mail notify progress count:$totalCount doen:$totalDone" }
                    return
                } else if (action == sMessageApp + ".action.FINISH_BACKUP") {
                    val exportFile = Uri.fromFile(BackupRequests.getTempFile(context)).toString()
                    this@RequestMsgAppManager.exportFiles.add(exportFile)
                    this@RequestMsgAppManager.processResponse(context, intent)
                    this@RequestMsgAppManager.waiting = false
                    val listener = this@RequestMsgAppManager.backupListener
                    if (listener != null) {
                        listener.onContentLength(100)
                    }
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                    this@RequestMsgAppManager.timeoutHandler?.removeCallbacksAndMessages(null)
                    return
                } else if (action == sMessageApp + ".action.NOTIFY_PROGRESS") {
                    val totalCount = intent.getStringExtra(sMessageApp + ".extra.TOTAL_COUNT")
                    val totalDone = intent.getStringExtra(sMessageApp + ".extra.TOTAL_DONE")
                    Logger.logDebug { "Mail notify progress count:$totalCount doen:$totalDone" }
                    return
                } else if (action == sMessageApp + ".action.RESPONSE_START_ACTIVITY") {
                    val extras = intent.extras
                    if (extras != null) {
                        BackupRequests.startActivityFromExtras(context, extras)
                        return
                    } else {
                        Logger.logDebug { "$sMessageApp.action.RESPONSE_START_ACTIVITY has no extras." }
                        return
                    }
                } else if (action == "jp.norvemex.mb.datamigration.action.MAIL_FINISH_BACKUP") {
                    val success = intent.getBooleanExtra("jp.norvemex.mb.datamigration.extra.RESPONSE_STATUS", false)
                    var errorMsg: String? = intent.getStringExtra("jp.norvemex.mb.datamigration.extra.ERROR_MSG")
                    if (errorMsg == null) {
                        errorMsg = uri
                    }
                    val resultCode = intent.getIntExtra("jp.norvemex.mb.datamigration.extra.ERROR_CODE", 0)
                    Logger.logDebug { "isSuccess:$success\nerrorCode:$resultCode\nerrorMsg:$errorMsg" }
                    if (success) {
                        val exportFile = Uri.fromFile(BackupRequests.getVmgFile(context, this@RequestMsgAppManager.mailFolderType)).toString()
                        this@RequestMsgAppManager.exportFiles.add(exportFile)
                        Logger.logDebug { "export file uri:$exportFile" }
                    } else if (resultCode != 3000) {
                        this@RequestMsgAppManager.errorCode = BackupRequests.mapErrorCode(context, resultCode, true)
                        this@RequestMsgAppManager.errorMessage = BackupRequests.getErrorString(context, resultCode)
                        this@RequestMsgAppManager.errorDetail = BackupRequests.getErrorMessage(context, resultCode)
                    }
                    this@RequestMsgAppManager.waiting = false
                    val listener = this@RequestMsgAppManager.backupListener
                    if (listener != null) {
                        listener.onContentLength(this@RequestMsgAppManager.requestCount.toLong() * 100 / BackupRequests.getResultCodes().size)
                    }
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                    this@RequestMsgAppManager.timeoutHandler?.removeCallbacksAndMessages(null)
                    return
                } else if (action == "jp.norvemex.mb.datamigration.action.MAIL_CANCEL_BACKUP") {
                    this@RequestMsgAppManager.processResponse(context, intent)
                    return
                } else if (action == "jp.norvemex.mb.datamigration.action.MAIL_NOTIFY_PROGRESS") {
                    val totalCount = intent.getStringExtra("jp.norvemex.mb.datamigration.extra.TOTAL_COUNT")
                    val totalDone = intent.getStringExtra("jp.norvemex.mb.datamigration.extra.TOTAL_DONE")
                    Logger.logDebug { "Mail notify progress count:$totalCount doen:$totalDone" }
                    return
                } else {
                    return
                }
            } else {
                return
            }
        }
    }
    /**
     * Holds the string form of a file URI for each export file, in arrival order. requestBackup,
     * createBody and deleteBackupFiles turn each entry back into a File through URI.create, so
     * every entry must be an absolute file URI.
     */
    val exportFiles: ArrayList<String> = ArrayList()
    var packageName = ""
    /**
     * Only onTimeout sets this flag, and arming a timer clears it; while it is set, incoming
     * broadcasts no longer restart the timer.
     */
    private var timedOut = false
    /**
     * requestBackup creates this handler on the main looper before each request. Until then it is
     * null and every timer call on it does nothing, so the timeout runnable always runs on the
     * main thread.
     */
    var timeoutHandler: Handler? = null
        private set
    /**
     * requestBackup fills this from exportFiles: names receives the paths, sizes receives the file
     * lengths, and count receives the number of URIs. Later calls append to the same lists.
     */
    val exportResult: FileBatch = FileBatch(ArrayList(), ArrayList(), 0, 0)

    /**
     * Reads the reply's status, error text and code from extras whose names depend on the
     * configured message app. It stores the mapped code in errorCode even on success, and on
     * success clears errorMessage and errorDetail. It returns the status flag, which is false when
     * the extra is missing.
     */
    private fun processResponse(context: Context, intent: Intent): Boolean {
        var success: Boolean
        val sMessageApp = MigrationSettings.getMessageApplication(context) ?: ""
        var errorMsg: String? = ""
        var resultCode = 0
        if (BackupRequests.isPlusMessageApp(sMessageApp, MigrationSettings.getMessageApplicationVersionCode(context))) {
            success = intent.getBooleanExtra(sMessageApp + ".EXTRA_RESPONSE_STATUS", false)
            errorMsg = intent.getStringExtra(sMessageApp + ".EXTRA_RESPONSE_ERROR_MSG")
            resultCode = intent.getIntExtra(sMessageApp + ".EXTRA_RESPONSE_ERROR_CODE", 0)
        } else {
            // This path handles apps that are neither plus-message nor legacy mail. Only the
            // configured OEM app is understood, through the fixed datamigration extras; for any
            // other app, success is false and resultCode stays 0, so the error strings are looked
            // up for code 0.
            if (!BackupRequests.isLegacyMail(sMessageApp, MigrationSettings.getMessageApplicationVersionCode(context))) {
                if (sMessageApp.isNotEmpty() && sMessageApp == MigrationSettings.getOemMessageApplication(context)) {
                    success = intent.getBooleanExtra("jp.norvemex.mb.datamigration.extra.RESPONSE_STATUS", false)
                    errorMsg = intent.getStringExtra("jp.norvemex.mb.datamigration.extra.ERROR_MSG") ?: ""
                    resultCode = intent.getIntExtra("jp.norvemex.mb.datamigration.extra.ERROR_CODE", 0)
                } else {
                    success = false
                }
                Logger.logDebug { "isSuccess:$success\nerrorCode:$resultCode\nerrorMsg:$errorMsg" }
                this.errorCode = BackupRequests.mapErrorCode(context, resultCode, true)
                this.errorMessage = if (success) "" else BackupRequests.getErrorString(context, resultCode)
                this.errorDetail = if (success) "" else BackupRequests.getErrorMessage(context, resultCode)
                return success
            }
            // The legacy mail app uses package-prefixed extras with lower-case extra. names.
            success = intent.getBooleanExtra(sMessageApp + ".extra.RESPONSE_STATUS", false)
            errorMsg = intent.getStringExtra(sMessageApp + ".extra.RESPONSE_ERROR_MSG")
            resultCode = intent.getIntExtra(sMessageApp + ".extra.RESPONSE_ERROR_CODE", 0)
        }
        if (errorMsg == null) {
            errorMsg = ""
        }
        Logger.logDebug { "isSuccess:$success\nerrorCode:$resultCode\nerrorMsg:$errorMsg" }
        this.errorCode = BackupRequests.mapErrorCode(context, resultCode, true)
        this.errorMessage = if (success) "" else BackupRequests.getErrorString(context, resultCode)
        this.errorDetail = if (success) "" else BackupRequests.getErrorMessage(context, resultCode)
        return success
    }

    /**
     * When true, one request is sent per folder code; when false, a single request is sent with
     * folder -1. updateVMessageFlag sets it, and it is false until then.
     */
    private var vMessage: Boolean = false
    init {
        this.connectionType = DataCategory.MAIL
    }

    private fun startTimer() {
        Logger.logDebug { "update creating backup file timer" }
        // 300000 ms is five minutes.
        resetTimer(300000)
    }

    private fun resetTimer(j: Long) {
        Logger.logDebug { "set creating backup file timer" }
        // Any earlier pending timeout is removed first, so at most one timeout is queued on this
        // handler.
        this.timeoutHandler?.removeCallbacksAndMessages(null)
        this.timedOut = false
        // Fires if the message app does not report back within the given delay
        this.timeoutHandler?.postDelayed({ onTimeout() }, j)
    }

    private fun onTimeout() {
        Logger.logDebug { "creating backup file is timed out" }
        // Clearing waiting lets the polling loop in requestBackup exit, and the error code set
        // below makes that loop return false before the next folder.
        this.timedOut = true
        this.waiting = false
        val sMessageApp = MigrationSettings.getMessageApplication(this.context) ?: ""
        val sMessageAppVersionCode = MigrationSettings.getMessageApplicationVersionCode(this.context)
        // The checks run in this order, so an app matching both the plus-message and the legacy
        // mail tests gets 901.
        val i = if (BackupRequests.isPlusMessageApp(sMessageApp, sMessageAppVersionCode)) {
            901
        } else if (BackupRequests.isLegacyMail(sMessageApp, sMessageAppVersionCode)) {
            801
        } else if (sMessageApp.length > 0 && sMessageApp == MigrationSettings.getOemMessageApplication(this.context)) {
            1801
        } else {
            9901
        }
        this.errorCode = i
        this.errorMessage = BackupRequests.getErrorString(this.context, this.errorCode)
        this.errorDetail = BackupRequests.getErrorMessage(this.context, this.errorCode)
        // Asks the app to cancel the export; the reply receiver does nothing, so any answer is
        // ignored.
        BackupRequests.cancelExport2(this.context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
            }
        })
    }

    /**
     * Refreshes vMessage before the base request runs, and returns null if that request throws. It
     * always tries to remove the export files afterwards; whether they are actually deleted
     * depends on MigrationSettings.isFilesKept.
     */
    override fun execute(api: String, okhttp: OkHttpClient): Response? {
        updateVMessageFlag()
        var taskResult: Response? = null
        try {
            taskResult = super.execute(api, okhttp)
        } catch (e: Exception) {
            Logger.logError { "failed to request message application backup: $e" }
        } finally {
            deleteBackupFiles()
        }
        return taskResult
    }

    /**
     * vMessage stays true on the NFP and KIDS platforms. On other platforms, it turns false only
     * when the configured message app is not the OEM app and packageName is one of the two listed
     * packages.
     */
    fun updateVMessageFlag() {
        var useVMessage = true
        if (!(platform == "NFP" || platform == "KIDS" || "sp" == "nfp")) {
            if (MigrationSettings.getMessageApplication(this.context) != MigrationSettings.getOemMessageApplication(this.context)
                && (this.packageName == "jp.norvemex.mb.plusmessage" || this.packageName == "jp.norvemex.mb.mail")) {
                useVMessage = false
            }
        }
        this.vMessage = useVMessage
        Logger.logDebugWithTag(RequestMsgAppManager::class.java.simpleName) { "isVMessage: $vMessage" }
    }

    /**
     * Runs on the calling thread, sleeping in one-second steps until waiting is cleared. Because
     * the timeout is posted to the main looper, calling this on the main thread would block the
     * timeout from ever running. It returns !waiting, which is true once the wait loops end and
     * false on an early error exit.
     */
    fun requestBackup(): Boolean {
        var waited = 0L
        if (this.vMessage) {
            for (i in BackupRequests.getResultCodes()) {
                // This check runs before each request, so it sees any error left by the previous
                // folder. On an error, progress -1 is reported and the partial files are removed.
                if (this.errorCode != 0) {
                    this.backupListener?.onContentLength(-1)
                    deleteBackupFiles()
                    return false
                }
                this.requestCount++
                // The last folder's timer is dropped before a new handler takes over.
                this.timeoutHandler?.removeCallbacksAndMessages(null)
                // Each folder gets a fresh main-looper handler; the old handler's callbacks were
                // removed just above.
                this.timeoutHandler = Handler(this.context.mainLooper)
                startTimer()
                // This must be set before the request is sent, because the callback reads it to
                // locate this folder's VMG file.
                this.mailFolderType = i
                this.waiting = true
                BackupRequests.requestBackup(this.context, this.completionCallback, i)
                // Block until the callback or the timeout clears the waiting flag
                while (this.waiting) {
                    Thread.sleep(1000)
                    waited += 1000
                }
            }
        } else {
            this.timeoutHandler = Handler(this.context.mainLooper)
            startTimer()
            this.waiting = true
            BackupRequests.requestBackup(this.context, this.completionCallback, -1)
            while (this.waiting) {
                Thread.sleep(1000)
                waited += 1000
            }
        }
        if (this.exportFiles.size > 0) {
            Logger.logDebug { "request backup [uri:" + this.exportFiles[0] + ", error:" + this.errorMessage + ", waiting:" + waited }
        }
        // File(URI) accepts only a file: URI; any other scheme, or a relative URI, throws
        // IllegalArgumentException here.
        for (str in this.exportFiles) {
            val file = File(URI.create(str))
            this.exportResult.names.add(file.path)
            this.exportResult.sizes.add(file.length())
        }
        this.exportResult.count = this.exportFiles.size.toLong()
        return !this.waiting
    }

    /**
     * Removes each export file that exists, unless MigrationSettings.isFilesKept says to keep
     * them. Empty strings are skipped, and exportFiles itself is not cleared.
     */
    private fun deleteBackupFiles() {
        if (this.exportFiles.isNotEmpty()) {
            for (str in this.exportFiles) {
                Logger.logDebug { "delete backup file:$str keepFiles:${MigrationSettings.isFilesKept(this.context)}" }
                if (str.isNotEmpty()) {
                    val file = File(URI.create(str))
                    if (file.exists() && !MigrationSettings.isFilesKept(this.context)) {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * While an export is pending, only a cancel request is sent and the files stay on disk for a
     * later deleteBackupFiles call, such as the one in execute's finally block. Otherwise the
     * files are removed now.
     */
    override fun cancel() {
        super.cancel()
        if (this.waiting) {
            BackupRequests.cancelExport2(this.context, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                }
            })
            return
        }
        deleteBackupFiles()
    }

    /**
     * Builds the upload from the files that requestBackup produced. If the backup fails or yields
     * no files, it falls back to fixed paths: the VMG files for folder codes 0, 1 and 2 in
     * vMessage mode, or the temp file otherwise. createMultipartBody then skips any of those paths
     * whose file does not exist.
     */
    override fun createBody(): RequestBody {
        val arrayList = ArrayList<String>()
        var file: File
        if (requestBackup() && this.exportFiles.isNotEmpty()) {
            for (str in this.exportFiles) {
                if (str.isNotEmpty()) {
                    arrayList.add(File(URI.create(str)).path)
                }
            }
            return createMultipartBody(arrayList.toTypedArray(), null)
        }
        if (this.vMessage) {
            arrayList.add(BackupRequests.getVmgFile(this.context, 0).path)
            arrayList.add(BackupRequests.getVmgFile(this.context, 1).path)
            file = BackupRequests.getVmgFile(this.context, 2)
        } else {
            file = BackupRequests.getTempFile(this.context)
        }
        arrayList.add(file.path)
        return createMultipartBody(arrayList.toTypedArray(), null)
    }

    @Throws(IOException::class, JSONException::class)
    override fun createRequest(): Request {
        return createPostRequest()
    }

    /**
     * Adds one form part per path. Each part has a Content-Disposition of name=checksum with the
     * full path as the quoted filename, plus any map entries as extra parameters, and carries the
     * raw file as application/octet-stream.
     */
    override fun createMultipartBody(files: Array<String>, map: Map<*, *>?): RequestBody {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for (str in files) {
            // Once the request is canceled, the remaining paths are skipped but the loop keeps
            // going, so the body keeps only the parts added before the cancel.
            if (!isCanceled()) {
                val sb = StringBuilder("form-data; name=checksum")
                sb.append("; filename=")
                Logger.logDebug { "add file $str to multipart header" }
                appendQuotedValue(sb, str)
                if (map != null) {
                    for (entry in map.entries) {
                        // Keys and values are cast to String, so any other type throws
                        // ClassCastException.
                        sb.append("; ${entry.key as String}=${entry.value as String}")
                    }
                }
                val file = File(str)
                if (file.exists()) {
                    multipartBuilder.addPart(Headers.of("Content-Disposition", sb.toString()), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                } else {
                    // A missing file is not fatal: errorCode is set to fallbackErrorCode and the
                    // loop moves on to the next path.
                    this.errorCode = fallbackErrorCode
                }
            }
        }
        // MultipartBody.Builder.build throws IllegalStateException when no part was added, for
        // example when every file is missing or the request was canceled before the first path.
        return multipartBuilder.build()
    }
}
