/*
 * Runs the migration screens in a single container. The Next button, back handling and fragment
 * callbacks move through permission, OS and role choice, download request, standby, QR
 * preparation, pairing or scanning, storage and data choice, check, transfer and restore. After
 * the QR step the roles part. The receiving phone binds ServerService, creates the peer-to-peer
 * group and shows its encrypted owner info as a QR code. The sending phone scans that code, binds
 * ClientService once the link is up and starts the info check. roleNow, osTypeNow and boundService
 * decide which branch each callback takes, and currentDialog keeps at most one dialog on screen.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.accounts.Account
import android.content.ComponentName
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.net.wifi.p2p.WifiP2pGroup
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.backup.request.ErrorMessages
import app.carrier.CarrierInfo
import app.transfer.ConnectionManager
import app.transfer.P2pConnectionManager
import base.BaseActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.client.ClientService
import jp.norvemex.mb.datamigration.presentation.datamigration.camera2.CaptureFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.CaptureFragmentBase
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.PairingFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.QRPreparationFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.WaitingFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.PermissionFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.SelectOsFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.SelectRoleFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.StandbyFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.DataCheckFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.DataSelectFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.ExternalDataSelectFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.RestoreFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.StorageSelectFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.TransferringFragment
import jp.norvemex.mb.datamigration.presentation.server.ServerService
import jp.norvemex.mb.datamigration.presentation.view.dialog.AlertDialog
import jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog.Companion as DescriptionDialogs
import jp.norvemex.mb.datamigration.presentation.view.dialog.ProgressDialog
import jp.norvemex.mb.datamigration.presentation.view.dialog.SelectAccountDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import restore.server.RestoreServer
import java.io.IOException
import org.json.JSONException
import app.util.AesCipher.companion as AesCipher
import app.util.DeviceStateChecker
import app.backup.request.RateTable.Companion as RateTables
import app.util.Logger.companion as Logger

/**
 * Hosts the migration's screens, one at a time, and binds the service of the chosen role: the
 * sending phone's ClientService or the receiving phone's ServerService.
 */
