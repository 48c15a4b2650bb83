/*
 * Exports the device's calendars as iCalendar text to the file at outputPath, one calendar block
 * after another, reporting the outcome through a TransferListener. export opens the file, runQuery
 * opens a cursor over the filtered calendar rows, and for each row writeCalendar writes the
 * header, writeEvents writes every non-deleted event, writeSeenKeys adds the timezone ids
 * collected so far, and writeFooter closes the block. The calendar cursor, its column indexes, the
 * cancel flag, the event count and the timezone list are fields shared by all these steps, so they
 * are only valid while export runs. Every block text comes from a fresh ICalendarBuilder.
 */
package app.calendar.export

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Entity
import android.content.EntityIterator
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import app.backup.request.TransferListener
import app.util.Logger.companion as Logger
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * One instance drives one export, because finished is set by setDone and no method here clears it.
 */
class CalendarExporter {

    private val context: Context
    private val contentResolver: ContentResolver

    private val callback: TransferListener

    /**
     * Cursor over the filtered calendar rows; its current row is the calendar being written, and
     * writeEvents or export must advance it or the loop in export never ends.
     */
    private var cursor: Cursor? = null
    private var keepCursor = false

    private var finished = false
    private var canceled: Boolean = false

    /**
     * Counts events written across all calendars; export reports onEntry only when it is at least
     * 1.
     */
    private var recordCount = 0L

    private var idle = true

    private var idColumnIndex = -1
    private var nameColumnIndex = -1
    private var ownerColumnIndex = -1

    /**
     * Timezone ids taken from written events, without duplicates; nothing here clears it, so each
     * later calendar block repeats the ids collected for earlier calendars.
     */
    private var seenKeys = arrayListOf<String>()

    /**
     * Setting a new path clears a pending cancel, so cancel must be called after the path is set
     * to take effect.
     */
    var outputPath = ""
        set(value) {
            field = value
            canceled = false
        }

    constructor(
        context: Context,
        callback: TransferListener
    ) : this(context, context.contentResolver, callback)

    constructor(
        context: Context,
        contentResolver: ContentResolver,
        callback: TransferListener
    ) {
        this.context = context
        this.contentResolver = contentResolver
        this.callback = callback
    }

    /**
     * Writes the calendar header from the calendar entity values and returns false, writing
     * nothing, when those values are null.
     */
    private fun writeCalendarValues(values: ContentValues?, writer: BufferedWriter): Boolean {
        if (values == null) {
            return false
        }

        // The display name comes from the outer calendar cursor, not from values; when the name
        // column is missing or null, the owner account column is used instead, and both may leave
        // name null.
        var name: String? = if (nameColumnIndex >= 0) cursor?.getString(nameColumnIndex) else null
        if (name == null) {
            name = if (ownerColumnIndex >= 0) cursor?.getString(ownerColumnIndex) else null
        }

        val builder = ICalendarBuilder()
        builder.beginCalendar()
        builder.addCalendarInfo(values, name)
        writer.write(builder.toString())

        return true
    }

    /**
     * Builds one event block from a map keyed by content URI, where the Events key holds single
     * ContentValues and the other keys hold lists of rows; a null map gives an empty string.
     */
    private fun entityToString(entityDataMap: Map<Uri, Any>?): String {
        if (entityDataMap == null) {
            return ""
        }

        val builder = ICalendarBuilder()
        builder.beginEvent()

        @Suppress("UNCHECKED_CAST")
        val entity = entityDataMap[CalendarContract.Events.CONTENT_URI] as ContentValues?

        @Suppress("UNCHECKED_CAST")
        val attendees = if (entityDataMap.containsKey(CalendarContract.Attendees.CONTENT_URI)) {
            entityDataMap[CalendarContract.Attendees.CONTENT_URI] as MutableList<ContentValues>?
        } else {
            null
        }

        @Suppress("UNCHECKED_CAST")
        val reminders = if (entityDataMap.containsKey(CalendarContract.Reminders.CONTENT_URI)) {
            entityDataMap[CalendarContract.Reminders.CONTENT_URI] as MutableList<ContentValues>?
        } else {
            null
        }

        @Suppress("UNCHECKED_CAST")
        val hangouts = if (entityDataMap.containsKey(CalendarContract.ExtendedProperties.CONTENT_URI)) {
            entityDataMap[CalendarContract.ExtendedProperties.CONTENT_URI] as MutableList<ContentValues>?
        } else {
            null
        }

        builder.addEvent(entity)
        builder.addHangouts(hangouts)
        // Attendee rows are passed to both addAlarms and addAttendees, so both calls see the same
        // list.
        builder.addAlarms(reminders, attendees)
        builder.addAttendees(attendees)
        builder.endEvent()

        // A non-empty timezone reported by the builder is recorded once, for writeSeenKeys to emit
        // after the calendar's events.
        if (builder.timezoneId.isNotEmpty() && !seenKeys.contains(builder.timezoneId)) {
            seenKeys.add(builder.timezoneId)
        }

        return builder.toString()
    }

