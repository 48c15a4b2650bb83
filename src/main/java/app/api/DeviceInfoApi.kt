/*
 * Answers one device-information endpoint chosen by the api string given at construction: storage,
 * access_external or info, with any other name passed to the ApiHandler base. handleApi dispatches
 * on that string, and each create…Response method fills a JSONObject, sets the inherited
 * responseCode to OK and wraps the JSON in a fixed-length NanoHTTPD response. The info path first
 * parses the query string into this object's appVersion, minVersion, deviceType, osVersion and
 * deviceName fields. When a value is missing it logs a migration status record, and it returns the
 * same info JSON either way. The caller must set externalAccess before an access_external request
 * for it to change the answer.
 */
package app.api

import android.content.Context
import android.os.Build
import android.os.Environment
import app.backup.request.ErrorMessages
import app.carrier.CarrierInfo
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import app.progress.ProgressListener
import app.util.DeviceStateChecker
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import org.json.JSONException
import org.json.JSONObject

class DeviceInfoApi(context: Context, private val api: String) : ApiHandler(context) {

    /**
     * Read only by createAccessResponse, where on API 24 and above it turns an access answer of 0
     * into -1.
     */
    var externalAccess: Boolean = false
    /**
     * appVersion and minVersion hold the integers parsed from the last info query, with 0 for an
     * empty or non-numeric value. These fields are not reset between calls, so a parameter absent
     * from a later query keeps the earlier value.
     */
    var appVersion = 0
        private set
    var minVersion = 0
        private set
    var deviceName: String = ""
        private set
    var deviceType: String = "Android"
        private set
    var osVersion: String = "1.0"
        private set

    @Throws(JSONException::class)
    private fun createAccessResponse(): Response {
        val json = JSONObject()
        // access is 1 when the SDK is below 21 or at least 30, or when the app already holds
        // persisted URI permissions. Otherwise it is 0, or -1 if externalAccess is set and the SDK
        // is at least 24. For example, SDK 28 with no persisted permissions gives -1 with
        // externalAccess and 0 without, while SDK 30 gives 1.
        val sdk = Build.VERSION.SDK_INT

        // アプリからのアクセス可否判定
        val access =
            if (sdk >= Build.VERSION_CODES.LOLLIPOP && sdk < Build.VERSION_CODES.R &&
                context.contentResolver.persistedUriPermissions.size <= 0 && "sp" != "nfp"
            ) {
                if (externalAccess && sdk >= Build.VERSION_CODES.N) -1 else 0
            } else {
                1
            }
        json.put("access", access)
        // Sets the inherited responseCode, which is also the status handed to the response built
        // below.
        responseCode = Response.Status.OK
        val ret =
            NanoHTTPD.newFixedLengthResponse(responseCode, "application/json", json.toString())

        return ret
    }

    @Throws(JSONException::class)
    private fun createInfoResponse(): Response {
        val startTime = System.currentTimeMillis()

        // This local deviceType shadows the property, so the response reports this local value,
        // not the devicetype parsed from an info query.
        var deviceType = "Android"
        if ("sp" == "nfp") {
            deviceType = "NFP"
        }

        val json = JSONObject()
        json.put("devicetype", deviceType)
        // devicename and os_version describe this device through Build, while app_version_name and
        // app_version are fixed literals.
        json.put("devicename", Build.MODEL)
        json.put("os_version", Build.VERSION.RELEASE)
        json.put("app_version_name", "1.10.0")
        json.put("app_version", 36110000)
        // Minimum versions come from MigrationSettings, with one lookup for each platform name:
        // Android, iOS, NFP and KIDS.
        json.put("min_android_version", MigrationSettings.getMinVersion(context,"Android"))
        json.put("min_ios_version", MigrationSettings.getMinVersion(context,"iOS"))
        json.put("min_nfp_version", MigrationSettings.getMinVersion(context,"NFP"))
        json.put("min_kids_version", MigrationSettings.getMinVersion(context,"KIDS"))
        responseCode = Response.Status.OK
        val ret =
            NanoHTTPD.newFixedLengthResponse(responseCode, "application/json", json.toString())

        val endTime = System.currentTimeMillis()
        // The message is passed as a lambda, so its string is built only if MigrationSettings
        // invokes it.
        MigrationSettings.logProcessTime(context,{"Process time to createInfoResponse: ${endTime - startTime}"})

        return ret
    }

