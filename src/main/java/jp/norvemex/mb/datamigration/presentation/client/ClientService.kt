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
import migration.MigrationContent
import app.backup.request.TransferError
import network.HttpResponse
import app.media.ApiRequest
import app.media.ContentItemHolder
import app.transfer.ConnectionManager
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
class ClientService : DataMigrationService() {
    private var newVersionMailPackageName = ""
    private var newVersionMailVersionName = ""
    private var newVersionMailVersionCode = 0
    private var newVersionMailDisabled = false

    /**
     * Read-only views of the newVersionMail fields, used by the mail log messages below.
     */
    protected val mailPackageName get() = newVersionMailPackageName
    protected val mailVersionName get() = newVersionMailVersionName
    protected val mailVersionCode get() = newVersionMailVersionCode
    protected val mailDisabled get() = newVersionMailDisabled

    private var retryCount = 0

    private val progressListeners: MutableList<ProgressListener> = ArrayList()

    private val selectedContents: HashMap<String, MigrationContent> = HashMap()

    /**
     * In the exchange-apps flow, onDone signals success and onProgress carries a failure code.
     */
    interface ProgressListener {
        fun onProgress(code: Int)

        fun onDone()
    }

    private fun requestExchangeApps() {
        // Each call builds a fresh scope on the IO dispatcher. startTime is taken inside it, so
        // every retry measures only its own round trip.
        CoroutineScope(Dispatchers.IO).launch {
            coroutineScope {
                val startTime = System.currentTimeMillis()
                execRequestTask("exchange-apps", ExchangeAppsRequestCallback(startTime, this@ClientService))
            }
        }
    }

    /**
     * The value printed after "httpResultCode=" is the selected content's retryCount. It prints
     * null when selectedContents has no entry for the connection type.
     */
    class TaskResultCodeMessage(task: ApiRequest, context: ClientService) : Lambda<String>(0), Function0<String> {
        val task: ApiRequest = task
        val context: ClientService = context

        override fun invoke(): String {
            val content = this.context.selectedContents[task.connectionType]

            return ("task[" + task.connectionType
                    + "] result code: " + task.responseCode
                    + " / selectedContents[" + task.connectionType
                    + "].httpResultCode=" + content?.retryCount)
        }
    }

    internal class RequestAppListTimeMessage(context: ClientService, time: Long) : Lambda<String>(0), Function0<String> {
        val start: Long
        val context: ClientService = context

        init {
            this.start = time
        }

