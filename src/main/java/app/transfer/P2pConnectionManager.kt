/*
 * Runs Wi-Fi Direct (Wi-Fi P2P) for a device-to-device transfer: it creates a group as owner or
 * joins one as a client, tracks peers and connection state, and reports changes to registered
 * ConnectionListener objects. A BroadcastReceiver registered in init takes the system P2P
 * broadcasts and updates shared fields such as peers, group, isOwner, connected, deviceStatus,
 * hwAddress and deviceName. The public methods send asynchronous WifiP2pManager requests on
 * whatever channel is current at the time. The owner side calls createGroup and then
 * buildOwnerInfo to build a JSON payload for a QR code. The client side calls parseOwnerInfo with
 * that JSON and then connectToPeer, whose target name is matched against peers as peer broadcasts
 * arrive. Each switch to disconnected through setConnectionState tears the group down via
 * removeGroupOrStop, and release unregisters the receiver and clears state.
 */
package app.transfer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import app.backup.request.ErrorMessages
import app.carrier.CarrierInfo
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.regex.Pattern

/**
 * Wi-Fi P2Pの接続を管理するクラス
 */
class P2pConnectionManager(val context: Context) : WifiP2pManager.ChannelListener {

    /**
     * The lazy getter fetches the system service on first use, and the init block uses it at once,
     * so in practice it is fetched during construction.
     */
    val manager: WifiP2pManager by lazy {
        context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    }
    /**
     * Built from the device model with hyphens and spaces removed; for example, model "AB-12 X"
     * gives "DIRECT-AB12X". It is used only in the API 29+ branch of createGroup.
     */
    private val networkName = "DIRECT-${Build.MODEL.replace("-", "")}".replace(" ", "")
    /**
     * Generated once per instance, so every group this instance creates on API 29+ shares the same
     * passphrase.
     */
    private val passphrase = UUID.randomUUID().toString()

    /**
     * Replaced by init, reset, createGroup, connectToPeer, onChannelDisconnected and failed
     * connection broadcasts; each manager call uses the channel that is current when the call is
     * made.
     */
    var channel: WifiP2pManager.Channel
    /**
     * Set only by a FAILED connection broadcast that has no target name, and cleared only by
     * reset. While it is set, peer broadcasts skip their normal handling.
     */
    private var isConnecting = false  // 接続失敗時に立てるフラグ
    var group: WifiP2pGroup? = null       // 現在のグループ
    var isOwner: Boolean = false          // 自分がオーナーかどうか
    /**
     * Compared with 1 in requestConnectionInfoAsOwner and with 2 in groupActionListener, and
     * written into the owner JSON; reset sets it back to 0.
     */
    var role = 0  // 端末の役割
    var clientCount: Int = 0  // グループオーナーでないピアの数
    var connected = false   // 接続済みフラグ
        private set
    var deviceStatus: Int? = null  // 現在のデバイス接続状態
    /**
     * Copied from the createGroup argument; groupActionListener reports a failure to listeners and
     * analytics only when this is true.
     */
    private var retry = false    // 最終リトライかどうか

    var deviceName: String = ""    // 端末名
    var hwAddress: String = ""
    var ownerIp: String = ""
    var serverAddress: String = ""
    var modelName: String = ""
    var ssid: String = ""          // Wi-Fi SSID
    var serverPassword: String = "" // グループのパスフレーズ
    var ports: IntArray = intArrayOf() // ポート
    var token: String = ""         // ワンタイムトークン
    /**
     * Set by connectToPeer and cleared by connectToDevice, by reset and by any connection
     * broadcast that is not FAILED. While it is non-empty, each peers broadcast tries to connect
     * to the peer whose name matches.
     */
    private var targetDeviceName: String = "" // 接続要求中の対象デバイス
    /**
     * Status record that removeGroupOrStop sends through logMigrateStatus; connectToPeer clears
     * its enabled flag so that this report can be sent.
     */
    private val migrationStatus = CarrierInfo()

    val peers: MutableList<WifiP2pDevice> = mutableListOf()  // 検出されたピア一覧
    /**
     * In the regex each dot matches any character, so this strips "DIRECT-", two characters and a
     * hyphen; for example, "DIRECT-xY-Phone" becomes "Phone".
     */
    private val wifiSsidPrefix = "DIRECT-..-"
    private val ssidRegex = Regex(wifiSsidPrefix)  // SSIDプレフィックス除去用

