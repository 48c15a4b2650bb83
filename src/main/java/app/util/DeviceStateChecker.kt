/*
 * Collects device facts for a migration flow: free space on internal and removable storage,
 * whether removable storage is mounted, which messaging app is present and enabled, whether
 * certain vendor files exist, SIM operator match, Wi-Fi, location, battery level and missing
 * permissions. Every member lives in the companion and the class keeps no state of its own;
 * results that other code needs later are written through the MigrationSettings setters.
 * loadDmwdInfo parses a vendor file and hands the tag/value map to applyMailSettings, which stores
 * an OEM message app. loadMessageAppInfo reads that stored OEM app back as its last fallback, so
 * loadDmwdInfo has to run first for that value to be there.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

/**
 * The class is abstract and all members sit in the companion, so it is used only through
 * static-style calls and is never instantiated.
 */
abstract class DeviceStateChecker
{
    companion object
    {
        private  val TAG = DeviceStateChecker::class.java.simpleName
        // The directories are searched in this order, and the first one that contains dmwd_info is
        // used.
        private val ETC_DIRS = arrayOf("/system/vendor/etc/", "/oem/vendor/etc/", "/oem/etc/", "/product/etc/" )
        // The groups are lazy: group 1 is the opening tag, group 2 the value and group 3 the
        // closing tag. For "<a>b</a><c>d</c>", find returns only the first element, giving a, b,
        // a.
        private val XML_ELEMENT_PATTERN = Regex( "<(.+?)>(.+?)</(.+?)>" )

        // 外部メディア (SD カード) の空き容量を取得する
        fun getRemovableFreeBytes(context: Context): Long
        {
            // There is one entry per storage volume, and an entry is null when that volume is not
            // available.
            val dirs : Array<File?>? = context.getExternalFilesDirs(null)

            dirs?.forEach {
                it.also { dir ->
                    Logger.logDebug { "check directory:${dir?.path}" }
                    // Below Lollipop the loop body does nothing, so the method falls through to 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        val isRemovable = dir?.let { Environment.isExternalStorageRemovable(it) } ?: false
                        Logger.logDebug { "isExternalStorageRemovable of dir:$isRemovable" }
                        // The first removable directory returns at once, and later volumes are
                        // never looked at. The free size is block size times available blocks, for
                        // example 4096 × 1,000,000 = 4,096,000,000 bytes.
                        if ((dir != null) && Environment.isExternalStorageRemovable(dir))
                        {
                            try {
                                val sdPath = File(dir.path)
                                val stat = StatFs(sdPath.path)
                                val blockSize = stat.blockSizeLong
                                val availableBlocks = stat.availableBlocksLong

                                return (blockSize * availableBlocks)
                            }
                            catch (ex: Exception)
                            {
                                // Any failure from StatFs is reported as 0, so a result of 0 can
                                // mean no removable volume, no free space or an unreadable volume.
                                Logger.logDebugWithThrowable(TAG, ex) { "invalid sd card state: " }
                                return 0L
                            }
                        }
                    }
                }
            }

            return 0L
        }