        override fun invoke(): String {
            // retryCount is read when the text is built, so it shows the count at that moment.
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

        override fun invoke(holder: ContentItemHolder) {
            execRequestTask(holder)
        }

        fun execRequestTask(holder: ContentItemHolder) {
            // Elapsed time since this attempt started. For example, started at 1000 and now 1750
            // gives 750 ms.
            val time: Long = System.currentTimeMillis() - this.startTime

            MigrationSettings.logProcessTime(this.context, RequestAppListTimeMessage(this.context, time))

            val info: CarrierInfo = CarrierInfo()
            // A null source makes the safe call yield null, which never equals the OK code, so a
            // missing response takes the failure path.
            if (holder.source?.resultCode == HttpResponse.Status.StatusLevel.OK.code) {

                // Report analytic
                info.isStatus = true


                info.remarks = context.resources.getString(R.string.error_text_blank)
                // Model and device name joined by an underscore, for example "X1" and "Phone" give
                // "X1_Phone".
                info.sourceDeviceName = Build.MODEL + "_" + context.deviceName
                info.sourceTerminalName = Build.MODEL
                info.destTerminalName = context.deviceName
                info.sourceAppVersionCode = 36110000
                info.destAppVersionCode = context.appVersionCode
                info.errorCode = 0
                // The same fixed direction label is written on both the success and failure
                // records.
                info.setAppTransferDirection("移行元")
                (context.applicationContext as DataMigrationApp).analyticsManager.record(info)
                CarrierInfo.isLoggingEnabled = true


                Logger.logDebug(MailPackageNameMessage(this.context))

                Logger.logDebug(MailVersionNameMessage(this.context))

                Logger.logDebug(MailVersionCodeMessage(this.context))

                Logger.logDebug(MailAppDisabledMessage(this.context))
                // onDone is sent only on success. Failure after the last retry goes to onProgress
                // instead.
                for (l in context.progressListeners) {
                    l.onDone()
                }

            } else {
                // Each retry reissues the request and returns early, so the reset below is skipped
                // and the count keeps growing across attempts. Listeners hear nothing until the
                // request succeeds or the limit is reached.
                if (context.retryCount < MigrationSettings.getRetryLimit(context)) {
                    context.retryCount = context.retryCount + 1

                    context.requestExchangeApps()
                    return

                }


                // The failure report is recorded only while the flag is false. Both branches set
                // it after recording, so once any report has been recorded, later failures add no
                // record while it stays true. The success branch records every time.
                if (!CarrierInfo.isLoggingEnabled) {
                    val error: TransferError = ErrorMessages.toErrorCode(503)
                    info.isStatus = false


                    // Example: the default message for the error, then "_exchange-apps
                    // responseCode=500". A null source prints "null" as the code.
                    info.remarks = ErrorMessages.getMessageForErrorOrDefault(
                            context, error
                    ) + "_exchange-apps responseCode=" + holder.source?.resultCode
                    info.sourceDeviceName = Build.MODEL + "_" + context.deviceName
                    info.sourceTerminalName = Build.MODEL
                    info.destTerminalName = context.deviceName
                    info.sourceAppVersionCode = 36110000
                    info.destAppVersionCode = context.appVersionCode

                    // Kept equal to the code passed to toErrorCode above, so the remarks text and
                    // errorCode describe the same error.
                    info.errorCode = 503
                    info.setAppTransferDirection("移行元")
                    (context.applicationContext as DataMigrationApp).analyticsManager.record(info)
                    CarrierInfo.isLoggingEnabled = true

                }

                for (l in context.progressListeners) {
                    // Only reached when retries are exhausted. It reports code 401 to every
                    // listener whether or not an analytics record was written.
                    l.onProgress(401)
                }

            }


            // Runs only after success or after retries are used up, so the next exchange-apps
            // request starts counting from zero again.
            context.retryCount = 0
        }
    }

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
            // Requires at least one connection, with the first being a ServerConnection. Otherwise
            // the index or the cast throws while the message is built.
            val conn = context.transferManager.connections[0] as ConnectionManager.ServerConnection
            // The rate is truncated toward zero, so 12.9 prints as 12.
            return ("api[" + this.api + "] size:" + conn.totalSize + " time:" + this.start + " rate:" + this.rate.toLong())
        }
    }

    internal object ErrorOccurredMessage : Lambda<String>(0), Function0<String> {
        override fun invoke(): String {
            return "Error occurred: "
        }
    }

    internal class TaskResponseMessage(task: ApiRequest, holder: Ref.ObjectRef<ContentItemHolder>) : Lambda<String>(0), Function0<String> {
        val task: ApiRequest = task
        val holder: Ref.ObjectRef<ContentItemHolder> = holder

        /**
         * Reads holder.element at invoke time, so it shows whatever the ref holds then, not at
         * construction.
         */
        override fun invoke(): String {
            return "${task.connectionType} result code:${holder.element.result?.resultCode}"
        }
    }

    internal class TaskIndexResultCodeMessage(task: ApiRequest, index: Int, holder: ContentItemHolder) : Lambda<String>(0), Function0<String> {
        val task: ApiRequest = task
        val index: Int = index
        val holder: ContentItemHolder = holder

        override fun invoke(): String {
            return "${task.connectionType}[" + index + "] result code:" + holder.result?.resultCode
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

    internal class ExecTcpTaskTimeMessage(api: String, end: Long, start: Long) : Lambda<String>(0), Function0<String> {
        val api: String = api
        val end: Long = end
        val start: Long = start

        override fun invoke(): String {
            return "Process time to execTcpTask[" + api + "]: " + (end - start)
        }
    }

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

    internal class FileListMessage(index: Int, fileList: List<FileBatch>) : Lambda<String>(0), Function0<String> {
        val index: Int = index
        val fileList: List<FileBatch> = fileList

        override fun invoke(): String {
            // index must lie within fileList. The size is formatted for display, while totalSize
            // is printed raw as the count.
            return ("FileList[" + index + "]: size=" + FileSizeFormatter.formatSize(
                fileList[index].size
            ) + ", count==" + fileList[index].count)
        }
    }

    internal class RequestDeviceInfoStartMessage(context: ClientService, time: Long) : Lambda<String>(0), Function0<String> {
        val context: ClientService = context
        val time: Long = time

        override fun invoke(): String {
            // retryCount is read when the text is built, not when this object is created.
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
