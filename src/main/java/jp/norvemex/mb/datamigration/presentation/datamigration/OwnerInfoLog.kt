package jp.norvemex.mb.datamigration.presentation.datamigration

import android.net.wifi.p2p.WifiP2pGroup

/**
 * Only the group's address and network name appear in the text.
 */
internal class OwnerInfoLog(
    private val address: String,
    private val info: WifiP2pGroup
) : () -> String {
  // The group passphrase is masked so it never reaches the log.
  override fun invoke(): String =
      """Owner info -> {address:$address SSID:${info.networkName} PASS:**** }"""
}