    /**
     * Notified in registration order. Callbacks come from the receiver or from manager callbacks
     * on the main looper, so they run on the main thread.
     */
    val listeners: MutableList<ConnectionListener> = mutableListOf()

    /**
     * リスナー登録用インターフェース
     */
    interface ConnectionListener {
        fun onConnectionStateChanged(connected: Boolean)  // 接続状態が変化したとき（接続/切断）
        fun onPeersChanged()  // ピア一覧が変化したとき
        fun onError(reason: Int, message: String)  // エラー発生時
        fun onGroupInfo(info: WifiP2pGroup, ownerAddress: String)  // グループ情報が取得できたとき
        fun onConnectionFailed()  // 接続要求の失敗時
    }

    /**
     * Wi-Fi P2Pに関する各種ブロードキャストを受信するBroadcastReceiver
     */
    private val receiver = object : BroadcastReceiver() {
        // Dispatches on the broadcast action; only the peers, connection and this-device actions
        // change state.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when (action) {
                    // Wi-Fi P2P のオン/オフ状態が変化したとき
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        Logger.logDebugWithTag(TAG) { "receive WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION" }
                    }

                    // 周辺デバイス一覧が変化したとき
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        Logger.logDebugWithTag(TAG) { "receive WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, notify listeners (${listeners.size})" }
                        // The extra holds the complete current peer list, so the field is cleared
                        // and refilled rather than merged.
                        val peers =
                            intent.getParcelableExtra<WifiP2pDeviceList>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)
                        Logger.logDebugWithTag(TAG) { "PEERS_CHANGED_ACTION, extra device list: ${peers!!.deviceList.size} devices \nhasConnection:${connected}" }
                        // 一覧更新してリスナーへ通知
                        clientCount = 0
                        this@P2pConnectionManager.peers.clear()
                        this@P2pConnectionManager.peers.addAll(peers!!.deviceList)
                        // 接続失敗後のエラー通知
                        if (isConnecting) {
                            listeners.forEach {
                                if (peers.deviceList.isEmpty()) {
                                    it.onConnectionFailed()
                                }
                            }
                            return
                        }
                        listeners.forEach { it.onPeersChanged() }
                        // Counts the peers that are not group owners and connects to the pending
                        // target if it has shown up.
                        this@P2pConnectionManager.peers.forEach { device ->
                            Logger.logDebugWithTag(TAG) { "Device:${device.deviceName} device address:${device.deviceAddress} status:${device.status} isOwner:${device.isGroupOwner}" }
                            if (!device.isGroupOwner) {
                                clientCount++
                            }
                            if (targetDeviceName.isNotEmpty() && targetDeviceName == device.deviceName) {
                                // Skipped while this device is INVITED, so repeated peer
                                // broadcasts during a pending invitation don't send duplicate
                                // connect requests.
                                if (deviceStatus == null || deviceStatus != WifiP2pDevice.INVITED) {
                                    connectToDevice(device)
                                }
                            }
                        }
                        // オーナーでクライアントがいなくなった場合は切断扱い
                        if (isOwner && clientCount == 0 && connected) setConnectionState(false, true)
                    }

                    // 接続状態が変化したとき
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        Logger.logDebugWithTag(TAG) { "receive WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION" }
                        // The casts assume the network and P2P info extras are present; the group
                        // extra is cast as nullable.
                        val network = intent.extras?.get(WifiP2pManager.EXTRA_NETWORK_INFO) as NetworkInfo
                        val p2pInfo = intent.extras?.get(WifiP2pManager.EXTRA_WIFI_P2P_INFO) as WifiP2pInfo
                        val groupInfo = intent.extras?.get(WifiP2pManager.EXTRA_WIFI_P2P_GROUP) as WifiP2pGroup?
                        Logger.logDebugWithTag(TAG) { "network:$network\np2pInfo:$p2pInfo\ngroupInfo:$groupInfo\nhasConnection:${connected}\nisConnected:${network.isConnected}" }
                        // On FAILED the channel is rebuilt. If a target is pending, discovery
                        // restarts so that the next peers broadcast can retry the connection, and
                        // processing stops here.
                        if (network.detailedState == NetworkInfo.DetailedState.FAILED) {
                            // 接続試行が失敗した場合はチャネルを作り直して再試行
                            channel = manager.initialize(context, Looper.getMainLooper(), this@P2pConnectionManager)
                            Logger.logInfoWithTag(TAG) { "failed to connect to owner, retry connection request to $targetDeviceName" }
                            if (targetDeviceName.isNotEmpty()) {
                                restartPeerDiscovery()
                                return
                            }
                            // A failure with no target marks isConnecting and then falls through
                            // to the normal state handling below.
                            isConnecting = true
                        } else {
                            // 失敗以外の場合は targetDeviceName をクリア
                            targetDeviceName = ""
                        }
                        // Role and group are taken from every connection broadcast that gets this
                        // far, including one that reports a disconnect.
                        isOwner = p2pInfo.isGroupOwner
                        this@P2pConnectionManager.group = groupInfo
                        val owner = group?.owner

                        // ZERO_ADDRESS stands for a missing owner, so hwAddress and deviceName
                        // keep their old values unless the group carries a real owner.
                        val ownerAddress = owner?.deviceAddress ?: ZERO_ADDRESS
                        val device = group?.owner?.deviceName
                        if (ownerAddress != ZERO_ADDRESS) hwAddress = ownerAddress
                        if (!device.isNullOrEmpty()) deviceName = device

                        // グループ情報（owner）やネットワーク切断状態に応じて処理
                        if (isOwner) {
                            // An owner with no clients either reports a disconnect, if it was
                            // connected, or asks for connection and group info. That result
                            // arrives later through onGroupInfo and is not marked as connected
                            // here.
                            if (groupInfo == null || groupInfo.clientList.isEmpty()) {
                                if (connected) {
                                    setConnectionState(false, true)
                                    return
                                }
                                requestConnectionInfoAsOwner()
                                return
                            } else {
                                // ホストだけど既にクライアントが一人以上いる場合
                                if (connected) return
                            }
                        } else {
                            // A client that was connected but whose network is now down reports a
                            // disconnect; a client that is not yet connected just waits for a
                            // later broadcast.
                            if (connected && !network.isConnected) {
                                setConnectionState(false, true)
                                return
                            }
                            if (!network.isConnected) return
                        }
                        // ここまで到達したら「接続済み」とみなす
                        setConnectionState(true, true)
                    }

                    // 自分のデバイス設定が変化したとき
                    WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                        // Keeps this device's own P2P status, address and name. deviceStatus
                        // drives the branches in recreateGroup, removeGroupOrStop and the connect
                        // checks.
                        Logger.logDebugWithTag(TAG) { "receive WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION" }
                        val device = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                        Logger.logDebugWithTag(TAG) { "change device [$device] status:${device?.status} discovery capable:${device?.isServiceDiscoveryCapable}" }
                        deviceStatus = device?.status
                        hwAddress = device?.deviceAddress ?: ""
                        deviceName = device?.deviceName ?: ""
                    }
                    else -> {
                        // その他のアクションは無視
                    }
                }
            }
        }
    }

    // 必要なブロードキャストイベントをフィルタリングしてReceiverを登録
    init {
        // The receiver property is declared above this block, so it is already built when
        // registered here. Property initializers and init blocks run in textual order, so moving
        // this block above it would register a null receiver.
        channel = manager.initialize(context, Looper.getMainLooper(), this)

        val intentFilter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        // Registered with no handler, so onReceive runs on the main thread; release must
        // unregister it.
        context.registerReceiver(receiver, intentFilter)
    }

    // グループ作成の結果を受け取る ActionListener
    private val groupActionListener = object : WifiP2pManager.ActionListener {
        // Failures before the final retry are only logged; on the final retry listeners get
        // onError and a status record is sent to analytics.
        override fun onFailure(reason: Int) {
            Logger.logErrorWithTag(TAG) { "failed to create wifi direct group[isFinalRetry = $retry] : $reason" }
            if (retry) {
                listeners.forEach { it.onError(reason, "createGroup() failure ") }
                val error = ErrorMessages.fromCode(402)
                // Fields are chosen by role: with role 2 this model fills the source side and "-"
                // fills the destination; any other role does the reverse.
                val status = CarrierInfo().apply {
                    enabled = false
                    sourceTerminalName = if (role == 2) Build.MODEL else "-"
                    destTerminalName = if (role == 2) "-" else Build.MODEL
                    sourceAppVersionCode = if (role == 2) 36110000 else 0
                    destAppVersionCode = if (role == 2) 0 else 36110000
                    directionValue = if (role == 2) "移行元" else "移行先"
                    errorCode = 402
                    remarks = ErrorMessages.getMessageForErrorOrDefault(context, error)
                }
                (context.applicationContext as DataMigrationApp?)?.analyticsManager?.logQrGeneration(status)
                // Setting this flag stops removeGroupOrStop from sending a second report, because
                // that method checks that it is false.
                CarrierInfo.loggingEnabled = true
            }
        }
        override fun onSuccess() {
            Logger.logDebugWithTag(TAG) { "createGroup() was success" }
        }
    }


    /**
     * リスナー登録/解除
     */
    fun addListener(listener: ConnectionListener) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        listeners.add(listener)
    }

    fun removeListener(listener: ConnectionListener) {
        listeners.remove(listener)
    }

    /**
     * BroadcastReceiver解除・リソース解放
     */
    fun release() {
        // Unregisters first so no broadcast can refill state after reset clears it.
        context.unregisterReceiver(receiver)
        reset()
    }

    /**
     * 接続情報を要求し、オーナーのアドレスとグループ情報を取得する
     */
    fun requestConnectionInfoAsOwner() {
        // A chain of two async requests: connection info gives the owner IP, then group info gives
        // the group. Listeners get onGroupInfo before group and ownerIp are stored. If either
        // result is null, nothing is updated.
        manager.requestConnectionInfo(channel) { info ->
            Logger.logDebugWithTag(TAG) { "onConnectionInfoAvailable info:${if (info == null) "null" else "exist"} groupOwnerAddress:${if (info?.groupOwnerAddress == null) "null" else "exist"}" }
            info?.groupOwnerAddress?.let {
                val hostAddress = it.hostAddress
                Logger.logDebugWithTag(TAG) { "wifi p2p direct info is exist, owner is $hostAddress" }
                manager.requestGroupInfo(channel) { g ->
                    Logger.logDebugWithTag(TAG) { "onGroupInfoAvailable, group is ${if (g == null) "null" else "exist"}" }
                    if (g != null) {
                        listeners.forEach { listener -> listener.onGroupInfo(g, hostAddress) }
                        group = g
                        // waitForServerAddress polls this field to see when the chain has
                        // finished.
                        ownerIp = hostAddress
                        // Only role 1 copies the owner IP into serverAddress here; other roles get
                        // it through waitForServerAddress or setServerAddressIfEmpty.
                        if (role == 1) serverAddress = ownerIp
                    }
                }
            }
        }
    }

    /**
     * 指定したデバイスへ接続要求を送る
     */
    fun connectToDevice(device: WifiP2pDevice) {
        // Clearing the target first stops later peer broadcasts from issuing another connect for
        // the same device.
        targetDeviceName = ""
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            wps.setup = WpsInfo.PBC  // PBC (プッシュボタン) 方式
        }
        Logger.logDebugWithTag(TAG) { "request connecting to device[${device.deviceAddress}]" }
        // The elapsed time runs until the request is accepted (onSuccess), not until the link is
        // up; the link result comes by broadcast.
        val start = System.currentTimeMillis()
        manager.connect(channel, config, object : WifiP2pManager.ActionListener {
            override fun onFailure(reason: Int) {
                Logger.logDebugWithTag(TAG) { "connect onFailure reason:$reason" }
                listeners.forEach { it.onError(reason, "connect() to ${device.deviceAddress} failure ") }
            }

            override fun onSuccess() {
                val elapsed = System.currentTimeMillis() - start
                MigrationSettings.logProcessTime(context) { "Connect process time: $elapsed" }
                Logger.logDebugWithTag(TAG) { "connect onSuccess" }
            }
        })
    }

    /**
     * 接続状態を初期化（リセット）
     */
    fun reset() {
        Logger.logDebugWithTag(TAG) { "reset P2p manager info" }
        // The channel is made with a null listener, so losing it after reset does not call
        // onChannelDisconnected.
        channel = manager.initialize(context, Looper.getMainLooper(), null)
        group = null
        isOwner = false
        deviceName = ""
        hwAddress = ""
        ownerIp = ""
        serverAddress = ""
        token = ""
        role = 0
        clientCount = 0
        connected = false
        deviceStatus = null
        targetDeviceName = ""
        isConnecting = false
    }

    /**
     * Wi-Fi P2P 接続を切断してグループを作り直す
     */
    fun recreateGroup(isFinalRetry: Boolean) {
        // Available or invited: any pending connect is cancelled, and the group is removed only if
        // the cancel succeeds. Connected: the method returns before services are cleared or a new
        // group is made. Any other status: the group is removed directly.
        if (deviceStatus == WifiP2pDevice.AVAILABLE || deviceStatus == WifiP2pDevice.INVITED) {
            manager.cancelConnect(channel, object : WifiP2pManager.ActionListener {
                override fun onFailure(reason: Int) {
                    Logger.logErrorWithTag(TAG) { "failed to cancel connect : reason($reason)" }
                }
                override fun onSuccess() {
                    Logger.logDebugWithTag(TAG) { "success to cancel connect" }
                    removeGroupNow()
                }
            })
        }
        else if (deviceStatus == WifiP2pDevice.CONNECTED) {
            // 接続済みの場合は何もしない
            return
        }
        else {
            removeGroupNow()
        }

        // clearLocalServices and createGroup are sent straight away, without waiting for the
        // cancel or remove callbacks.
        manager.clearLocalServices(channel, object : WifiP2pManager.ActionListener {
            override fun onFailure(reason: Int) {
                Logger.logErrorWithTag(TAG) { "failed to clearLocalServices() : reason ($reason)" }
            }
            override fun onSuccess() {
                Logger.logDebugWithTag(TAG) { "success to clearLocalServices()" }
            }
        })
        createGroup(isFinalRetry)
    }

    /**
     * ピア探索を一旦停止してから再開するラッパー
     */
    fun restartPeerDiscovery() {
        // Discovery starts again only after the stop succeeds; if the stop fails, discovery is not
        // restarted.
        manager.stopPeerDiscovery(channel, object : WifiP2pManager.ActionListener {
            override fun onFailure(reason: Int) {
                Logger.logErrorWithTag(TAG) { "stop peer discovery onFailure reason:$reason" }
            }
            override fun onSuccess() {
                Logger.logDebugWithTag(TAG) { "stop peer discovery onSuccess" }
                discoverPeers()
            }
        })
    }

    /**
     * serverAddress がセットされていない場合のみ上書き
     */
    fun setServerAddressIfEmpty(address: String) {
        if (serverAddress.isEmpty()) serverAddress = address
    }

    fun reconnect() {
        // deviceName may have come from parseOwnerInfo, from a group owner or from this device's
        // own broadcast, whichever wrote it last.
        connectToPeer(deviceName)
    }

    /**
     * ピア名からデバイスを検索して接続要求
     */
    fun connectToPeer(name: String) {
        // Channel.close exists from API 27, so older versions only get a new channel on the next
        // call.
        if (Build.VERSION.SDK_INT >= 27) {
            channel.close()
            channel = manager.initialize(context, Looper.getMainLooper(), this)
        }
        // Clearing enabled re-arms the disconnect report in removeGroupOrStop.
        migrationStatus.run {
            enabled = false
            remarks = ""
        }
        targetDeviceName = name
        // Tries the peers already known; if no match is found, the peers broadcast handler
        // connects once the target appears.
        for (peer in peers) {
            if (targetDeviceName.isNotEmpty() && targetDeviceName == peer.deviceName) {
                if (deviceStatus == null || deviceStatus != WifiP2pDevice.INVITED) {
                    connectToDevice(peer)
                }
            }
        }
    }

    /**
     * P2P切断 or グループ削除を行う
     */
    fun removeGroupOrStop(reason: String = "") {
        // Reports only for a non-owner whose status has not been reported yet, and only when the
        // reason equals the id_maintenance string. setConnectionState passes exactly that string,
        // while direct calls with the default empty reason send no report.
        if (!CarrierInfo.loggingEnabled && !migrationStatus.enabled && !isOwner) {
            if (reason == context.resources?.getString(R.string.id_maintenance)) {
                val error = ErrorMessages.fromCode(401)
                migrationStatus.run {
                    errorCode = 401
                    remarks = ErrorMessages.getMessageForErrorOrDefault(context, error)
                    // The source name is the model with "_" appended, and the destination is the
                    // modelName parsed from the owner JSON.
                    sourceDeviceName = Build.MODEL + "_"
                    sourceTerminalName = Build.MODEL
                    destTerminalName = modelName
                    sourceAppVersionCode = 36110000
                    destAppVersionCode = 0
                    directionValue = "移行元"
                }
                (context.applicationContext as DataMigrationApp).analyticsManager.logMigrateStatus(migrationStatus)
                CarrierInfo.loggingEnabled = true
            }
        }
        Logger.logDebugWithTag(TAG) { "disconnect(), device p2p status : $deviceStatus" }
        // The group is cleared before teardown, so findClientIps and buildOwnerInfo stop seeing
        // the old group at once.
        group = null
        // Same rule as recreateGroup, except that a CONNECTED device also has its group removed
        // here.
        if (deviceStatus == WifiP2pDevice.AVAILABLE || deviceStatus == WifiP2pDevice.INVITED) {
            manager.cancelConnect(channel, object : WifiP2pManager.ActionListener {
                override fun onFailure(reason: Int) {
                    Logger.logErrorWithTag(TAG) { "failed to cancel connect : reason($reason)" }
                }
                override fun onSuccess() {
                    Logger.logDebugWithTag(TAG) { "success to cancel connect" }
                    removeGroupNow()
                }
            })
        } else {
            removeGroupNow()
        }
        // Sent whatever the status was and without waiting for the group removal.
        manager.clearLocalServices(channel, object : WifiP2pManager.ActionListener {
            override fun onFailure(reason: Int) {
                Logger.logErrorWithTag(TAG) { "failed to clearLocalServices() : reason (${reason})" }
            }
            override fun onSuccess() {
                Logger.logDebugWithTag(TAG) { "success to clearLocalServices()" }
            }
        })
    }

    /**
     * Wi-Fi Direct のピア探索を開始
     */
    fun discoverPeers() {
        // discoverPeers and requestPeers are sent back to back, so requestPeers may return the
        // list from before discovery. Later changes come through the peers broadcast, which also
        // notifies listeners.
        Logger.logDebugWithTag(TAG) { "discover peers" }
        val start = System.currentTimeMillis()
        manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onFailure(reason: Int) {
                Logger.logErrorWithTag(TAG) { "failed to discover reason:$reason" }
                listeners.forEach { it.onError(reason, "discover() peers failure ") }
            }
            override fun onSuccess() {
                val elapsed = System.currentTimeMillis() - start
                MigrationSettings.logProcessTime(context) { "Discover process time: $elapsed" }
                Logger.logDebugWithTag(TAG) { "success discover WiFi direct peers." }
            }
        })
        // 現在のピア一覧をすぐに要求し、取得したら一覧を更新
        manager.requestPeers(channel) { peerList ->
            Logger.logDebugWithTag(TAG) { "check device [$peerList]" }
            // Replaces the list without notifying listeners or recounting clientCount.
            peers.clear()
            peers.addAll(peerList!!.deviceList)
        }
    }


    /**
     * 送信用のQRコード用オーナー情報をJSON文字列化
     */
    fun buildOwnerInfo(ports: IntArray?): String {
        // Each call makes a new token and overwrites the field, so only the most recent QR
        // payload's token matches. The keys match what parseOwnerInfo reads. If group is null, put
        // with a null value leaves ssid and pass out, and parseOwnerInfo would then throw on
        // getString.
        Logger.logDebugWithTag(TAG) { "check owner info : ${group?.owner}, IP addr: $ownerIp" }
        return JSONObject().apply {
            token = "token_${UUID.randomUUID()}"
            put("ssid", group?.networkName)
            put("pass", group?.passphrase)
            put("hw_name", deviceName)
            put("hw_address", hwAddress)
            put("ip_address", ownerIp)
            put("time", System.currentTimeMillis())
            put("role", role)
            put("os", 1)
            put("device", "Android")
            put("token", token)
            put("model_name", Build.MODEL)
            ports?.let { put("port_num", JSONArray(it)) }
            // パスフレーズはログに出さない
            Logger.logDebugWithTag(TAG) { "create QR by ${JSONObject(toString()).apply { remove("pass") }}" }
        }.toString()
    }

    /**
     * クライアントとして接続したデバイスのIPアドレスを /proc/net/arp から取得
     *
     * Android 10以降では空文字を返す
     */
    fun findClientIps(timeout: Long): String {
        // Blocks the calling thread and polls /proc/net/arp every 100 ms until an address is found
        // or the timeout runs out. The sleep comes before the first read, so a timeout of 1000
        // allows up to 10 reads. Returns "" right away on API 29+ and whenever no group was set.
        if (Build.VERSION.SDK_INT >= 29) return ""
        var ip = ""
        val addresses = mutableListOf<String>()
        var totalWait = 0L
        while (ip.isEmpty() && totalWait < timeout) {
            Thread.sleep(100)
            totalWait += 100
            if (group != null) {
                try {
                    val reader = BufferedReader(InputStreamReader(FileInputStream(File("/proc/net/arp"))))
                    var arpLine = reader.readLine()
                    while (arpLine != null) {
                        // Each ARP line is tested once per group client. The line is not compared
                        // with the client's hardware address, so any p2p line on the group
                        // interface counts, and ip ends as the last match found.
                        for (clientHw in group!!.clientList) {
                            Logger.logDebugWithTag(TAG) { "check keyword deviceAddress:${clientHw.deviceAddress}, interface:${group!!.`interface`} to /proc/net/arp file line [$arpLine]" }
                            // Only lines that mention "p2p" and the group's interface name are
                            // parsed.
                            if (!arpLine.contains("p2p") || !arpLine.contains(group!!.`interface`)) {
                                continue
                            }
                            val pattern = Pattern
                                .compile("^((([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])[.]){3}([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5]))[^0-9]")
                            val matcher = pattern.matcher(arpLine)
                            if (matcher.find()) {
                                Logger.logDebugWithTag(TAG) { "find client ip:${matcher.group()}, HW:${clientHw.deviceAddress}, interface:${group!!.`interface`}" }
                                addresses.add(matcher.group(1))
                                ip = matcher.group(1)
                            } else {
                                Logger.logDebugWithTag(TAG) { "failed to pattern matching at line[$arpLine]" }
                            }
                        }
                        arpLine = reader.readLine()
                    }
                    reader.close()
                } catch (e: Exception) {
                    // Read errors are only printed, and the next poll tries again.
                    e.printStackTrace()
                }
            }
        }
        Logger.logDebugWithTag(TAG) { "return client ip[$addresses]" }
        return ip
    }

    /**
     * サーバーアドレスを取得可能になるまで待つ
     * 10秒程度で打ち切り
     */
    fun waitForServerAddress(): String {
        // If ownerIp is already set, serverAddress is returned unchanged. Otherwise this polls
        // every 100 ms for at most TIMEOUT (10000 ms, up to 100 sleeps). The
        // requestConnectionInfoAsOwner callback runs on the main looper, so calling this on the
        // main thread keeps ownerIp empty until the timeout.
        var waited = 0L
        if (ownerIp.isEmpty()) {
            requestConnectionInfoAsOwner()
            while (ownerIp.isEmpty() && waited < TIMEOUT) {
                Thread.sleep(100)
                waited += 100
            }
            // On timeout this sets serverAddress to an empty string.
            serverAddress = ownerIp
        }
        Logger.logDebugWithTag(TAG) { "serverAddr:$serverAddress, wait time: $waited" }
        return serverAddress
    }

    /**
     * QRコード上のオーナー情報をパースして接続準備
     */
    @Throws(JSONException::class)
    fun parseOwnerInfo(ownerInfoStr: String) {
        // getString throws JSONException if ssid, pass, hw_address or token is missing. isNull is
        // also true for a missing hw_name, so the name then comes from the SSID; for example,
        // "DIRECT-Ab-Phone" gives "Phone".
        JSONObject(ownerInfoStr).let { json ->
            ssid = json.getString("ssid")
            deviceName = if (json.isNull("hw_name")) ssidRegex.replace(ssid, "") else json.getString("hw_name")
            serverPassword = json.getString("pass")
            hwAddress = json.getString("hw_address")
            this.token = json.getString("token")
            modelName = if (json.has("model_name")) json.getString("model_name") else ""
            // Without port_num, the previous ports value is kept.
            if (json.has("port_num")) {
                val list = json.getJSONArray("port_num")
                ports = IntArray(list.length()) { index -> list.getInt(index) }
                Logger.logDebugWithTag(TAG) { "Ports from QR code: ${ports.joinToString(",")}" }
            }
        }
        // Marks the state disconnected without notifying listeners; if it was connected,
        // removeGroupOrStop still runs.
        setConnectionState(false, false)
    }

    /**
     * グループ作成を行う
     */
    fun createGroup(isFinalRetry: Boolean = false) {
        // Marks the state disconnected (tearing the group down if it was connected), replaces the
        // channel and clears group. The new group's details arrive later through the connection
        // broadcast.
        retry = isFinalRetry
        setConnectionState(false, false)
        if (Build.VERSION.SDK_INT >= 27) {
            channel.close()
        }
        channel = manager.initialize(context, Looper.getMainLooper(), this)
        Logger.logDebugWithTag(TAG) { "createGroup and start owner" }
        group = null
        // On API 29+ the group uses the fixed networkName and passphrase on the 2.4 GHz band;
        // earlier versions let the system pick the name and passphrase.
        if (Build.VERSION.SDK_INT >= 29) {
            val config = WifiP2pConfig.Builder().apply {
                // パスフレーズはログに出さない
                Logger.logDebugWithTag(TAG) { "NetworkName: $networkName / Passphrase: ***" }
                setNetworkName(networkName)
                setPassphrase(passphrase)
                setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
            }.build()
            manager.createGroup(channel, config, groupActionListener)
        } else {
            manager.createGroup(channel, groupActionListener)
        }
    }

    /**
     * WifiP2pManager のチャネル再初期化
     */
    override fun onChannelDisconnected() {
        // Called when the framework drops the channel; only the channel is replaced, and
        // connection state and group are kept.
        Logger.logDebugWithTag(TAG) { "called onChannelDisconnected. Re-initialize " }
        channel = manager.initialize(context, Looper.getMainLooper(), this)
    }

    /**
     * P2P接続状態を変化させ、リスナーへ通知
     */
    private fun setConnectionState(newState: Boolean, notify: Boolean) {
        // Does nothing when the state is unchanged, so repeated disconnect events run teardown
        // only once. Listeners are notified before the group is removed.
        Logger.logDebugWithTag(TAG) { "changeConnectionState old:$connected new:$newState notify:$notify" }
        if (connected != newState) {
            connected = newState
            if (notify) {
                listeners.forEach { it.onConnectionStateChanged(connected) }
            }
            // 切断時ならグループ解除
            if (!connected) {
                val flag = context.resources?.getString(R.string.id_maintenance) ?: ""
                removeGroupOrStop(flag)
            }
        }
    }

    /**
     * Wi-Fi P2P グループを削除（現在のグループ削除）
     */
    @Suppress("DEPRECATION")
    private fun removeGroupNow() {
        // Failures reach listeners as onError; success is only logged.
        manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onFailure(reason: Int) {
                Logger.logErrorWithTag(TAG) { "failed to remove group : reason($reason)" }
                listeners.forEach { it.onError(reason, "disconnect() failure ") }
            }
            override fun onSuccess() {
                Logger.logDebugWithTag(TAG) { "success to remove group" }
            }
        })
    }

    companion object {
        /**
         * TIMEOUT is the waitForServerAddress limit in milliseconds; ZERO_ADDRESS marks a missing
         * group owner in the connection handler.
         */
        private val TAG = P2pConnectionManager::class.java.simpleName
        val TIMEOUT = 10000L
        private val RETRY_TIMEOUT = TIMEOUT * 2
        val ZERO_ADDRESS = "00:00:00:00:00:00"
    }

}
