package testsupport

import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import app.transfer.ConnectionManager
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress
import java.time.Duration

/**
 * Both phones in one JVM, sharing the app's P2P manager: Robolectric's Wi-Fi Direct shadows stand
 * in for the radio, and the group owner's address is 127.0.0.1.
 */
object Peers {
    private fun linkChanged(app: DataMigrationApp, owner: Boolean, group: WifiP2pGroup?, up: Boolean = true) {
        val info = WifiP2pInfo().apply {
            groupFormed = true
            isGroupOwner = owner
            groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        }
        val network = if (up) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED)
            else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 13, 0, false, NetworkInfo.State.DISCONNECTED)
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The receiving phone makes its group and returns the owner info that its QR code shows. */
    fun createGroup(app: DataMigrationApp): String {
        val p2p = app.p2pManager
        p2p.role = 1
        p2p.createGroup()
        groupFormed(app)
        return p2p.buildOwnerInfo(ConnectionManager.pickPorts())
    }

    /** The radio forms the group that the phone asked for, with the phone as its owner and the given clients. */
    fun groupFormed(app: DataMigrationApp, vararg clients: WifiP2pDevice) {
        val group = radio(app, true, *clients)
        linkChanged(app, true, group)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the radio tells of the group on the phone's current channel. */
    private fun radio(app: DataMigrationApp, owner: Boolean, vararg clients: WifiP2pDevice): WifiP2pGroup {
        val group = WifiP2pGroup().apply {
            networkName = "DIRECT-ab-Receiver"
            passphrase = "passphrase"
            this.owner = WifiP2pDevice().apply { deviceName = "Receiver"; deviceAddress = "02:00:00:00:00:01" }
            clients.forEach { addClient(it) }
        }
        val shadow = shadowOf(app.p2pManager.manager)
        shadow.setGroupInfo(app.p2pManager.channel, group)
        shadow.setConnectionInfo(app.p2pManager.channel, WifiP2pInfo().apply {
            groupFormed = true; isGroupOwner = owner; groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        })
        return group
    }

    /** The sending phone reads the owner info and the link comes up. */
    fun join(app: DataMigrationApp, ownerInfo: String) {
        app.p2pManager.parseOwnerInfo(ownerInfo)
        linkUp(app)
    }

    /** The sending phone's link to the group comes up. */
    fun linkUp(app: DataMigrationApp) {
        radio(app, false)
        linkChanged(app, false, null)
    }

    /** The sending phone's link drops. */
    fun linkDown(app: DataMigrationApp) = linkChanged(app, false, null, up = false)

    fun pair(app: DataMigrationApp): String = createGroup(app).also { join(app, it) }

    /** Runs the block on a thread of its own while the main looper runs, and returns its result. */
    fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.start()
        await { result != null }
        return result!!.getOrThrow()
    }

    /** Lets the main looper and other threads run for about a second. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until the condition holds, or fails after about 20 s. */
    fun await(condition: () -> Boolean) {
        var tries = 0
        while (!condition() && tries++ < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        check(condition()) { "condition not met" }
    }
}
