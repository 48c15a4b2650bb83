package testsupport

import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.DeviceStateChecker
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.message.DecoremailProviderStandIn
import standin.message.MessageAppStandIn

/** The phone's message app: the stand-in installed as a package, holding the phone's messages. */
object MessageApps {
    /** Installs the app of the package (legacy mail below version 2511000) and loads it into the settings. */
    fun install(app: DataMigrationApp, pkg: String, versionCode: Long): MessageAppStandIn {
        // The given versionCode becomes longVersionCode, so the installed package reports exactly
        // that version.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        // The permission name is built from the package, e.g.
        // "jp.norvemex.mb.plusmessage.permission.backup_data".
        shadowOf(app).grantPermissions("$pkg.permission.backup_data")
        // FileProvider and LocalBroadcastManager keep the first app they served, whose files and
        // receivers Robolectric has replaced since.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // With mInstance null, the next getInstance call builds a fresh manager for the current
        // application.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(DecoremailProviderStandIn::class.java, DecoremailProviderStandIn.AUTHORITY)
        // Runs only after the package is installed and the provider registered.
        DeviceStateChecker.loadMessageAppInfo(app)
        return MessageAppStandIn.install(app, pkg)
    }

    /** A message of the folder (1 inbox, 2 sent, 3 outbox), from an address, with an optional attachment. */
    fun addMessage(app: DataMigrationApp, folder: Int, subject: String, text: String, attachment: ByteArray? = null): Long {
        val resolver = app.contentResolver
        // The returned Uri's last path segment is parsed as the new row id, e.g. a Uri ending in
        // "/5" gives 5; a null Uri or a non-numeric segment throws.
        val id = resolver.insert(DecoremailProviderStandIn.MESSAGES, ContentValues().apply {
            put("ref_flagRead", "1"); put("ref_msgType", "1"); put("ref_folderType", folder.toString())
            put("ref_timeStamp", "1767225600000"); put("ref_subject", subject); put("ref_textContent", text)
            put("ref_flagAttachment", if (attachment == null) "0" else "1"); put("ref_flagLoaded", "1"); put("ref_messageId", "<$subject@example.com>")
        })!!.lastPathSegment!!.toLong()
        resolver.insert(DecoremailProviderStandIn.addresses(id), ContentValues().apply {
            put("ref_addressType", "0"); put("ref_address", "taro@example.com"); put("ref_displayName", "Taro")
        })
        // When an attachment is given, its byte count is stored as text, e.g. 3 bytes gives "3".
        if (attachment != null) {
            resolver.insert(DecoremailProviderStandIn.attachments(id), ContentValues().apply {
                put("ref_fileName", "photo.jpg"); put("ref_mimeType", "image/jpeg"); put("ref_data", "photo.jpg")
                put("ref_attachment_continue_download_status", "0"); put("ref_size", attachment.size.toString()); put("bytes", attachment)
            })
        }
        return id
    }

    /**
     * Subjects come back in ref_id order; an empty table gives an empty list.
     */
    fun subjects(app: DataMigrationApp): List<String> =
        app.contentResolver.query(DecoremailProviderStandIn.MESSAGES, null, null, null, "ref_id")!!.use { cursor ->
            List(cursor.count) { cursor.moveToNext(); cursor.getString(cursor.getColumnIndexOrThrow("ref_subject")) }
        }

    fun clear(app: DataMigrationApp) {
        // A null selection removes every row under MESSAGES.
        app.contentResolver.delete(DecoremailProviderStandIn.MESSAGES, null, null)
    }
}