    /**
     * Writes every non-deleted event of the calendar at the current cursor row and returns false
     * when the calendar has no readable events, when permission is missing or on cancel; only a
     * full run advances the calendar cursor.
     */
    private fun writeEvents(writer: BufferedWriter): Boolean {
        var eventIterator: EntityIterator? = null

        try {
            val calendarId = cursor!!.getLong(idColumnIndex).toString()

            val selectionArgs = arrayOf(calendarId)
            val selection = CalendarContract.Events.CALENDAR_ID + "=? and " + CalendarContract.Events.DELETED + "=0"

            val entityDataMap = hashMapOf<Uri, Any>()

            // Below API 23 calendar access is granted at install, so the runtime check applies
            // only from 23 on; without permission eventIterator stays null and the method returns
            // false.
            if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                val eventCursor = contentResolver.query(
                    CalendarContract.Events.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null
                )
                eventIterator = CalendarContract.EventsEntity.newEntityIterator(
                    eventCursor,
                    contentResolver
                )
            }

            if (eventIterator == null) {
                return false
            }

            // A calendar with no events returns false without moving the cursor; export then
            // writes the footer and moves it.
            if (!eventIterator.hasNext()) {
                return false
            }

            while (eventIterator.hasNext()) {
                if (canceled) {
                    Logger.logDebugWithTag(TAG) { "Canceled." }
                    return false
                }

                val entity = eventIterator.next()
                val entityValues = entity.entityValues

                // The map is reused, so it is cleared for each event; an event with two attendees
                // and one reminder gives Events to its values, Attendees to a list of 2 and
                // Reminders to a list of 1.
                entityDataMap.clear()
                entityDataMap[CalendarContract.Events.CONTENT_URI] = entityValues

                val subValues = entity.subValues
                val i: Iterator<*> = subValues.iterator()
                while (i.hasNext()) {
                    val namedContentValues = i.next() as Entity.NamedContentValues
                    if (canceled) {
                        Logger.logDebugWithTag(TAG) { "Canceled." }
                        return false
                    }
                    val values = namedContentValues.values
                    val uri = namedContentValues.uri

                    @Suppress("UNCHECKED_CAST")
                    val list: ArrayList<ContentValues> = if (entityDataMap.containsKey(uri)) {
                        entityDataMap[uri] as ArrayList<ContentValues>
                    } else {
                        arrayListOf()
                    }

                    list.add(values)
                    entityDataMap[uri] = list
                }

                writer.write(entityToString(entityDataMap))
                recordCount++
            }

            // Closing and clearing the iterator here keeps the finally block from closing it a
            // second time.
            eventIterator.close()
            eventIterator = null

            // This is the step that moves export's loop to the next calendar after a successful
            // write; a false result means the cursor is now after the last row.
            val nextSucceeded = cursor!!.moveToNext()
            if (!nextSucceeded) {
                Logger.logDebugWithTag(TAG) { "Cursor#moveToNext() returned false" }
            }

        } finally {
            eventIterator?.close()
        }

