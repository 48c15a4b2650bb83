/*
 * Holds one record of a device-to-device data transfer and turns it into Android Bundles keyed by
 * the Japanese-labelled constants in the companion. Callers fill the mutable fields, then call one
 * of four builders. All four write the same terminal names, app version codes, OS, OS version,
 * carrier label, direction, error code and error detail. They differ only in where the direction
 * value comes from and in whether the SD destination or the combination entry is added. Each
 * builder calls detectCarrierName, which reads SIM data from the platform telephony services and
 * returns "-" unless READ_PHONE_STATE is granted.
 */
package app.carrier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.util.Logger.companion as Logger

class CarrierInfo {
    
    // ==================== Keys ====================
    companion object {
        var loggingEnabled = false
        private val TAG = CarrierInfo::class.java.simpleName
        
        // CarrierInfo keys
        private val keyPairingResult = "ペアリング成否"
        private val keyDataTransferResult = "データ移行成否"
        private val keyTransferPair = "移行元_移行先端末"
        private val keySdDestination = "SDの移行先"
        private val keyErrorDetail = "エラー内容"
        private val keyCombination = "組み合わせ"
        
        // CreateBundle keys
        private val keySourceTerminal = "移行元端末"
        private val keyDestTerminal = "移行先端末"
        private val keySourceAppVersion = "移行元アプリバージョン"
        private val keyDestAppVersion = "移行先アプリバージョン"
        private val keyErrorCode = "エラーコード"
        private val keyOs = "OS"
        private val keyOsVersion = "OSバージョン"
        private val keyCarrier = "キャリア"
        private val keyDirection = "移行元or移行先"
        
        // Public getters for keys
        val sourceTerminalKey get() = keySourceTerminal
        val destTerminalKey get() = keyDestTerminal
        val carrierKey get() = keyCarrier
        val osKey get() = keyOs
        val osVersionKey get() = keyOsVersion
        val directionKey get() = keyDirection
        val sourceAppVersionKey get() = keySourceAppVersion
        val destAppVersionKey get() = keyDestAppVersion
    }
    
    // ==================== Enable Flag ====================
    var enabled: Boolean = true
    
    // ==================== Fields ====================
    var sourceDeviceName: String = ""
    var sourceTerminalName: String = ""
    var destTerminalName: String = ""
    var remarks: String = ""
    /**
     * Epoch milliseconds, set by updateTimestamp and zero until then; none of the builders writes
     * it.
     */
    var timestamp: Long = 0
    var sourceAppVersionCode: Int = 0
    var destAppVersionCode: Int = 0
    var errorCode: Int = 0
    /**
     * Written as an Int under the SD destination key, and only by createFullBundle; defaults to 1.
     */
    var transferMode: Int = 1
    /**
     * Only createCombinationBundle writes it, unchanged, even when empty.
     */
    var combinationValue: String = ""
    /**
     * Read only by createDirectionBundle; the other three builders always write the fixed
     * destination-side label instead.
     */
    var directionValue: String = "-"
    
    // ==================== Public Methods ====================
    
    /**
     * 全て入ったBundle
     */
    fun createFullBundle(context: Context): Bundle {
        // The only builder that includes transferMode; its direction entry is the fixed
        // destination-side label whatever directionValue holds.
        val bundle = Bundle()
        bundle.putString(keySourceTerminal, sourceTerminalName)
        bundle.putString(keyDestTerminal, destTerminalName)
        bundle.putInt(keySourceAppVersion, sourceAppVersionCode)
        bundle.putInt(keyDestAppVersion, destAppVersionCode)
        bundle.putString(keyOs, "Android")
        bundle.putString(keyOsVersion, Build.VERSION.RELEASE)
        // Each builder runs carrier detection again, so the permission check and SIM lookup happen
        // on every call and reflect the SIM state at that moment.
        bundle.putString(keyCarrier, detectCarrierName(context))
        bundle.putString(keyDirection, "移行先")
        bundle.putInt(keyErrorCode, errorCode)
        // An empty remarks string becomes "-", so the error detail entry is never blank; a
        // non-empty one is passed through.
        bundle.putString(keyErrorDetail, remarks.ifEmpty { "-" })
        bundle.putInt(keySdDestination, transferMode)
        return bundle
    }

    /**
     * SDの移行先の代わりに組み合わせを入れたBundle
     */
    fun createCombinationBundle(context: Context): Bundle {
        // Same entries as createFullBundle, except the SD destination entry is replaced by
        // combinationValue under the combination key.
        val bundle = Bundle()
        bundle.putString(keySourceTerminal, sourceTerminalName)
        bundle.putString(keyDestTerminal, destTerminalName)
        bundle.putInt(keySourceAppVersion, sourceAppVersionCode)
        bundle.putInt(keyDestAppVersion, destAppVersionCode)
        bundle.putString(keyOs, "Android")
        bundle.putString(keyOsVersion, Build.VERSION.RELEASE)
        bundle.putString(keyCarrier, detectCarrierName(context))
        bundle.putString(keyDirection, "移行先")
        bundle.putInt(keyErrorCode, errorCode)
        bundle.putString(keyErrorDetail, remarks.ifEmpty { "-" })
        bundle.putString(keyCombination, combinationValue)
        return bundle
    }

