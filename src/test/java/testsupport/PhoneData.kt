package testsupport

import android.Manifest
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.media.CalendarTask
import app.media.CallLogTask
import app.media.ContactTaskManager
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.client.ClientService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.provider.CalendarProviderStandIn
import standin.provider.CallLogProviderStandIn
import standin.provider.ContactsProviderStandIn
import standin.provider.MediaStoreStandIn
import java.io.File

/** The phone's own data in the provider stand-ins: what the sending side exports and the receiving side gets. */
object PhoneData {
    fun install(app: DataMigrationApp) {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
    }

    /**
     * Strings are stored as text and every other value as a long, so allDay 0 becomes 0L; a value
     * that is neither String nor Number throws ClassCastException. The result is the new row's id,
     * read from the last path segment of the returned uri: a uri ending in /7 gives 7. A null uri
     * or a non-numeric segment throws.
     */
    private fun insert(app: DataMigrationApp, uri: Uri, vararg values: Pair<String, Any>): Long =
        app.contentResolver.insert(uri, ContentValues().apply {
            values.forEach { (key, value) -> if (value is String) put(key, value) else put(key, (value as Number).toLong()) }
        })!!.lastPathSegment!!.toLong()

    /**
     * Counts the rows that the raw selection matches, or all rows when it is null; use closes the
     * cursor, and a null cursor throws.
     */
    fun count(app: DataMigrationApp, uri: Uri, selection: String? = null): Int =
        app.contentResolver.query(uri, null, selection, null, null)!!.use { it.count }

    /** Two contacts, a calendar with one event, two calls. */
    fun addPersonalData(app: DataMigrationApp) {
        // Each name takes a raw contact plus a StructuredName data row tied to it by
        // raw_contact_id, so the loop makes four rows.
        for (name in listOf("Taro Yamada", "Hanako Sato")) {
            val raw = insert(app, ContactsContract.RawContacts.CONTENT_URI, "account_name" to "phone", "account_type" to "com.example")
            insert(app, ContactsContract.Data.CONTENT_URI, "raw_contact_id" to raw,
                "mimetype" to ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1" to name)
        }
        // The new calendar's id ties the event below to it.
        val calendar = insert(app, CalendarContract.Calendars.CONTENT_URI, "account_name" to "phone", "account_type" to "com.example",
            "name" to "Work", "ownerAccount" to "me@example.com", "calendar_timezone" to "UTC")
        // dtend is 3,600,000 ms after dtstart, which makes a one-hour event.
        insert(app, CalendarContract.Events.CONTENT_URI, "calendar_id" to calendar, "title" to "Meeting", "dtstart" to 1767225600000L,
            "dtend" to 1767229200000L, "allDay" to 0, "eventTimezone" to "UTC", "eventStatus" to 1)
        // Type 1 is CallLog.Calls.INCOMING_TYPE; the second call is type 3, MISSED_TYPE, with zero
        // duration.
        insert(app, CallLog.Calls.CONTENT_URI, "number" to "0312345678", "date" to 1000L, "duration" to 60L, "type" to 1)
        insert(app, CallLog.Calls.CONTENT_URI, "number" to "09011112222", "date" to 2000L, "duration" to 0L, "type" to 3)
    }

    /** A photo file under the phone's storage, listed in the media store; returns its path under the storage root. */
    fun addPhoto(app: DataMigrationApp, name: String, bytes: Int): String {
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/$name")
        // mkdirs creates DCIM when needed; its false result for a folder that already exists is
        // ignored.
        file.parentFile!!.mkdirs()
        // Byte i holds i cut to one byte, so the contents repeat every 256 bytes, and the file's
        // length equals bytes, as does _size.
        file.writeBytes(ByteArray(bytes) { it.toByte() })
        insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "title" to name, "_data" to file.path, "_size" to bytes.toLong())
        return "DCIM/$name"
    }

    /** The receiving phone starts from nothing. */
    fun clearPersonalData(app: DataMigrationApp) {
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        app.contentResolver.delete(CalendarContract.Events.CONTENT_URI, null, null)
        app.contentResolver.delete(CalendarContract.Calendars.CONTENT_URI, null, null)
        app.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null)
    }

    /**
     * Exports contacts, calendar and call log through the sending service's tasks, as the data
     * selection does, and returns the chosen categories with their sizes and counts.
     */
    fun exportPersonalData(service: ClientService): List<MigrationState> {
        // Each task is found by its name and cast to its class. An unknown name throws at !!, and
        // a task of another class throws ClassCastException.
        val contacts = service.findTask("vcard")!!.second as ContactTaskManager
        contacts.start(0)
        val calendar = service.findTask("icalendar")!!.second as CalendarTask
        calendar.startExporting()
        val calls = service.findTask("call-log")!!.second as CallLogTask
        calls.startComposing()
        return listOf(
            chosen(DataCategory.CONTACT, contacts.fileSize, contacts.recordCount),
            chosen(DataCategory.CALENDAR, calendar.fileSize, calendar.recordCount),
            chosen(DataCategory.CALL_LOG, calls.fileSize, calls.recordCount))
    }

    /**
     * Sets isPaused to true and stores the size in startTime and the count in endTime:
     * chosen(CALL_LOG, 512, 2) gives startTime 512 and endTime 2.
     */
    fun chosen(category: DataCategory, size: Long, count: Long) = MigrationState(category).apply {
        isPaused = true
        startTime = size
        endTime = count
    }
}