    @Throws(JSONException::class)
    private fun createStorageResponse(): Response {
        val json = JSONObject()
        // The four values are fetched independently, so available_sd_storage is sent even when
        // mount_sd_storage is false.
        json.put("available_storage", DeviceStateChecker.getInternalFreeBytes(context))
        json.put("external_storage_removable", Environment.isExternalStorageRemovable())
        val hasExternalStorage = DeviceStateChecker.hasMountedRemovableStorage(context)
        json.put("mount_sd_storage", hasExternalStorage)
        json.put("available_sd_storage", DeviceStateChecker.getRemovableFreeBytes(context))
        responseCode = Response.Status.OK
        val ret =
            NanoHTTPD.newFixedLengthResponse(responseCode, "application/json", json.toString())

        return ret
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun handleApi(session: IHTTPSession, listener: ProgressListener): Response? {
        // Chooses the response by the api string. The info branch returns from inside the when, so
        // only the other branches reach the final return.
        val res = when (api) {
            "storage" -> createStorageResponse()
            "access_external" -> createAccessResponse()
            "info" -> {
                Logger.logDebug { "receive info api with query{" + session.queryParameterString + "}" }

                val startTime = System.currentTimeMillis()

                // app_version
                // min_android_version or min_nfp_version
                // devicetype
                // os_version
                // devicename
                var empty = false
                var key = ""
                // Each piece is matched by prefix, so parameter names must match exactly. A value
                // containing '=' keeps only the part before the second sign; for example,
                // app_version=1=2 yields 1.
                val queries = session.queryParameterString.split("&")
                // An empty query string splits into a single empty piece, which this check treats
                // as no parameters. Parameters that are simply absent never set empty; only an
                // all-empty query or a listed parameter with no value does.
                if(queries.any { it.isNotEmpty() }){
                    for (query in queries) {
                        val minVersionKey = if ("sp" == "nfp") {
                            "min_nfp_version"
                        } else {
                            "min_android_version"
                        }
                        if (query.startsWith("app_version=")) {
                            val params = query.split("=")
                            // A value that is not an integer becomes 0. For example,
                            // app_version=abc gives 0 without setting empty, while app_version=
                            // gives 0, sets empty and sets key to info_app_version.
                            appVersion = if(params.size > 1) params[1].toIntOrNull() ?: 0 else 0
                            if(params.size < 2 || params[1].isEmpty()) {
                                key = "info_app_version"
                                // When several parameters are empty, key keeps the name of the
                                // last one seen, so only that name reaches the remarks.
                                empty = true
                            }
                        }else if (query.startsWith("$minVersionKey=")) {
                            val params = query.split("=")
                            minVersion = if(params.size > 1) params[1].toIntOrNull() ?: 0 else 0
                            if(params.size < 2 || params[1].isEmpty()) {
                                key = "info_$minVersionKey"
                                empty = true
                            }
                        } else if (query.startsWith("devicetype=")) {
                            val params = query.split("=")
                            // Because the piece starts with devicetype=, the split always has at
                            // least two parts, so devicetype= with nothing after it stores an
                            // empty string. os_version and devicename behave the same way.
                            deviceType = if(params.size > 1) params[1] else "Android"
                            if(params.size < 2 || params[1].isEmpty()) {
                                key = "info_devicetype"
                                empty = true
                            }
                        } else if (query.startsWith("os_version=")) {
                            val params = query.split("=")
                            osVersion = if(params.size > 1) params[1] else "1.0"
                            if(params.size < 2 || params[1].isEmpty()) {
                                key = "info_os_version"
                                empty = true
                            }
                        } else if (query.startsWith("devicename=")) {
                            val params = query.split("=")
                            deviceName = if(params.size > 1) params[1] else ""
                            if(params.size < 2 || params[1].isEmpty()) {
                                key = "info_devicename"
                                empty = true
                            }
                        }
                    }
                } else {
                    // Reached for a query with no non-empty piece. key stays blank here, so the
                    // remarks end with a bare underscore.
                    empty = true
                }

                if (empty) {
                    // A missing value is recorded as a disabled migration status with error 503
                    // and handed to the application's analytics manager. The info response below
                    // is still returned with OK.
                    val errorCode = ErrorMessages.toErrorCode(503)

                    val carrierInfo = CarrierInfo()
                    carrierInfo.enabled = false
                    carrierInfo.remarks =
                        ErrorMessages.getMessageForErrorOrDefault(context, errorCode) + "_" + key
                    // The source name joins the peer name from the query with this device's model,
                    // so A and B give A_B. destAppVersionCode repeats the app_version literal used
                    // in createInfoResponse.
                    carrierInfo.sourceDeviceName = deviceName + "_" + Build.MODEL
                    carrierInfo.sourceTerminalName = deviceName
                    carrierInfo.destTerminalName = Build.MODEL
                    carrierInfo.sourceAppVersionCode = appVersion
                    carrierInfo.destAppVersionCode = 36110000
                    carrierInfo.errorCode = 503
                    carrierInfo.updateTimestamp()
                    carrierInfo.directionValue = "移行先"
                    (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(carrierInfo)
                    // This flag lives on the CarrierInfo companion, so it is shared state and not
                    // specific to this record.
                    CarrierInfo.loggingEnabled = true
                }

                val ret = createInfoResponse()

                val endTime = System.currentTimeMillis()
                // The timing covers query parsing, any status logging and building the info
                // response.
                MigrationSettings.logProcessTime(context,{"Process time to handleApi for GET_API_INFO: ${endTime - startTime}"})

                return ret
            }
            else -> super.handleApi(session, listener)
        }

        return res
    }
}