    /**
     * 移行元or移行先に設定値を入れたBundle（SDの移行先は入れない）
     */
    fun createDirectionBundle(context: Context): Bundle {
        val bundle = Bundle()
        bundle.putString(keySourceTerminal, sourceTerminalName)
        bundle.putString(keyDestTerminal, destTerminalName)
        bundle.putInt(keySourceAppVersion, sourceAppVersionCode)
        bundle.putInt(keyDestAppVersion, destAppVersionCode)
        bundle.putString(keyOs, "Android")
        bundle.putString(keyOsVersion, Build.VERSION.RELEASE)
        bundle.putString(keyCarrier, detectCarrierName(context))
        // The only builder whose direction entry comes from directionValue, so the default "-" is
        // written unless the caller sets it first.
        bundle.putString(keyDirection, directionValue)
        bundle.putInt(keyErrorCode, errorCode)
        bundle.putString(keyErrorDetail, remarks.ifEmpty { "-" })
        return bundle
    }

    /**
     * SDの移行先と組み合わせを入れないBundle
     */
    fun createBasicBundle(context: Context): Bundle {
        // Writes only the entries shared by all builders, with the fixed destination-side
        // direction label.
        val bundle = Bundle()
        bundle.putString(keySourceTerminal, sourceTerminalName)
        bundle.putString(keyDestTerminal, destTerminalName)
        bundle.putInt(keySourceAppVersion, sourceAppVersionCode)
        bundle.putInt(keyDestAppVersion, destAppVersionCode)
        bundle.putString(keyOs, "Android")
        bundle.putString(keyOsVersion, Build.VERSION.RELEASE)
        bundle.putString(keyCarrier, detectCarrierName(context))
        bundle.putString(keyDirection, "移行先")
        bundle.putInt(keyErrorCode, errorCode)
        bundle.putString(keyErrorDetail, remarks.ifEmpty { "-" })
        return bundle
    }
    
    /**
     * Returns a short carrier label: "-" when permission is missing or no SIM data is found, a
     * fixed label for recognised codes, and otherwise the raw MCC and MNC digits.
     */
    fun detectCarrierName(context: Context): String {
        // 権限チェック（API 23+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the permission is checked at run time; without it neither telephony path
            // runs.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "-"
            }
        }
        
        // Below API 29 the SIM's combined MCC+MNC string is matched; from API 29 the active
        // subscription list is searched instead.
        val carrierName = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Android 9 (API 28) 以下の処理
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simOperator = telephonyManager.simOperator
            Logger.logDebugWithTag(TAG) { "MCC/MNC : $simOperator" }

            if (simOperator == null) {
                "-"
            } else {
                // Exact string match: for example, "44052" gives "AU", while an unlisted code such
                // as "31026" is returned unchanged.
                when (simOperator) {
                    "44010" -> "DC"
                    "44000" -> "YM"
                    "44011" -> "RM"
                    "44050", "44051", "44052", "44053", "44054" -> "AU"
                    "" -> "-"
                    "44020" -> {
                        // This branch runs only below API 29, so the carrier ID split applies on
                        // API 28 alone; earlier versions get the "_Unknown" suffix.
                        if (Build.VERSION.SDK_INT >= 28) {
                            val carrierId = telephonyManager.simCarrierId
                            // Carrier ID 2100 selects the YM suffix, and any other ID selects SB.
                            if (carrierId == 2100) "44020_YM" else "44020_SB"
                        } else {
                            "44020_Unknown"
                        }
                    }
                    else -> simOperator
                }
            }
        } else {
            // Android 10 (API 29) 以上の処理
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // Declared as a var because the forEach lambda below reassigns it.
            var subscriptionInfo: SubscriptionInfo? = null
            
            // アクティブなSIMスロットから MCC=440 かつ MNC=00/20 のものを探す（最後に一致したもの）
            subscriptionManager.activeSubscriptionInfoList?.forEach { info ->
                if (info.mccString == "440" && (info.mncString == "00" || info.mncString == "20")) {
                    // There is no break, so with two matching SIMs the later one in the list wins.
                    // For example, active slots 44010 and 44020 yield the 44020 subscription, even
                    // though the first slot is 44010.
                    subscriptionInfo = info
                }
            }
            
            // 上記条件に一致しなければ、アクティブなSIMスロットの1番目を使用
            if (subscriptionInfo == null && subscriptionManager.activeSubscriptionInfoCount > 0) {
                // Falls back to the first active subscription only when none matched; the count
                // check keeps get(0) from running on an empty list.
                subscriptionInfo = subscriptionManager.activeSubscriptionInfoList?.get(0)
            }
            
            // 得られた情報からキャリアを判定
            val info = subscriptionInfo
            // The local val lets info be smart-cast after the null branch. Each branch tests a
            // distinct MNC, so their order does not change the result.
            when {
                info == null -> "-"
                info.mccString == "440" && info.mncString == "10" -> "DC"
                info.mccString == "440" && info.mncString == "11" -> "RM"
                info.mccString == "440" && info.mncString == "20" -> {
                    // Same carrier ID split as the path below API 29, but without its API 28 gate.
                    if (info.carrierId == 2100) "44020_YM" else "44020_SB"
                }
                info.mccString == "440" && info.mncString == "00" -> "YM"
                // Any other pair falls to the else branch, which concatenates the two strings; for
                // example, MCC "310" and MNC "260" give "310260".
                info.mccString == "440" && info.mncString in listOf("50", "51", "52", "53", "54") -> "AU"
                else -> info.mccString + info.mncString
            }
        }
        // Logs the final label for both API paths.
        Logger.logDebugWithTag(TAG) { "Carrier label: $carrierName" }
        
        return carrierName
    }
    
    /** Marks the record with the current time. */
    fun updateTimestamp() {
        timestamp = System.currentTimeMillis()
    }
}