class DataMigrationActivity : BaseActivity(), SelectOsFragment.OsSelectionListener,
    SelectRoleFragment.RoleSelectionListener, PermissionFragment.PermissionResultListener,
    RequestDLFragment.OnFragmentInteractionListener, CaptureFragmentBase.OnConnectionListener,
    DataCheckFragment.OnFragmentInteractionListener, RestoreFragment.RestoreListener,
    TransferringFragment.OnTransferInteractionListener, StorageSelectFragment.OnStorageSelectListener,
    FinishTransferringFragment.OnFragmentInteractionListener, P2pConnectionManager.ConnectionListener {

    /** 1 sends, 2 receives, 0 not chosen yet. */
    var roleNow = 0
    /** 1 the other phone is an iPhone, 2 it is an Android phone, 0 not chosen yet. */
    var osTypeNow = 0
    /**
     * bind refuses a second service, so after a connection only one of these two references is
     * set.
     */
    var clientService: ClientService? = null
    var serverService: ServerService? = null
    /** The class name of the service that is bound, empty when none. */
    var boundService = ""
    /** The storage screen's choice: the phone's own data, the SD card's media. */
    private var internalSelected = true
    private var externalSelected = false
    /**
     * The one dialog on screen; showDialog dismisses it before showing another.
     */
    private var currentDialog: DialogFragment? = null
    /**
     * The encrypted owner info last drawn as a QR code.
     */
    private var ownerInfo = ""
    /**
     * Makes the QR guide dialog appear only once for each activity instance.
     */
    private var qrGuideShown = false
    /**
     * Posts fragment changes to the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The binder's type tells which service connected, and onServiceBound then wires up
            // the listener for that service.
            when (binder) {
                is ClientService.LocalBinder -> clientService = binder.getService()
                is ServerService.LocalBinder -> serverService = binder.service
            }
            onServiceBound()
        }

        // Both references are cleared, but boundService stays set, so back still asks before
        // ending the migration.
        override fun onServiceDisconnected(name: ComponentName) {
            clientService = null
            serverService = null
        }
    }

    private val app get() = application as DataMigrationApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_migration)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar_data_migration))
        DeviceStateChecker.loadMessageAppInfo(this)
        findViewById<Button>(R.id.button_next).setOnClickListener { onNext() }
        findViewById<Button>(R.id.button_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // The on-screen back button calls the dispatcher, so both it and the system back go
        // through onBack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
        // Registered here and removed in onDestroy, so pairing events reach this activity for its
        // whole life.
        app.p2pManager.addListener(this)
        // Only a fresh start shows the first screen; after recreation, the fragment manager
        // restores the current one.
        if (savedInstanceState == null) show(PermissionFragment())
    }

    /** Back leaves a screen; once the phones pair, it asks whether to end the migration. */
    private fun onBack() {
        // The order matters. Once a service is bound, back never pops a screen and instead asks to
        // end the migration. Before that, it pops one screen, and on the first screen it closes
        // the activity.
        when {
            boundService.isNotEmpty() -> showRequestCancelDialog()
            supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
            else -> finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.logDebug(ResumeLog)
    }

    override fun onDestroy() {
        Logger.logDebug(DestroyLog)
        app.p2pManager.removeListener(this)
        // Unbinds only when something is bound, because unbind checks boundService.
        unbind()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logDebug(ActivityResultDataLog(requestCode, resultCode, data))
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The screen now in the container; show and the callbacks branch on its type.
     */
    private val current: Fragment? get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun show(fragment: Fragment, args: Bundle? = null) {
        fragment.arguments = args
        // Every new screen starts with Next enabled, so screens that need a choice turn it off
        // again afterwards.
        setNextEnabled(true)
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
        // the permission screen is passed once: back from the first choice leaves
        if (current != null && current !is PermissionFragment) transaction.addToBackStack(null)
        // commit runs later. Where the new screen must be current at once, callers follow with
        // executePendingTransactions.
        transaction.commit()
    }

    /** Next leads from each preparation screen to the one after it. */
    private fun onNext() {
        // Each branch checks the current screen's type. Screens not listed, such as pairing or
        // transfer, ignore Next.
        when (current) {
            is PermissionFragment -> (current as PermissionFragment).checkPermissions()
            is SelectOsFragment -> {
                Logger.logDebug(OsSelectedLog(osTypeNow))
                // The role screen is skipped when a role is already set; for example, roleNow 2
                // goes straight to the download request.
                if (roleNow == 0) show(SelectRoleFragment()) else showRequestDL()
            }
            is SelectRoleFragment -> showRequestDL()
            is RequestDLFragment -> show(StandbyFragment())
            is StandbyFragment -> show(QRPreparationFragment(), arguments())
            is QRPreparationFragment -> if (roleNow == 2) startPairing() else show(captureFragment())
            is StorageSelectFragment -> if (internalSelected) show(DataSelectFragment()) else showExternalDataSelect()
            is DataSelectFragment -> if (externalSelected) showExternalDataSelect() else showDataCheck()
            is ExternalDataSelectFragment -> showDataCheck()
            is DataCheckFragment -> startSending()
            else -> Unit
        }
    }

    private fun showRequestDL() {
        show(RequestDLFragment(), arguments())
    }

    /** The choices so far, under the keys that the screens read. */
    private fun arguments() = Bundle().apply {
        // Both keys carry 0 while the choice is not yet made.
        putInt("key_os", osTypeNow)
        putInt("key_role", roleNow)
    }

    override fun setSelectedOs(os: Int) {
        osTypeNow = os
    }

    override fun setSelectedRole(role: Int) {
        Logger.logDebug(RoleSelectedLog(role))
        roleNow = role
        // The role is kept here for branching and is also handed to the peer-to-peer manager.
        app.p2pManager.role = role
    }

    /** On the storage screen, whether the SD card's media are chosen; elsewhere, Next itself. */
    override fun setNextEnabled(enabled: Boolean) {
        // On the storage screen, the flag stands for the SD-card choice, and Next stays on while
        // either storage is chosen. With internalSelected true and enabled false, Next is still
        // enabled.
        if (current is StorageSelectFragment) {
            Logger.logDebug(ExternalStorageSelectedLog(enabled))
            externalSelected = enabled
        }
        findViewById<Button>(R.id.button_next).isEnabled = enabled || (current is StorageSelectFragment && internalSelected)
    }

    /** Whether the phone's own data are chosen on the storage screen. */
    override fun setSelectionEnabled(enable: Boolean) {
        Logger.logDebug(InternalStorageSelectedLog(enable))
        internalSelected = enable
        // Next is on when either choice holds, so clearing the internal choice while the external
        // one is set keeps it enabled.
        findViewById<Button>(R.id.button_next).isEnabled = enable || externalSelected
    }

    override fun onPermissionsGranted() {
        // The type check ignores a grant that arrives after the permission screen has been left.
        if (current is PermissionFragment) show(SelectOsFragment(), arguments())
    }

    override fun onInstallReturned() {
        show(StandbyFragment())
    }

    /** The receiving phone: its server, then its group, whose owner info the QR code shows. */
    private fun startPairing() {
        Logger.logDebug(StartPairingLog)
        show(PairingFragment())
        // show has just turned Next on, so it is turned off after it for the pairing wait.
        setNextEnabled(false)
        // ServerService is bound first; the group's info then comes back through onGroupInfo.
        bind(ServerService::class.java)
        app.p2pManager.createGroup()
    }

    private fun stopPairing() {
        Logger.logDebug(StopPairingLogger)
        app.p2pManager.removeGroupOrStop()
    }

    override fun onGroupInfo(info: WifiP2pGroup, ownerAddress: String) {
        Logger.logDebug(OwnerInfoLog(ownerAddress, info))
        // Only the receiving phone on the pairing screen draws the QR code; group info at any
        // other time is only logged.
        if (roleNow != 2 || current !is PairingFragment) return
        // status is the analytics record, and it is logged once whether the QR code was drawn or
        // not.
        val status = CarrierInfo().apply {
            sourceTerminalName = "-"
            destTerminalName = Build.MODEL
            destAppVersionCode = 36110000
            directionValue = "移行先"
        }
        try {
            // The owner info, built with the ports from pickPorts, is encrypted before it goes
            // into the QR code, and the same text is kept in ownerInfo.
            ownerInfo = AesCipher.encrypt(app.p2pManager.buildOwnerInfo(ConnectionManager.pickPorts()))
            findViewById<ImageView>(R.id.image_owner_info).apply {
                setImageBitmap(qrCode(ownerInfo))
                visibility = View.VISIBLE
            }
            app.analyticsManager.logQrGeneration(status)
        } catch (e: WriterException) {
            // Only a WriterException from encoding the QR code is caught. The record is marked
            // failed with code 201 before logging, and the error screen also ends the pairing.
            status.enabled = false
            status.errorCode = 201
            status.remarks = ErrorMessages.getMessageForErrorOrDefault(this, ErrorMessages.fromCode(201))
            app.analyticsManager.logQrGeneration(status)
            showErrorActivity(201, true, e)
        }
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        Logger.logDebug(ConnectionChangeLog(connected))
        // The app-wide flag follows every change before the role decides what happens next.
        app.setP2pConnected(connected)
        // Connected and sending binds ClientService. Connected and receiving hides the QR code and
        // waits. A disconnect while a service is bound asks to end, and a disconnect before that
        // does nothing.
        when {
            connected && roleNow == 1 -> bind(ClientService::class.java)
            connected -> {
                findViewById<ImageView>(R.id.image_owner_info).visibility = View.GONE
                show(WaitingFragment())
            }
            boundService.isNotEmpty() -> showDisconnectDialog()
        }
    }

    override fun onPeersChanged() = Unit

    override fun onError(reason: Int, message: String) {
        Logger.logError { "p2p error $reason: $message" }
    }

    override fun onConnectionFailed() {
        Logger.logError(ConnectionFailedLog)
        showErrorActivity(401, true, null)
    }

    /**
     * The sending phone has read a QR code: its owner info is checked, and the phone connects to
     * the receiving phone. Once the link is up, the version handshake runs.
     */
    override fun onConnectStart() = runOnUiThread {
        // The progress dialog goes up and Next goes off before the scanned info is handled.
        showProgress()
        try {
            (current as CaptureFragmentBase).handleScannedOwnerInfo()
        } catch (e: JSONException) {
            // A JSON error in the scanned owner info ends the progress and the pairing, then opens
            // the error screen.
            onReset()
            showErrorActivity(302, true, e)
        }
    }

    /** The pairing's progress ends; the scan screen's time limit with it. */
    override fun onReset() {
        (current as? CaptureFragmentBase)?.skipDataSync = true
        callDismissCurrentDialog(this)
    }

    /** The scan screen is ready: the first time, the guide to the QR code. */
    override fun onError() {
        // The flag lets the guide appear only once, however often this callback runs.
        if (qrGuideShown) return
        qrGuideShown = true
        Logger.logDebug(ShowBridaLiaLog)
        showDialog(DescriptionDialogs.newInstance(20, null))
    }

    override fun onRetry() {
        show(captureFragment())
    }

    /** The scan screen: through Camera2, or through the old camera API where a camera offers Camera2 only at its legacy level. */
    private fun captureFragment(): CaptureFragmentBase {
        val cameras = getSystemService(CameraManager::class.java)
        // The old camera path is taken if any camera on the phone, not just one of them, reports
        // the legacy hardware level.
        val legacy = cameras.cameraIdList.any {
            cameras.getCameraCharacteristics(it).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
        }
        return if (legacy) jp.norvemex.mb.datamigration.presentation.datamigration.camera.CaptureFragment() else CaptureFragment()
    }

    /** The camera is not allowed. */
    override fun onDisconnect() {
        showErrorActivity(304, true, null)
    }

    private fun onServiceBound() {
        Logger.logDebug(BindTargetLog(this))
        // The receiving side reacts only to the "notice-contents" status, which leads to the
        // account choice on the UI thread; its other events do nothing.
        serverService?.setTransferListeners(object : RestoreServer.TransferListener {
            override fun onStart() = Unit
            override fun onProgress() = Unit
            override fun onFinish() = Unit
            override fun onStatus(status: String) {
                if (status == "notice-contents") runOnUiThread { chooseTargetAccount() }
            }
        }, null)
        // Only the sending side continues here. It listens for migration events and starts the
        // info check on the IO dispatcher.
        val client = clientService ?: return
        client.addClientListener(MigrationListener(this, client))
        CoroutineScope(Dispatchers.IO).launch { client.infoCheck() }
    }

    private fun bind(service: Class<*>) {
        // One service per activity: a second bind is ignored while boundService names the first.
        if (boundService.isNotEmpty()) return
        // Set before binding, so a back press while the connection is still pending already asks
        // to end.
        boundService = service.simpleName
        bindService(Intent(this, service), connection, Context.BIND_AUTO_CREATE)
    }

    private fun unbind() {
        if (boundService.isEmpty()) return
        // unbindService is called only for a binding made here, since Android rejects a connection
        // it does not know.
        unbindService(connection)
        boundService = ""
    }

    private fun showProgress() {
        Logger.logDebug(ShowProgressLog)
        setNextEnabled(false)
        showDialog(ProgressDialog())
    }

    private fun showConnectedDialog() {
        Logger.logDebug(ShowConnectedDialogLog)
        // Its OK button starts the session in a coroutine on the IO dispatcher.
        showDialog(AlertDialog.create(null, R.string.title_connected, getString(R.string.message_connected),
            Pair(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                CoroutineScope(Dispatchers.IO).launch { StartSessionCoroutine(this@DataMigrationActivity).runCoroutine() }
            }), null, false))
    }

    private fun showRequestCancelDialog() {
        Logger.logDebug(ShowRequestCancelDialogLog)
        showDialog(AlertDialog.create(null, R.string.title_cancel, getString(R.string.message_cancel),
            Pair(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                Logger.logDebug(CancelDialogOkLog)
                // The sending phone asks the other to close the session, while the receiving phone
                // sends an abort. Either way, pairing stops and the activity finishes without
                // waiting for the request.
                val client = clientService
                if (client != null) {
                    CoroutineScope(Dispatchers.IO).launch { client.request("close-session", ServiceShutdownAction(this@DataMigrationActivity)) }
                } else {
                    serverService?.sendAbort()
                }
                stopPairing()
                finish()
            }), Pair(android.R.string.cancel, DialogInterface.OnClickListener { _, _ -> }), true))
    }

    private fun showDisconnectDialog() {
        Logger.logDebug(ShowDisconnectDialogLog)
        showDialog(AlertDialog.create(null, R.string.title_disconnected, getString(R.string.message_disconnected),
            Pair(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                Logger.logDebug(DisconnectDialogOkLog)
                stopPairing()
                finish()
            }), null, false))
    }

    private fun showDialog(dialog: DialogFragment) {
        // The old dialog is dismissed first, and allowing state loss keeps the dismissal from
        // failing after state is saved.
        currentDialog?.dismissAllowingStateLoss()
        currentDialog = dialog
        dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
    }

    /** The session is open: the sending phone chooses its storage when it has an SD card, then counts its data. */
    private fun startBackgroundSetup() {
        // The storage screen comes first only while removable storage is mounted; otherwise it
        // goes straight to the data screen.
        if (DeviceStateChecker.hasMountedRemovableStorage(this)) show(StorageSelectFragment()) else show(DataSelectFragment())
    }

    private fun showExternalDataSelect() {
        // Without a bound client, this does nothing and the current screen stays.
        val client = clientService ?: return
        show(ExternalDataSelectFragment(), Bundle().apply {
            putString(ExternalDataSelectFragment.KEY_SELECTION, client.getDeviceType())
            // The limit is the client's OS version string as a number, or 0 when it does not
            // parse; for example, "17" gives 17 and "17.1" gives 0.
            putInt(ExternalDataSelectFragment.KEY_LIMIT, client.getOsVersion().toIntOrNull() ?: 0)
        })
    }

    /** The chosen data, their sizes and the time they take at the measured rate. */
    private fun showDataCheck() {
        val client = clientService ?: return
        // rate is at least 1, so the divisions below never divide by zero. The table row is 2 when
        // the device type is "iOS" and 1 otherwise.
        val rate = RateTables.getSizeLimit(if (client.getDeviceType() == "iOS") 2 else 1).coerceAtLeast(1)
        // Results whose contents name starts with EXTERNAL count as SD-card data, and the rest
        // count as internal.
        val (external, internal) = client.getTaskResults().values.filter { it.isPaused }
            .partition { it.contents.name.startsWith("EXTERNAL") }
        show(DataCheckFragment(), Bundle().apply {
            putLong("internal_size", internal.sumOf { it.startTime })
            putLong("external_size", external.sumOf { it.startTime })
            // Times use integer division; for example, a sum of 5000 at a rate of 2000 gives 2.
            putLong("internal_time", internal.sumOf { it.startTime } / rate)
            putLong("external_time", external.sumOf { it.startTime } / rate)
        })
    }

    private fun startSending() {
        Logger.logDebug(StartSendingLog)
        show(TransferringFragment())
    }

    override fun onOverwriteSelected(overwrite: Boolean) {
        clientService?.setReuseResults(overwrite)
    }

    /**
     * The receiving phone has the plan: the calendar is written to the phone's Google account,
     * chosen by the user when there are several; then it receives, and tells the sending phone so.
     */
    private fun chooseTargetAccount() {
        val accounts = app.accountManager.getGoogleAccounts()
        // With several accounts, the user picks one. With exactly one, it is used directly, and
        // with none, receive gets null and sets no target account.
        if (accounts.size > 1) {
            showDialog(SelectAccountDialog.create(false, accounts.map { it.name }.toTypedArray(), object : SelectAccountDialog.SelectionListener {
                override fun onAccountSelected(position: Int) = receive(accounts[position])
            }))
        } else {
            receive(accounts.firstOrNull())
        }
    }

    private fun receive(account: Account?) {
        val server = serverService ?: return
        account?.let { server.serverInstance?.setTargetAccount(it) }
        // the screen follows the transfer before the sending phone is told to start it
        show(TransferringFragment())
        // The pending commit runs now, so the transfer screen is current before the other phone
        // can start sending.
        supportFragmentManager.executePendingTransactions()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Tells the sending phone this server is ready, with the token from the
                // peer-to-peer manager. The response is closed unread, and a network error is only
                // logged.
                server.client.newCall(Request.Builder().url("http://${app.p2pManager.serverAddress}:48080/v1/server-available")
                    .addHeader("token", app.p2pManager.token).get().build()).execute().close()
            } catch (e: IOException) {
                Logger.logError { "failed to tell that the server is available: $e" }
            }
        }
    }

    override fun onReady() {
        setNextEnabled(false)
        clientService?.startNoticeFetch()
    }

    /** Sent: the receiving phone gets the results and restores. Received: the restore screen. */
    override fun onTransferComplete() {
        val client = clientService
        // No client means the receiving side, where the restore screen follows through the handler
        // on the main looper.
        if (client == null) {
            handler.post {
                show(RestoreFragment())
                supportFragmentManager.executePendingTransactions()
            }
            return
        }
        Logger.logDebug(SendCompletedLogger)
        // The sending side sends notice-result and then close-session in that order within one
        // coroutine. The finish screen is shown at once, without waiting for either.
        CoroutineScope(Dispatchers.IO).launch {
            client.request("notice-result") {}
            client.request("close-session") {}
        }
        runOnUiThread { show(FinishTransferringFragment()) }
    }

    override fun onRestoreComplete() {
        Logger.logDebug(RestoreCompletedLog)
        handler.post {
            // The check skips the finish screen if the restore screen has already been left.
            if (current is RestoreFragment) {
                show(FinishReceivingFragment())
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    /** Opens the error screen for the code; a pairing failure also ends the pairing. */
    fun showErrorActivity(code: Int, endPairing: Boolean, data: Any?) {
        Logger.logDebug { "error $code ${data ?: ""}" }
        // Pairing stops before the error screen opens. CLEAR_TOP reuses an ErrorActivity already
        // in the task and closes the activities above it.
        if (endPairing) stopPairing()
        startActivity(Intent(this, ErrorActivity::class.java).putExtra("extra_error_code", code)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    private fun qrCode(text: String): Bitmap {
        // Encodes a square matrix of QR_SIZE, so the bitmap is 300 by 300 pixels.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        val bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
        // Each module becomes a black or white pixel, one setPixel call for each of the 90000
        // pixels.
        for (x in 0 until QR_SIZE) for (y in 0 until QR_SIZE) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return bitmap
    }

    companion object {
        private const val QR_SIZE = 300

        /**
         * Each companion helper lets other classes drive this activity's UI by posting the work to
         * the UI thread.
         */
        fun callShowConnectedDialog(activity: DataMigrationActivity) {
            activity.runOnUiThread { activity.showConnectedDialog() }
        }

        fun callDismissCurrentDialog(activity: DataMigrationActivity) {
            activity.runOnUiThread {
                activity.currentDialog?.dismissAllowingStateLoss()
                // currentDialog is cleared too, so a later showDialog has nothing left to dismiss.
                activity.currentDialog = null
            }
        }

        fun callStartBackgroundSetup(activity: DataMigrationActivity) {
            activity.runOnUiThread { activity.startBackgroundSetup() }
        }
    }
}
