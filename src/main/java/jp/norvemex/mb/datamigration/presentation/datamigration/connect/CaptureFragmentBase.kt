/*
 * Base fragment for a QR-capture connection screen: it reads scanned owner info as JSON from
 * ownerInfo, checks it against the hosting activity's role and OS, and then either opens an error
 * screen or passes it to the app's p2p manager to reconnect. The host must implement
 * OnConnectionListener. onAttach stores it and resets the flags, and onDetach clears pending
 * callbacks. A main-thread handler runs a three-minute timeout that starts with the first scan.
 * The companion picks capture size and frame rate from the device model and SDK level.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.connect

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.carrier.CarrierInfo
import app.backup.request.ErrorMessages
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.ErrorActivity
import org.json.JSONException
import org.json.JSONObject
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
open class CaptureFragmentBase : BaseFragment() {

    /**
     * Set in onAttach and nulled in onDetach; calls use safe calls, so they are dropped while
     * detached.
     */
    open var listener: OnConnectionListener? = null
    /**
     * Set true after the first accepted start, so later startConnection calls do nothing.
     */
    var completed = false
    var ownerInfo = ""
    var skipDataSync = false
        set(value) {
            field = value
            // Cancels the pending connection timeout
            if (value) {
                handler.removeCallbacksAndMessages(null)
            }
        }
    /**
     * Debounce flag: set when a scan is accepted and cleared 3 seconds later by resetProcessing,
     * so repeat scans within that window are ignored.
     */
    private var processing = false
    private var timeoutScheduled = false
    private val handler = Handler(Looper.getMainLooper())

    private fun scheduleTimeout() {
        // Keeps repeated scans from stacking timeouts; the flag is cleared when the timeout fires
        // or on detach.
        if (timeoutScheduled) return
        timeoutScheduled = true
        // 3 * 60 * 1000 = 180000 ms, three minutes.
        handler.postDelayed({ onTimeout() }, 3 * 60 * 1000L)
    }

    private fun onTimeout() {
        // Clearing the flag lets a later scan arm a new timeout; the cast requires the host to be
        // DataMigrationActivity.
        timeoutScheduled = false
        (activity as DataMigrationActivity).showErrorActivity(401, true, null)
    }

    private fun resetProcessing() {
        processing = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host cannot receive connection callbacks.
        if (context !is OnConnectionListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        listener = context
        // Resets per attach, so a reattached fragment starts with no debounce, no timeout and sync
        // enabled.
        processing = false
        timeoutScheduled = false
        skipDataSync = false
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the timeout and any other posted callback, so nothing fires against a detached
        // fragment.
        handler.removeCallbacksAndMessages(null)
        timeoutScheduled = false
        listener = null
    }

    /**
     * Hook for subclasses; startConnection calls it after discovery starts and before listener
     * notification.
     */
    open fun onPrepare() = Unit

    interface OnConnectionListener {
        fun onConnectStart()
        fun onReset()
        fun onError()
        fun onRetry()
        fun onDisconnect()
    }

    fun startConnection() {
        if (ownerInfo.isNotEmpty()) {
            synchronized(completed) {
                if (!completed) {
                    Logger.logDebugWithTag(TAG) { "discover destination device." }
                    MigrationSettings.logProcessTime(requireContext()) { "Connection start timing: ${System.currentTimeMillis()}" }
                    (activity!!.application as DataMigrationApp).p2pManager.discoverPeers()
                    onPrepare()
                    listener?.onConnectStart()
                    completed = true
                }
            }
        } else {
            Toast.makeText(activity!!, "オーナー情報を入力してください", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logDebugWithTag(TAG) { "onActivityResult() with code:$requestCode result:$resultCode data:${data?.data}" }
        // 1006 is the request code used to launch ErrorActivity below; on return the listener is
        // reset and then asked to retry.
        if (requestCode == 1006) {
            listener?.onReset()
            listener?.onRetry()
        }
    }

    @Throws(JSONException::class)
    fun handleScannedOwnerInfo() {
        Logger.logDebugWithTag(TAG) { "check owner Info : $ownerInfo" }
        scheduleTimeout()
        if (ownerInfo.isNotEmpty() && !processing) {
            processing = true
            // The no-argument Handler binds to the calling thread's looper.
            Handler().postDelayed(::resetProcessing, 3000)
            // Malformed JSON, or a missing "os" or "role" key, throws JSONException to the caller;
            // "model_name" is optional and defaults to empty.
            val jsonObject = JSONObject(ownerInfo)
            val os = jsonObject.getInt("os")
            val role = jsonObject.getInt("role")
            val modelName =
                if (jsonObject.has("model_name")) jsonObject.getString(
                    "model_name"
                ) else ""
            val roleNow = (activity as DataMigrationActivity).roleNow
            val osTypeNow = (activity as DataMigrationActivity).osTypeNow
            Logger.logDebugWithTag(TAG) {
                "read json with qr from[role:$role, os:$os] this[role:$roleNow, os:$osTypeNow]"
            }
            // Proceeds only with the same OS and the opposite role: for example, roleNow 1 with
            // scanned role 1 fails, as does a different os.
            if (os != osTypeNow || role == roleNow) {
                listener?.onReset()

                val error = ErrorMessages.toErrorCode(303)

                // Builds an analytics record for error 303, naming both devices by model.
                var carrierInfo = CarrierInfo()
                carrierInfo.enabled = false
                carrierInfo.sourceDeviceName = Build.MODEL + "_" + modelName
                carrierInfo.sourceTerminalName = Build.MODEL
                carrierInfo.destTerminalName = modelName
                carrierInfo.sourceAppVersionCode = 36110000
                carrierInfo.destAppVersionCode = 0
                carrierInfo.errorCode = 303
                carrierInfo.remarks = (
                    ErrorMessages.getMessageForErrorOrDefault(requireContext(), error)
                )
                carrierInfo.directionValue = "移行元"
                (activity?.application as DataMigrationApp?)?.analyticsManager?.logMigrateStatus(carrierInfo)
                CarrierInfo.loggingEnabled = true

                val errorIntent = Intent(activity!!, ErrorActivity::class.java)
                errorIntent.putExtra(
                    "extra_error_code",
                    303
                )
                errorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Launching for a result routes the return through onActivityResult to reset and
                // retry.
                startActivityForResult(errorIntent, 1006)
            } else if (!skipDataSync) {
                (activity!!.application as DataMigrationApp).p2pManager.parseOwnerInfo(ownerInfo)
                (activity!!.application as DataMigrationApp).p2pManager.reconnect()
            }
        }
    }

    companion object {
        private val TAG = CaptureFragmentBase::class.java.simpleName

        // Models that always use the low capture resolution and frame rate
        private val specialModels = listOf(
            "A101XM",
            "A101SH",
            "LP-01",
            "A202SH",
            "A208SH",
            "LP-02",
            "Pixel 6",
            "Pixel 6 Pro",
            "Pixel 6a"
        )
        /**
         * Evaluated once when the companion is initialized.
         */
        val isSpecialModel: Boolean = Build.MODEL in specialModels
        /**
         * Example: a Pixel 6 on SDK 34 gets 640x480 at 5 fps; an unlisted model on SDK 33 gets
         * 1920x1440 at 25 fps.
         */
        val imageWidth = if (isSpecialModel || Build.VERSION.SDK_INT < 33) 640 else 1920
        val imageHeight = if (isSpecialModel || Build.VERSION.SDK_INT < 33) 480 else 1440
        val frameRate = if (isSpecialModel || Build.VERSION.SDK_INT < 33) 5 else 25
    }
}