        fun getInternalFreeBytes(context: Context): Long
        {
            // Only before Lollipop, and only when primary external storage is removable, does an
            // unmounted card force 0. Otherwise the partition holding the app's private files
            // directory is measured.
            if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) && Environment.isExternalStorageRemovable())
            {
                if (hasMountedRemovableStorage(context).not()) return 0L
            }

            val internalPath = File(context.filesDir.path)
            val stat = StatFs(internalPath.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong

            return (blockSize * availableBlocks)
        }

        fun loadDmwdInfo(context: Context): Boolean
        {
            // This is only a placeholder; the found flag, not this value, decides whether a file
            // was located.
            var dmwdInfoFilePath = File("")

            var found = false
            for (path in ETC_DIRS)
            {
                dmwdInfoFilePath = File(path, "dmwd_info")
                if (dmwdInfoFilePath.exists())
                {
                    found = true
                    break
                }
            }

            if (found.not())
            {
                Logger.logDebugWithTag(TAG) { "Not found 'dmwd_info' file" }
                return false
            }

            Logger.logDebugWithTag(TAG) { "dmwd_info file path: ${dmwdInfoFilePath.path}" }

            // LinkedHashMap keeps the file's order, and a tag that repeats overwrites the earlier
            // value with the later one.
            val settings = LinkedHashMap<String, String>()
            var reader: BufferedReader? = null
            try
            {
                reader = dmwdInfoFilePath.inputStream().reader().buffered()
                while (true)
                {
                    val line = reader.readLine() ?: break
                    // <タグ名>値</タグ名> の形式の行から設定値を取り出す
                    val matched = XML_ELEMENT_PATTERN.find(line)
                    val tags: List<String>? = matched?.groupValues

                    // A successful match always has 4 group values (the whole match plus three
                    // groups), so the real test is that the opening and closing tags are equal.
                    // For example, "<a>1</b>" is skipped, and so are lines with no element.
                    if (((tags != null) && (tags.size == 4) && (tags[1] == tags[3])))
                    {
                        settings[tags[1]] = tags[2]
                        Logger.logDebugWithTag(TAG) { "dmwd_info: [${tags[1]} -> ${tags[2]}]" }
                    }
                }
            }
            catch (ex: IOException)
            {
                // A read error returns false before applyMailSettings runs, so nothing is stored.
                Logger.logDebugWithThrowable(TAG, ex) { " ${dmwdInfoFilePath.path} open error :  " }
                return false
            }
            finally
            {
                // The reader is closed on success and on an IOException alike.
                reader?.close()
            }

            // Finding the file is not enough: the result is true only if the parsed map yields a
            // usable package and receiver.
            return applyMailSettings(context, settings)
        }

        fun getLauncherActivities(context: Context): MutableList<ResolveInfo>
        {
            val pm: PackageManager = context.packageManager

            // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities shown in a home-screen app
            // list; flags 0 adds no extra filtering.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            val list: MutableList<ResolveInfo> = pm.queryIntentActivities(intent, 0)

            return list
        }

        // リムーバブルストレージ (SD カード) がマウントされているかを判定する
        fun hasMountedRemovableStorage(context: Context): Boolean
        {
            // ret is overwritten for each matching directory, so the last removable directory
            // decides, unlike getRemovableFreeBytes, which takes the first.
            var ret = false

            val dirs : Array<File?>? = context.getExternalFilesDirs(null)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                dirs?.forEach {
                    it.also { dir ->
                        Logger.logDebug { "check directory:${dir?.path}" }
                        val isRemovable = dir?.let { Environment.isExternalStorageRemovable(it) } ?: false
                        Logger.logDebug { "isExternalStorageRemovable of dir:$isRemovable" }
                        if ((dir != null) && Environment.isExternalStorageRemovable(dir))
                        {
                            ret = (Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED)
                        }
                    }
                }
            }
            else
            {
                // This is the pre-Lollipop path, used when the primary external storage itself is
                // removable. Any directory under it reports the primary storage's mount state.
                if (Environment.isExternalStorageRemovable())
                {
                    val dirs1 = context.getExternalFilesDirs(null)
                    dirs1.forEach {
                        it.also { dir ->
                            if (dir != null)
                            {
                                if (dir!!.path.startsWith(Environment.getExternalStorageDirectory().path))
                                {
                                    ret = (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
                                }
                            }
                        }
                    }
                }
                else
                {
                    // 環境変数で示されたリムーバブルストレージ配下のディレクトリを mount 一覧で確認する
                    val removableFileSystemPath = System.getenv("REMOVABLE_STORAGE_PATH") ?: ""
                    // If the variable is unset or empty, ret stays false.
                    if (removableFileSystemPath.isNotEmpty())
                    {
                        val dirs1 = context.getExternalFilesDirs(null)
                        dirs1.forEach {
                            it.also { dir ->
                                if ((dir != null) && dir.path.startsWith(removableFileSystemPath))
                                {
                                    // The text after the first "/Android/data/" becomes the search
                                    // key. For example, "/mnt/ext/Android/data/app.x/files" gives
                                    // "app.x/files"; if the marker is absent, the whole path is
                                    // used.
                                    ret = isMountListed(dir.path.substringAfter("/Android/data/"))
                                }
                            }
                        }
                    }
                }
            }

            return ret
        }

        // 有効なメッセージアプリの情報を判定して設定に保存する
        fun loadMessageAppInfo(context: Context): Boolean
        {
            // The priority order is the first package, then the second package, then the OEM app
            // stored by applyMailSettings.
            val pm = context.getPackageManager()
            var packageName = ""
            var versionName = ""
            var versionCode = 0L
            var isDisabled = false
            var packageInfo: PackageInfo? = null
            var mailInfo: PackageInfo? = null
            var channelDeleted = false

            try
            {
                // getPackageInfo throws when the package is not installed; the exception is logged
                // and packageInfo stays null.
                packageInfo = pm.getPackageInfo("jp.norvemex.mb.plusmessage", 0)
            }
            catch (ex: Exception)
            {
                Logger.logError { "jp.norvemex.mb.plusmessage : ${ex}" }
            }
            try
            {
                mailInfo = pm.getPackageInfo("jp.norvemex.mb.mail", 0)
            }
            catch (ex: Exception)
            {
                Logger.logError { "jp.norvemex.mb.mail : ${ex}" }
            }

            var isValidPackage = false

            if (packageInfo != null)
            {
                val packageState = context.packageManager.getApplicationEnabledSetting("jp.norvemex.mb.plusmessage")

                // Both ENABLED and DEFAULT count as usable. Any other state marks the first
                // package as present but unusable via channelDeleted.
                if (packageState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || packageState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                {
                    packageName = packageInfo.packageName
                    versionName = "${packageInfo.versionName}"

                    // longVersionCode is used from P onward; older releases widen the int
                    // versionCode.
                    versionCode = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    {
                        packageInfo.longVersionCode
                    }
                    else
                    {
                        // noinspection deprecation
                        packageInfo.versionCode.toLong()
                    }
                    isValidPackage = true
                }
                else
                {
                    channelDeleted = true
                }
            }

            // The else branch also runs when the first package was valid, and channelDeleted is
            // false in that case. Example: first package installed but disabled and second absent
            // gives isDisabled = true with an empty packageName.
            if (isValidPackage.not() && (mailInfo != null))
            {
                val packageState = context.packageManager.getApplicationEnabledSetting("jp.norvemex.mb.mail")

                if (packageState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || packageState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                {
                    packageName = mailInfo.packageName
                    versionName = "${mailInfo.versionName}"

                    versionCode = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    {
                        mailInfo.longVersionCode
                    }
                    else
                    {
                        // noinspection deprecation
                        mailInfo.versionCode.toLong()
                    }
                    isValidPackage = true
                }
                else
                {
                    isDisabled = true
                }
            }
            else
            {
                isDisabled = channelDeleted
            }

            // The OEM fallback replaces isDisabled with its stored flag, and it leaves versionName
            // "" and versionCode 0.
            if (isValidPackage.not())
            {
                val oemPackageInfo = MigrationSettings.getOemMessageApplication(context)
                if (!oemPackageInfo.isNullOrEmpty())
                {
                    packageName = oemPackageInfo
                    isDisabled = MigrationSettings.isOemMessageApplicationDisabled(context)
                    isValidPackage = true
                }
            }

            Logger.logDebug {"MsgApp info[package:$packageName, versionName:$versionName, versionCode:$versionCode]"}

            // All four values are written on every call, so a run that finds nothing clears
            // earlier values to "", "" and 0.
            MigrationSettings.setMessageApplication(context, packageName)
            MigrationSettings.setMessageApplicationVersionName(context, versionName)
            MigrationSettings.setMessageApplicationVersionCode(context, versionCode)
            MigrationSettings.setMessageApplicationDisabled(context, isDisabled)

            return isValidPackage
        }

        fun hasPdbkInfo(context: Context): Boolean
        {
            // Three directories are checked in order, and the path of the first pdbk_info found is
            // stored.
            var pdbkInfoFilePath = File("/system/vendor/etc/", "pdbk_info")

            if ((pdbkInfoFilePath.exists().not()))
            {
                pdbkInfoFilePath = File("/oem/vendor/etc/", "pdbk_info")
                if (pdbkInfoFilePath.exists().not())
                {
                    pdbkInfoFilePath = File("/oem/etc/", "pdbk_info")
                    if (pdbkInfoFilePath.exists().not())
                    {
                        Logger.logDebug { "Not found 'pdbk_info' file" }
                        return false
                    }
                }
            }

            MigrationSettings.setPdbkInfoFilePath(context, pdbkInfoFilePath.path)

            return true
        }

        // SIM の事業者コード (MCC/MNC) が対象のものかを判定する
        fun isDomesticSim(context: Context): Boolean
        {
            val result: Boolean

            // Test mode returns true before any permission or SIM check.
            if (MigrationSettings.isTestMode(context))
            {
                result = true

                return result
            }

            // From M onward, the SIM cannot be read without READ_PHONE_STATE, so a missing grant
            // yields false.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))
            {
                result = false

                return result
            }

            // Before Q, simOperator (MCC followed by MNC) of the default SIM is compared. From Q
            // onward, every active subscription is checked, and both branches accept the same
            // MCC/MNC pairs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (telephonyManager.simOperator != null)
                {
                    val operator = telephonyManager.simOperator

                    result = ((operator == "44020") || (operator == "44000"))
                }
                else
                {
                    result = false
                }
            }
            else
            {
                val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as  SubscriptionManager
                val infoList = manager.activeSubscriptionInfoList

                result = if (infoList != null)
                {
                    var ret = false
                    for (info in infoList)
                    {
                        // ret only goes from false to true, so any one matching subscription makes
                        // the result true.
                        if ((info.mccString == "440") && ((info.mncString == "00") || (info.mncString ==  "20")))
                        {
                            ret = true
                        }
                    }

                    ret
                }
                else
                {
                    false
                }
            }

            return result
        }

        fun isWifiEnabled2(context:Context): Boolean
        {
            val result : Boolean

            // isWifiEnabled reports whether the Wi-Fi radio is switched on, not whether it is
            // connected.
            val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

            result = manager.isWifiEnabled

            return  result
        }

        fun hasAllFilesAccess() : Boolean
        {
            // Environment.isExternalStorageManager exists only from API 30, so this must only be
            // reached on Android 11 or later.
            return Environment.isExternalStorageManager()
       }

        fun isLocationEnabled(context: Context): Boolean
        {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Either the GPS or the network provider being on counts as enabled.
            return  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        fun isBatteryLow(context:Context) : Boolean
        {
            // Registering a null receiver just returns the sticky ACTION_BATTERY_CHANGED intent
            // without a lasting registration; the result can be null.
            val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { filter ->
                context.registerReceiver(null, filter)
            }

            // This is the raw EXTRA_LEVEL value, with -1 when the extra is missing.
            val level: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)

            // No intent gives false. Otherwise, for example, level 15 with a threshold of 20 gives
            // true.
            return (level != null) && (level <= MigrationSettings.getAllowedLowestVersion(context))
        }

        fun getMissingPermissions(context: Context, permissions: List<String>) : List<String>
        {
            val ret = ArrayList<String>()

            // Below M, permissions are granted at install time, so an empty list is returned. The
            // input order and any duplicates are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                for (key in permissions)
                {
                    if(ContextCompat.checkSelfPermission(context, key) != PackageManager.PERMISSION_GRANTED)
                    {
                       ret.add(key)
                    }
                }
            }

            return ret
        }

        private fun applyMailSettings(context:Context, settings: Map<String, String>): Boolean
        {

            // An empty map means the file had no valid elements, so no OEM app is recorded.
            if (settings.isEmpty()) return false
            if (settings.containsKey("mail_package") && settings.containsKey("mail_receiver"))
            {
                val pm: PackageManager = context.packageManager
                val packageName = settings["mail_package"]
                val receiverName = settings["mail_receiver"]

                if (!packageName.isNullOrEmpty() && !receiverName.isNullOrEmpty())
                {
                    var isInstalled = false
                    // The installed applications are scanned until the first match.
                    pm.getInstalledApplications(0).find { it.packageName == packageName }?.also { isInstalled = true }
                    if (isInstalled.not())
                    {
                        Logger.logDebug{"$packageName is not installed"}
                        return false
                    }

                    val packageState = pm.getApplicationEnabledSetting(packageName)
                     // Anything other than ENABLED or DEFAULT (the disabled states) counts as
                     // disabled. The app is still recorded and the method still returns true.
                     val isDisabled = (packageState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) && (packageState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)

                    Logger.logDebug {"MsgApp info[package:$packageName, receiverName:$receiverName"}

                    MigrationSettings.setOemMessageApplication(context, packageName)
                    MigrationSettings.setOemMessageApplicationReceiver(context, receiverName)
                    MigrationSettings.setOemMessageApplicationDisabled(context, isDisabled)

                    return true
                }
            }

            return false
        }

        // 当該 ID (= 外部ストレージ ID) のディスク情報があるかをチェックする
        private fun isMountListed(id: String): Boolean
        {
            var result = false
            // Exceptions from exec or reading are not caught here; they pass up through
            // hasMountedRemovableStorage.
            val process = Runtime.getRuntime().exec("mount")
            val bos = BufferedReader(InputStreamReader(process.inputStream))

            while (true)
            {
                val line:String = bos.readLine() ?: break
                if (result.not() && line.contains(id))
                {
                    result = true
                    break
                }
            }
            // The reader is closed and the process destroyed on the normal path after the scan
            // ends.
            bos.close()
            process.destroy()

            return result
        }
    }
}
