package jp.norvemex.mb.datamigration.presentation.client

import fi.iki.elonen.NanoHTTPD
import app.carrier.CarrierInfo
import android.os.Build
import app.backup.request.ErrorMessages
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
open class ClientService : BaseService() {

    // infoリクエストを送り，接続先のバージョンを確認する
    suspend fun infoCheck(): Any? {
        val reqStr = "info"
        val startTime = System.currentTimeMillis()
        MigrationSettings.logProcessTime(this) { "[$deviceType] $reqStr start time: $startTime" }
        return execRequestTask(reqStr) {
            val endTime = System.currentTimeMillis()
            MigrationSettings.logProcessTime(this@ClientService) { "[$deviceType] $reqStr end time: $endTime" }
            val rsTime = endTime - startTime
            MigrationSettings.logProcessTime(this@ClientService) { "[$deviceType] $reqStr time: $rsTime" }

            val response = requestResult
            if (response != null && response.code() == NanoHTTPD.Response.Status.OK.requestStatus) {
                // The peer is accepted only when its version code is at least the device limit for
                // this device type and activeVersion does not exceed 36110000, the same value
                // reported as the source app version below.
                if (activeVersionCode >= MigrationSettings.getDeviceLimit(this@ClientService, deviceType)
                    && activeVersion <= 36110000) {
                    // Android and NFP peers skip the analytics record and onConnected; they only
                    // reset the retry counter and end the task.
                    if (deviceType != "Android" && deviceType != "NFP") {
                        val contents = CarrierInfo()
                        contents.transferResult = true
                        contents.setRemarks(resources.getString(R.string.error_text_blank))
                        contents.setSourceDeviceId(Build.MODEL + "_" + deviceName)
                        contents.setSourceDeviceName(Build.MODEL)
                        contents.setDestDeviceName(deviceName)
                        contents.setSourceAppVer(36110000)
                        contents.setDestAppVer(activeVersionCode)
                        contents.setErrorCode(0)
                        contents.setTransferType("移行元")
                        (applicationContext as DataMigrationApp).getAnalyticsManager().send(contents)
                        // Once set, the error branches below skip their analytics record, so only
                        // the first record is sent.
                        CarrierInfo.loggingEnabled = true
                        for (listener in listeners) {
                            listener.onConnected()
                        }
                        // Returning here skips the counter reset at the end, so activeCount keeps
                        // its current value.
                        return@execRequestTask
                    }
                    activeCount = 0
                    notifyExecTaskEnd()
                    return@execRequestTask
                }
                // バージョン不一致
                if (!CarrierInfo.loggingEnabled) {
                    val error = ErrorMessages.toErrorCode(601)
                    val contents = CarrierInfo()
                    contents.transferResult = false
                    contents.setSourceDeviceId(Build.MODEL + "_" + deviceName)
                    contents.setSourceDeviceName(Build.MODEL)
                    contents.setDestDeviceName(deviceName)
                    contents.setSourceAppVer(36110000)
                    contents.setDestAppVer(activeVersionCode)
                    contents.setErrorCode(601)
                    contents.setRemarks(ErrorMessages.getMessageForErrorOrDefault(this@ClientService, error))
                    contents.setTransferType("移行元")
                    (applicationContext as DataMigrationApp).getAnalyticsManager().send(contents)
                    CarrierInfo.loggingEnabled = true
                }
                for (listener in listeners) {
                    listener.onError(601)
                }
            } else {
                // リトライ上限までは再要求する
                if (activeCount < MigrationSettings.getRetryLimit(this@ClientService)) {
                    activeCount++
                    retryInfoRequest()
                    return@execRequestTask
                }
                if (!CarrierInfo.loggingEnabled) {
                    val error = ErrorMessages.toErrorCode(503)
                    val contents = CarrierInfo()
                    contents.transferResult = false
                    contents.setSourceDeviceId(Build.MODEL + "_" + deviceName)
                    contents.setSourceDeviceName(Build.MODEL)
                    contents.setDestDeviceName(deviceName)
                    contents.setSourceAppVer(36110000)
                    contents.setDestAppVer(activeVersionCode)
                    contents.setErrorCode(503)
                    // When there is no response, the suffix reads "_info_responseCode=null".
                    contents.setRemarks(ErrorMessages.getMessageForErrorOrDefault(this@ClientService, error) + "_info_responseCode=" + requestResult?.code())
                    contents.setTransferType("移行元")
                    (applicationContext as DataMigrationApp).getAnalyticsManager().send(contents)
                    CarrierInfo.loggingEnabled = true
                }
                for (listener in listeners) {
                    // Listeners receive 401 here, while the analytics record carries 503.
                    listener.onError(401)
                }
            }
            activeCount = 0
        }
    }

    // 種類ごとに転送し，失敗した場合はP2P接続を切る
    suspend fun processTypes(types: List<String>) {
        coroutineScope {
            // any stops at the first failing type other than "mail"; failed mail transfers do not
            // stop the loop. An empty list never disconnects.
            val speedTypeCompleted = types.any {
                if (isPlatformSupported) {
                    val result = processType(it)
                    if (isFailedMailProcess(result, it))
                        return@any true
                } else {
                    // Awaiting at once keeps the checks sequential, one type at a time.
                    async { apiCheck(it) }.await()
                }
                return@any false
            }
            if (speedTypeCompleted)
                (application as DataMigrationApp).getP2pManager().disconnect()
        }
    }

    private fun isFailedMailProcess(processResult: Int, type: String) = (processResult != 0 && type != "mail")

    private suspend fun processType(type: String): Int {
        // Returns the second element of execTcpTask's pair, which is treated as 0 on success.
        return withContext(Dispatchers.IO) {
            execTcpTask(type) {
                when (type) {
                    "vcard" -> MigrationSettings.setLastContactTransferTime(this@ClientService, System.currentTimeMillis())
                    "icalendar" -> MigrationSettings.setLastCalendarTransferTime(this@ClientService, System.currentTimeMillis())
                }
                notifyTypeTimeDone()
            }.second
        }
    }

    private suspend fun apiCheck(reqStr: String) {
        execRequestTask(reqStr) {
            Logger.logDebug { "check api[$reqStr] executed requestResult : $requestResult" }
            Logger.logDebug { "check api[$reqStr] response body : $responseBody" }
            try {
                val jsonObj = JSONObject(responseBody)
                // A missing id or a non-String id throws, and the catch below handles it.
                val id = jsonObj.get("id") as String
                if (id.isNotEmpty()) {
                    // An empty id skips the decode request.
                    execRequestTask("decode", id) {
                    }
                }
            } catch (e: Exception) {
                Logger.logError { "Error : failed to get receipt-Id" }
            }
            // This still runs when reading the receipt id failed, so the type is always marked
            // done.
            when (reqStr) {
                "vcard" -> MigrationSettings.setLastContactTransferTime(this@ClientService, System.currentTimeMillis())
                "icalendar" -> MigrationSettings.setLastCalendarTransferTime(this@ClientService, System.currentTimeMillis())
            }
            notifyTypeDone()
        }
    }
}