        return true
    }

    /**
     * Writes one timezone block listing every collected id, or nothing when none were seen.
     */
    private fun writeSeenKeys(writer: BufferedWriter) {
        if (seenKeys.isEmpty()) {
            return
        }

        val builder = ICalendarBuilder()
        builder.beginTimezone()

        for (id in seenKeys) {
            builder.addTimezone(id)
        }

        writer.write(builder.toString())
    }

    private fun writeFooter(writer: BufferedWriter) {
        val builder = ICalendarBuilder()
        builder.endCalendar()
        writer.write(builder.toString())
    }

    /**
     * Checks the URI authority and the finished flag, opens the cursor and positions it on the
     * first row, reporting 1102 or 1103 on the failures handled here; openCursor reports its own.
     */
    private fun runQuery(
        contentUri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Boolean {
        if (contentUri.authority != CalendarContract.AUTHORITY) {
            Logger.logDebugWithTag(TAG) { "Unexpected contentUri: $contentUri" }
            callback.onProgress(1102)
            return false
        }

        // finished stays true after the first successful query, so any later call reports 1102.
        if (!isNotFinished()) {
            callback.onProgress(1102)
            return false
        }

        if (!openCursor(contentUri, projection, selection, selectionArgs, sortOrder)) {
            return false
        }

        if (!moveToFirstRow()) {
            Logger.logDebugWithTag(TAG) { "No calendar data." }
            callback.onProgress(1103)
            return false
        }

        return setDone()
    }

    /**
     * Reads the single calendar row whose _ID matches the current cursor row and writes its
     * header; false means nothing was written.
     */
    private fun writeCalendar(writer: BufferedWriter): Boolean {
        var calendarIterator: EntityIterator? = null

        try {
            val calendarId = cursor!!.getLong(idColumnIndex).toString()

            val selectionArgs = arrayOf(calendarId)
            val selection = CalendarContract.Calendars._ID + "=?"
            val uri = CalendarContract.Calendars.CONTENT_URI

            val calendarCursor: Cursor?
            if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                calendarCursor = contentResolver.query(uri, null, selection, selectionArgs, null)
                calendarIterator = CalendarContract.CalendarEntity.newEntityIterator(calendarCursor)
            }

            if (calendarIterator == null) {
                return false
            }

            if (!calendarIterator.hasNext()) {
                return false
            }

            // Only the first matching entity is used, since _ID selects at most one row.
            val values = calendarIterator.next()
            val entityValues = values?.entityValues

            calendarIterator.close()
            calendarIterator = null
            return writeCalendarValues(entityValues, writer)

        } finally {
            calendarIterator?.close()
        }
    }

    /**
     * keepCursor is cleared first, so closeCursor will always close whatever this opens.
     */
    private fun openCursor(
        contentUri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Boolean {
        keepCursor = false

        try {
            cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, sortOrder)
        } catch (e: Exception) {
            // If the query throws, 1102 is reported; when cursor was still null, the check below
            // also reports 1104.
            Logger.logErrorWithTag(TAG) { "Calendar DB open error : " }
            callback.onProgress(1102)
        }

        if (cursor == null) {
            Logger.logErrorWithTag(TAG) { "Cursor became null unexpectedly" }
            callback.onProgress(1104)
            return false
        }

        return true
    }

    private fun isNotFinished(): Boolean {
        return !finished
    }

    private fun setDone(): Boolean {
        finished = true
        idle = false
        return true
    }

    /**
     * Closes and clears an empty cursor, so the log prints a null count; otherwise it caches the
     * column indexes every later step reads.
     */
    private fun moveToFirstRow(): Boolean {
        if (cursor != null && cursor!!.count == 0 ||
            cursor != null && !cursor!!.moveToFirst()
        ) {
            closeCursor()
            Logger.logDebugWithTag(TAG) { "mCursor has an error (getCount: ${cursor?.count})" }
            return false
        }

        idColumnIndex = cursor!!.getColumnIndex(CalendarContract.Calendars._ID)
        nameColumnIndex = cursor!!.getColumnIndex(CalendarContract.Calendars.NAME)
        ownerColumnIndex = cursor!!.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT)

        // Success needs the _ID column plus a name or owner column, e.g. indexes 0, -1 and 3 pass,
        // while 0, -1 and -1 fail and cause 1103.
        return idColumnIndex >= 0 && (nameColumnIndex >= 0 || ownerColumnIndex >= 0)
    }

    private fun isCursorAfterLast(): Boolean {
        return cursor?.isAfterLast ?: false
    }

    /**
     * Only sets the flag; export and writeEvents check it between steps, so the current event or
     * calendar step finishes first.
     */
    fun cancel() {
        canceled = true
    }

    /**
     * Swallows SQLiteException on close and clears the field, so calling it repeatedly does
     * nothing more.
     */
    fun closeCursor() {
        if (!keepCursor && cursor != null) {
            try {
                cursor!!.close()
            } catch (e: SQLiteException) {
                Logger.logErrorWithTag(TAG) { "SQLiteException on Cursor#close(): ${e.message}" }
            }

            cursor = null
        }
    }

    /**
     * Runs the whole export and reports exactly one final outcome: 9902 on cancel, onEntry with
     * the count, 1105 when no event was written, 1106 on an I/O error, or the failure code from
     * runQuery.
     */
    fun export() {
        var writer: BufferedWriter? = null
        var osw: OutputStreamWriter? = null
        var fos: FileOutputStream? = null

        try {
            fos = FileOutputStream(outputPath)
            osw = OutputStreamWriter(fos, "UTF-8")
            writer = BufferedWriter(osw)

            val selection: String
            val selectionArgs: Array<String>

            // Flavor-specific filter for calendars that are not exported
            if ("sp" == "nfp") {
                selection = "NOT ( COALESCE(name, '')=? OR ownerAccount=? OR ownerAccount LIKE ?)"
                selectionArgs = arrayOf("jp.co.sharp.calendar.holiday", "%#contacts@group.v.calendar.google.com", "%#holiday@group.v.calendar.google.com")

            } else {
                // Excludes calendars whose owner account matches any of three patterns, or whose
                // owner and name match the given pair; COALESCE makes a null name compare as an
                // empty string.
                selection = "NOT (ownerAccount LIKE ? OR ownerAccount LIKE ? OR ownerAccount LIKE ? OR (ownerAccount=? AND COALESCE(name, '')=?))"
                selectionArgs = arrayOf("%#holiday@group.v.calendar.google.com", "%#contacts@group.v.calendar.google.com", "local.samsungholiday", "Phone", "Holiday Calendar")
            }

            val calendarUri = CalendarContract.Calendars.CONTENT_URI

            // On failure runQuery has already reported the code, so export returns without another
            // callback.
            val configResult = runQuery(calendarUri, null, selection, selectionArgs, null)

            if (!configResult) {
                return
            }

            // Each pass handles one calendar row; the row is advanced by writeEvents on success or
            // by the explicit moveToNext calls on the failure paths.
            while (!isCursorAfterLast()) {
                if (canceled) {
                    Logger.logDebugWithTag(TAG) { "Canceled." }
                    break
                }

                val result = writeCalendar(writer)

                if (canceled) {
                    Logger.logDebugWithTag(TAG) { "Canceled." }
                    break
                }

                // No header was written for this calendar, so no footer is written either.
                if (!result) {
                    cursor?.moveToNext()
                    continue
                }

                val eventResult = writeEvents(writer)

                if (canceled) {
                    Logger.logDebugWithTag(TAG) { "Canceled." }
                    break
                }

                // The header is already written, so the footer is still needed to close the block
                // even though no events or timezones follow.
                if (!eventResult) {
                    writeFooter(writer)
                    cursor?.moveToNext()
                    continue
                }

                writeSeenKeys(writer)

                if (canceled) {
                    Logger.logDebugWithTag(TAG) { "Canceled." }
                    break
                }

                writeFooter(writer)
            }

        } catch (e: IOException) {
            // An I/O failure ends the export with 1106 alone, even when some events were written.
            Logger.logDebugWithThrowable(TAG, e) { "Failed to output iCalendar file." }
            callback.onProgress(1106)
            return
        } finally {
            // reset closes the cursor before the writer chain closes; closing the BufferedWriter
            // flushes the buffered text into the file.
            reset()
            writer?.close()
            osw?.close()
            fos?.close()
        }

        // Cancel takes precedence over the count, so a partly written file is reported as 9902,
        // not as an entry.
        if (canceled) {
            callback.onProgress(9902)
            return
        }

        if (recordCount >= 1L) {
            callback.onEntry(outputPath, recordCount)
            return
        }

        callback.onProgress(1105)
    }

    /**
     * Closes the calendar cursor; it does not clear finished, recordCount or seenKeys.
     */
    fun reset() {
        closeCursor()
        idle = true
    }

    companion object {
        private val TAG: String = CalendarExporter::class.java.simpleName
    }

}
