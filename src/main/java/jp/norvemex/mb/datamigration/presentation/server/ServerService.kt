/*
 * Hosts a RestoreServer on port 40080 for the lifetime of the service and hands the service itself
 * to bound components through LocalBinder. onCreate builds the server, registers a connection
 * listener with the app's P2pConnectionManager, starts the server and only then injects the HTTP
 * client. Bound callers attach or detach transfer and session listeners, read task state, and
 * stop, reset or abort the server. Each of these calls does nothing while the server is null.
 * onDestroy stops the server and unregisters the listener.
 */
package jp.norvemex.mb.datamigration.presentation.server

import android.app.Service
import android.content.Intent
import android.net.wifi.p2p.WifiP2pGroup
import android.os.Binder
import android.os.Build
import android.os.IBinder
import app.carrier.CarrierInfo
import di.DaggerServiceComponent
import di.ServiceModule
import app.backup.request.DataCategory
import app.backup.request.ErrorMessages
import app.backup.request.MigrationState
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import app.progress.ProgressListener
import restore.server.RestoreServer
import app.transfer.P2pConnectionManager
import app.util.Logger.companion as Logger
import java.net.SocketException
import javax.inject.Inject

class ServerService : Service() {
    /**
     * The lazy delegate defers reading the application's p2pManager until first use in onCreate,
     * when the service is attached to its application.
     */
    private val settingsLazy by lazy { (application as DataMigrationApp).p2pManager }
    private val settings : P2pConnectionManager
        get() = settingsLazy
    private val connectionListener: P2pConnectionManager.ConnectionListener = object : P2pConnectionManager.ConnectionListener {
        override fun onError(errorCode: Int, errorMsg: String) {}
        override fun onConnectionFailed() {}
        override fun onConnectionStateChanged(isConnected: Boolean) {
            // Only connection state changes reach the server; the other callbacks are ignored.
            server?.onConnectionChanged(isConnected)
        }
        override fun onGroupInfo(group: WifiP2pGroup, ownerAddress: String) {
        }
        override fun onPeersChanged() {}
    }

    private val pendingClients: MutableList<Any> = java.util.ArrayList()
    private val binder: IBinder = LocalBinder()

    private var server: RestoreServer? = null
        private set
    @Inject
    lateinit var client: OkHttpClient

    inner class LocalBinder : Binder() {
        val service: ServerService
            get() = this@ServerService
    }

    val isServerRunning: Boolean
        get() = server != null && !server!!.isAborted()

    val peers: Map<DataCategory, MigrationState>?
        get() = server?.taskStatusMap

    val serverInstance: RestoreServer?
        get() = server

    val isActive: Boolean
        get() = server?.isAlive() ?: false

    fun addSessionListener(listener: ProgressListener) {
        setTransferListeners(null, listener)
    }

    fun setTransferListeners(fileListener: RestoreServer.TransferListener?, sessionListener: ProgressListener?) {
        // Listeners passed while the server is null are dropped, not queued.
        if (server != null) {
            server!!.addListeners(fileListener, sessionListener)
        }
    }

    fun removeListener(listener: ProgressListener) {
        removeListeners(null, listener)
    }

    fun removeTransferListener(listener: RestoreServer.TransferListener) {
        removeListeners(listener, null)
    }

    fun removeListeners(fileListener: RestoreServer.TransferListener?, sessionListener: ProgressListener?) {
        if (server != null) {
            server!!.removeListeners(fileListener, sessionListener)
        }
    }

    fun startServer() {
        try {
            server?.start()
        } catch (e: SocketException) {
            Logger.logDebugWithTag("ServerService") { "failed startServer()" }
            // A SocketException on start is not rethrown; it is logged and reported to analytics
            // as error 407, with the record disabled and the message resolved for that code.
            val errorCode = ErrorMessages.toErrorCode(407)
            val options: CarrierInfo = CarrierInfo()
            options.enabled = false
            options.remarks = ErrorMessages.getMessageForErrorOrDefault(this, errorCode)
            val destTerminalName = "_" + Build.MODEL
            options.sourceDeviceName = destTerminalName
            options.sourceTerminalName = ""
            options.destTerminalName = Build.MODEL
            options.sourceAppVersionCode = 0
            options.destAppVersionCode = 36110000
            options.errorCode = 407
            options.directionValue = "移行先"
            (applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(options)
        }
    }

    fun stopServer() {
        server?.stop()
    }

    fun sendAbort() {
        GlobalScope.launch {
            // Client IPs are looked up for up to TIMEOUT; if none are found, the group's server
            // address is used. This runs on GlobalScope, so it can outlive the service.
            val ipAddress = (application as DataMigrationApp).p2pManager.findClientIps(P2pConnectionManager.TIMEOUT).ifEmpty { (application as DataMigrationApp).p2pManager.serverAddress }
            Logger.logDebug { "request message [http://$ipAddress:48080/v1/abort]" }
            try {
                // When no address is known, no request is sent, but the finally block still aborts
                // the server and removes or stops the P2P group.
                if (ipAddress.isNotEmpty()) {
                    val request = Request.Builder().url("http://$ipAddress:48080/v1/abort").addHeader("token", (application as DataMigrationApp).p2pManager.token).get().build()
                    // The response is closed right away because only delivery of the abort
                    // matters, and closing releases the connection.
                    client.newCall(request).execute().close()
                }
            } catch (e: Exception) {
                Logger.logError { "failed to messaging abort : $e" }
            } finally {
                (server?.abort())
                (application as DataMigrationApp).p2pManager.removeGroupOrStop()
            }
        }
    }

    fun resetServer() {
        server?.startRestoreOrDelay()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // The server is assigned before the listener is registered, so connection callbacks find
        // it. The client is injected after startServer, so sendAbort must not run before onCreate
        // returns.
        server = RestoreServer(this, 40080)
        settings.addListener(connectionListener)
        startServer()
        DaggerServiceComponent.builder().serviceModule(ServiceModule()).build().inject(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The server is stopped before the listener is removed, so connection changes still reach
        // it until it stops.
        stopServer()
        settings.removeListener(connectionListener)
    }
}
