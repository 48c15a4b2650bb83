/*
 * Runs an iCalendar import in two steps that must go in order. prepare resets the counters, checks
 * the account and opens the reader, and start then parses the whole file, closes the reader and
 * writes to the calendar provider. The account kept by prepare feeds asSyncAdapter, which tags
 * every delete and insert URI, so start relies on a successful prepare. Event writes collect in a
 * shared operation list that apply sends in batches, adding the batch's events to insertedCount
 * and reporting progress after each. cancel only sets a volatile flag, which importCalendar reads
 * before each event and start reads at the end.
 */
package app.calendar.export;

import app.backup.request.CompletionCallback;
import app.util.Logger;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import ical.CalendarParser;
import ical.CalendarParser.CalendarComponent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Imports an .ics file written by CalendarExporter into the calendar provider, under the given
 * account: prepare opens the file, start inserts one calendar per VCALENDAR and its events,
 * reminders and attendees. With cleanup, the account's calendars and their events are removed
 * first. Progress is the number of events inserted; failures go to callback.onStateChanged with
 * 1111 (no account), 1112 (file), 1113 (no events), 1114 (not iCalendar), 1115 / 1117 (removing
 * calendars / events), 1116 / 1118 (inserting calendars / events) or 9902 (canceled).
 */
public final class CalendarIcsLoader {
    private static final String TAG = CalendarIcsLoader.class.getSimpleName();
    /** Events written per applyBatch call. */
    private static final int EVENTS_PER_BATCH = 20;
    /**
     * Rows per page in queryIds. A page shorter than this ends the paging, so a full page always
     * causes one more query.
     */
    private static final int QUERY_LIMIT = 50;
    private final Context context;
    private final ContentResolver resolver;
    private final CompletionCallback callback;
    /**
     * A successful prepare opens it, and close sets it back to null once start has parsed it, so
     * each prepare serves one start.
     */
    private BufferedReader reader;
    private Account account;
    private boolean cleanup;
    /**
     * cancel can run on another thread than start; volatile makes its write visible to the loop in
     * importCalendar.
     */
    private volatile boolean canceled;
    /**
     * Events written so far in this run. It grows only after applyBatch succeeds, by the number of
     * events in that batch, and it is the count passed to onProgress and onCompleted.
     */
    private long insertedCount;

    public CalendarIcsLoader(Context context, CompletionCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.context = context;
        this.resolver = context.getContentResolver();
        this.callback = callback;
    }

    /**
     * Opens the file for start. Without an account nothing is opened and 1111 is reported; a file
     * that can't be opened reports 1112. Returns whether start may run.
     */
    public boolean prepare(String path, Account account, boolean cleanup) {
        Intrinsics.checkNotNullParameter(path, "path");
        // Both are reset before any check, so a loader can be used again and an earlier run's
        // cancel or count does not carry over.
        canceled = false;
        insertedCount = 0;
        // The account is checked before the file is opened, so a missing account leaves no open
        // reader.
        if (account == null) {
            Logger.companion.logDebugWithTag(TAG, InitFailedLog.INSTANCE);
            callback.onStateChanged(1111);
            return false;
        }
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.companion.logDebugWithTag(TAG, OpenICalendarFileFailedLog.INSTANCE);
            callback.onStateChanged(1112);
            return false;
        }
        this.account = account;
        this.cleanup = cleanup;
        return true;
    }

    /** Stops start before the next event; events already written stay. */
    public void cancel() {
        canceled = true;
    }

    public void start() {
        List<CalendarComponent> calendars;
        try {
            // The whole file is parsed before anything is written, and the finally block closes
            // the reader on both the failure and the success path.
            calendars = CalendarParser.parse(reader);
        } catch (IOException | CalendarParser.FormatException e) {
            Logger.companion.logDebugWithTag(TAG, () -> "Failed to parse iCalendar file : " + e.getMessage());
            callback.onStateChanged(1114);
            return;
        } finally {
            close();
        }
        // This check comes before cleanup, so a file without any VEVENT reports 1113 and leaves
        // the account's existing calendars untouched.
        if (!hasEvents(calendars)) {
            Logger.companion.logDebugWithTag(TAG, NoCalendarDataLog.INSTANCE);
            callback.onStateChanged(1113);
            return;
        }
        // removeAccountCalendars reports 1115 or 1117 itself, so start only stops here. Because
        // cleanup runs after the parse, an unreadable file never removes data.
        if (cleanup && !removeAccountCalendars()) {
            return;
        }
        for (CalendarComponent calendar : calendars) {
            if (!"VCALENDAR".equals(calendar.getName())) {
                continue;
            }
            if (calendar.getComponents().isEmpty()) {
                Logger.companion.logDebugWithTag(TAG, new NoSubComponentsLog(calendar));
                continue;
            }
            // A false result ends the run at once; calendars and batches written before it stay in
            // the provider.
            if (!importCalendar(calendar)) {
                return;
            }
        }
        // Catches a cancel that arrives after the last event was taken, such as one during the
        // final applyBatch.
        if (canceled) {
            callback.onStateChanged(9902);
            return;
        }
        callback.onCompleted(true, insertedCount);
    }

    /**
     * Errors from close are swallowed and reader is nulled in any case, so a second call does
     * nothing.
     */
    private void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // The file was read to the end; a failing close changes nothing.
        }
        reader = null;
    }

    /**
     * True as soon as any direct child of any top-level component is a VEVENT. The name of the
     * top-level component is not checked here.
     */
    private static boolean hasEvents(List<CalendarComponent> calendars) {
        for (CalendarComponent calendar : calendars) {
            for (CalendarComponent child : calendar.getComponents()) {
                if ("VEVENT".equals(child.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With CALLER_IS_SYNCADAPTER and the account pair, the provider lets this app insert calendar
     * rows, which only sync adapters may write. It also removes rows on delete rather than only
     * marking them deleted.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }

    /** The _id of every row matching the selection, read 50 rows at a time. */
    private List<Long> queryIds(Uri uri, String selection, String[] selectionArgs) {
        // Collects ids across all pages. A null cursor ends the paging and returns the ids read so
        // far, which may be none.
        List<Long> ids = new ArrayList<>();
        Ref.IntRef offset = new Ref.IntRef();
        while (true) {
            Logger.companion.logDebugWithTag(TAG, new QueryLimitLog(offset));
            // The sort order carries a SQL LIMIT clause. At offset 50 it reads "_id limit 50,50",
            // which is rows 51 to 100 in _id order.
            Cursor cursor = resolver.query(uri, new String[]{"_id"}, selection, selectionArgs,
                    "_id limit " + offset.element + "," + QUERY_LIMIT);
            if (cursor == null) {
                return ids;
            }
            try {
                Ref.IntRef count = new Ref.IntRef();
                count.element = cursor.getCount();
                Logger.companion.logDebugWithTag(TAG, new CursorCountLog(count));
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
                // Example with 120 matching rows: the pages at offsets 0 and 50 are full, and the
                // page at 100 holds 20, which is below 50 and ends the loop. With exactly 100
                // rows, a third query returns 0 rows and ends it.
                if (count.element < QUERY_LIMIT) {
                    return ids;
                }
            } finally {
                cursor.close();
            }
            offset.element += QUERY_LIMIT;
        }
    }

    /** Removes the account's calendars, each after its events. */
    private boolean removeAccountCalendars() {
        // Calendars are matched by both account name and type, the same pair that asSyncAdapter
        // puts on each delete.
        List<Long> calendarIds = queryIds(CalendarContract.Calendars.CONTENT_URI,
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type});
        // Each calendar's events are deleted one at a time before the calendar itself. A failure
        // stops the whole cleanup, leaving later calendars and the remaining events in place.
        for (long calendarId : calendarIds) {
            List<Long> eventIds = queryIds(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.CALENDAR_ID + "=?",
                    new String[]{String.valueOf(calendarId)});
            try {
                for (long eventId : eventIds) {
                    Logger.companion.logDebugWithTag(TAG, new DeleteEventIdLog(eventId));
                    resolver.delete(asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)), null, null);
                }
            } catch (Exception e) {
                Logger.companion.logErrorWithThrowable(TAG, e, RemoveCalendarErrorLog.INSTANCE);
                callback.onStateChanged(1117);
                return false;
            }
            try {
                resolver.delete(asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId)), null, null);
            } catch (Exception e) {
                Logger.companion.logErrorWithThrowable(TAG, e, RemoveCalendarErrorLog.INSTANCE);
                callback.onStateChanged(1115);
                return false;
            }
        }
        return true;
    }

    /** Inserts the calendar, then its events in batches. False after a reported failure or cancel. */
    private boolean importCalendar(CalendarComponent calendar) {
        CalendarParser.Property nameProperty = calendar.getFirstProperty("X-WR-CALNAME");
        // Falls back to the account name when X-WR-CALNAME is absent or empty. The same name fills
        // both NAME and the display name.
        String name = nameProperty == null || nameProperty.getText().isEmpty() ? account.name : nameProperty.getText();
        CalendarParser.Property zoneProperty = calendar.getFirstProperty("X-WR-TIMEZONE");
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account.name);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3F51B5);
        // Without X-WR-TIMEZONE the calendar takes the device's default zone id; otherwise the
        // property's text is used as given.
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, zoneProperty == null ? TimeZone.getDefault().getID() : zoneProperty.getText());
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        long calendarId;
        try {
            Uri uri = resolver.insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI), values);
            // A null URI and an exception both become -1, so the single check below reports 1116
            // for either.
            calendarId = uri == null ? -1 : ContentUris.parseId(uri);
        } catch (Exception e) {
            calendarId = -1;
        }
        if (calendarId < 0) {
            Logger.companion.logDebugWithTag(TAG, InsertCalendarErrorLog.INSTANCE);
            callback.onStateChanged(1116);
            return false;
        }
        // One list serves all events of this calendar. apply empties it after each successful
        // batch, so it never holds more than one batch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Counts events, not operations: one event adds one insert plus one per usable alarm and
        // one per attendee.
        int pending = 0;
        for (CalendarComponent event : calendar.getComponents()) {
            // Checked before each child. Operations collected since the last batch are dropped
            // unsent, while earlier batches stay written.
            if (canceled) {
                return false;
            }
            if (!"VEVENT".equals(event.getName())) {
                continue;
            }
            int before = operations.size();
            // On a false result the list is cut back to its size before this event, so it holds
            // only whole events whose back-references point at their own insert.
            if (!addEvent(calendarId, event, operations)) {
                Logger.companion.logDebugWithTag(TAG, new ParseEventFailedLog(event));
                operations.subList(before, operations.size()).clear();
                continue;
            }
            // Example with 45 valid events: batches go out after the 20th and the 40th, and the
            // final apply below sends the remaining 5.
            if (++pending == EVENTS_PER_BATCH) {
                if (!apply(operations, pending)) {
                    return false;
                }
                pending = 0;
            }
        }
        // Skips applyBatch when the last batch was already sent, as with exactly 20 or 40 events.
        return pending == 0 || apply(operations, pending);
    }

    /**
     * events is the number of events in the batch and is used only for the count;
     * operations.size() would also count reminders and attendees.
     */
    private boolean apply(ArrayList<ContentProviderOperation> operations, int events) {
        Logger.companion.logDebugWithTag(TAG, new OperationListSizeLog(operations));
        try {
            resolver.applyBatch(CalendarContract.AUTHORITY, operations);
        } catch (Exception e) {
            Logger.companion.logErrorWithThrowable(TAG, e, () -> "Insert event error : ");
            callback.onStateChanged(1118);
            return false;
        }
        // Clearing only after success matters: eventIndex in addEvent is a position in this list,
        // so the next batch must start again at index 0.
        operations.clear();
        insertedCount += events;
        callback.onProgress(insertedCount);
        return true;
    }

    /**
     * Appends the event insert, then its reminders and attendees pointing back at it. False when
     * DTSTART is missing or a date can't be read.
     */
    private boolean addEvent(long calendarId, CalendarComponent event, ArrayList<ContentProviderOperation> operations) {
        CalendarParser.Property start = event.getFirstProperty("DTSTART");
        if (start == null) {
            return false;
        }
        // VALUE=DATE in any letter case makes an all-day event, which is stored in UTC whatever
        // TZID says.
        boolean allDay = "DATE".equalsIgnoreCase(start.getParameter("VALUE"));
        // A timed start without TZID is read in UTC. A value ending in 'Z' is read in UTC by
        // parseDate either way.
        String zone = allDay ? "UTC" : start.getParameter("TZID") != null ? start.getParameter("TZID") : "UTC";
        Long dtStart = parseDate(start.getValue(), zone);
        if (dtStart == null) {
            return false;
        }
        long dtEnd = dtStart;
        CalendarParser.Property end = event.getFirstProperty("DTEND");
        CalendarParser.Property duration = event.getFirstProperty("DURATION");
        if (end != null) {
            // DTEND uses its own TZID if it has one and otherwise the start's zone; all-day ends
            // are read in UTC like the start.
            Long parsed = parseDate(end.getValue(), allDay ? "UTC" : end.getParameter("TZID") != null ? end.getParameter("TZID") : zone);
            if (parsed == null) {
                return false;
            }
            dtEnd = parsed;
        } else if (duration != null) {
            Long millis = parseDuration(duration.getValue());
            if (millis == null) {
                return false;
            }
            // Example: DURATION PT1H30M adds 5,400,000 ms to dtStart.
            dtEnd = dtStart + millis;
        }
        List<CalendarComponent> alarms = new ArrayList<>();
        for (CalendarComponent child : event.getComponents()) {
            if ("VALARM".equals(child.getName())) {
                alarms.add(child);
            }
        }
        // The index the event insert will take in operations. Reminders and attendees use it as a
        // back-reference, which applyBatch turns into the new event's id.
        int eventIndex = operations.size();
        ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(asSyncAdapter(CalendarContract.Events.CONTENT_URI))
                .withValue(CalendarContract.Events.CALENDAR_ID, calendarId)
                .withValue(CalendarContract.Events.TITLE, text(event, "SUMMARY"))
                .withValue(CalendarContract.Events.DESCRIPTION, text(event, "DESCRIPTION"))
                .withValue(CalendarContract.Events.EVENT_LOCATION, text(event, "LOCATION"))
                .withValue(CalendarContract.Events.DTSTART, dtStart)
                .withValue(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0)
                .withValue(CalendarContract.Events.EVENT_TIMEZONE, zone)
                .withValue(CalendarContract.Events.HAS_ALARM, alarms.isEmpty() ? 0 : 1);
        CalendarParser.Property rrule = event.getFirstProperty("RRULE");
        // Example: an event lasting 5,400,000 ms gives the duration text "P5400S". An RRULE with
        // an empty value counts as no rule.
        if (rrule != null && !rrule.getValue().isEmpty()) {
            // A repeating event has a duration instead of an end.
            insert.withValue(CalendarContract.Events.RRULE, rrule.getValue())
                    .withValue(CalendarContract.Events.DURATION, "P" + (dtEnd - dtStart) / 1000 + "S");
        } else {
            insert.withValue(CalendarContract.Events.DTEND, dtEnd);
        }
        // UID_2445 is set only for a non-empty UID, since text returns "" when the property is
        // missing.
        String uid = text(event, "UID");
        if (!uid.isEmpty()) {
            insert.withValue(CalendarContract.Events.UID_2445, uid);
        }
        CalendarParser.Property organizer = event.getFirstProperty("ORGANIZER");
        if (organizer != null) {
            insert.withValue(CalendarContract.Events.ORGANIZER, mailAddress(organizer.getValue()));
        }
        // A STATUS that is missing or not one of the three known values leaves the column unset.
        Integer status = eventStatus(text(event, "STATUS"));
        if (status != null) {
            insert.withValue(CalendarContract.Events.STATUS, status);
        }
        operations.add(insert.build());
        // Each VALARM whose TRIGGER reads as a duration becomes a reminder; a missing or
        // non-duration trigger is skipped.
        for (CalendarComponent alarm : alarms) {
            CalendarParser.Property trigger = alarm.getFirstProperty("TRIGGER");
            Long millis = trigger == null ? null : parseDuration(trigger.getValue());
            if (millis == null) {
                continue;
            }
            // MINUTES is the trigger negated and divided by 60,000 with integer truncation, so
            // TRIGGER -PT15M gives -900,000 ms and 15 minutes. ACTION EMAIL gives an e-mail
            // reminder and any other action an alert.
            operations.add(ContentProviderOperation.newInsert(asSyncAdapter(CalendarContract.Reminders.CONTENT_URI))
                    .withValueBackReference(CalendarContract.Reminders.EVENT_ID, eventIndex)
                    .withValue(CalendarContract.Reminders.MINUTES, -millis / 60000)
                    .withValue(CalendarContract.Reminders.METHOD, "EMAIL".equalsIgnoreCase(text(alarm, "ACTION"))
                            ? CalendarContract.Reminders.METHOD_EMAIL : CalendarContract.Reminders.METHOD_ALERT)
                    .build());
        }
        // Each ATTENDEE becomes one attendee row. ROLE CHAIR marks the organizer, and a missing
        // ROLE or PARTSTAT gives TYPE_NONE and ATTENDEE_STATUS_NONE.
        for (CalendarParser.Property attendee : event.getProperties("ATTENDEE")) {
            String role = attendee.getParameter("ROLE");
            operations.add(ContentProviderOperation.newInsert(asSyncAdapter(CalendarContract.Attendees.CONTENT_URI))
                    .withValueBackReference(CalendarContract.Attendees.EVENT_ID, eventIndex)
                    .withValue(CalendarContract.Attendees.ATTENDEE_NAME, attendee.getParameter("CN"))
                    .withValue(CalendarContract.Attendees.ATTENDEE_EMAIL, mailAddress(attendee.getValue()))
                    .withValue(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, "CHAIR".equalsIgnoreCase(role)
                            ? CalendarContract.Attendees.RELATIONSHIP_ORGANIZER : CalendarContract.Attendees.RELATIONSHIP_ATTENDEE)
                    .withValue(CalendarContract.Attendees.ATTENDEE_TYPE, attendeeType(role))
                    .withValue(CalendarContract.Attendees.ATTENDEE_STATUS, attendeeStatus(attendee.getParameter("PARTSTAT")))
                    .build());
        }
        return true;
    }

    /**
     * Returns "" for a missing property, so callers can call isEmpty or toUpperCase without a null
     * check.
     */
    private static String text(CalendarComponent component, String name) {
        CalendarParser.Property property = component.getFirstProperty(name);
        return property == null ? "" : property.getText();
    }

    private static String mailAddress(String value) {
        // Strips a leading MAILTO: in any letter case, so "mailto:someone" gives "someone"; other
        // values pass through unchanged.
        return value.regionMatches(true, 0, "MAILTO:", 0, 7) ? value.substring(7) : value;
    }

    private static Integer eventStatus(String status) {
        // Locale.ROOT keeps the upper-casing independent of the device language, which could
        // otherwise change letters such as i.
        switch (status.toUpperCase(Locale.ROOT)) {
            case "TENTATIVE":
                return CalendarContract.Events.STATUS_TENTATIVE;
            case "CONFIRMED":
                return CalendarContract.Events.STATUS_CONFIRMED;
            case "CANCELLED":
                return CalendarContract.Events.STATUS_CANCELED;
            default:
                return null;
        }
    }

    private static int attendeeType(String role) {
        if ("REQ-PARTICIPANT".equalsIgnoreCase(role)) {
            return CalendarContract.Attendees.TYPE_REQUIRED;
        } else if ("OPT-PARTICIPANT".equalsIgnoreCase(role)) {
            return CalendarContract.Attendees.TYPE_OPTIONAL;
        }
        return CalendarContract.Attendees.TYPE_NONE;
    }

    private static int attendeeStatus(String partStat) {
        if ("ACCEPTED".equalsIgnoreCase(partStat)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
        } else if ("DECLINED".equalsIgnoreCase(partStat)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        } else if ("TENTATIVE".equalsIgnoreCase(partStat)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
        } else if ("NEEDS-ACTION".equalsIgnoreCase(partStat)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
        }
        return CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
    }

    /**
     * "yyyyMMdd" or "yyyyMMdd'T'HHmmss" in the zone, or UTC when it ends in 'Z'. Null when it
     * can't be read.
     */
    private static Long parseDate(String value, String zone) {
        // A value of 8 characters is read as a date only. Any other length is read as a date and
        // time, after a trailing 'Z' is cut and the zone switched to UTC.
        String text = value.trim();
        boolean utc = text.endsWith("Z");
        if (utc) {
            text = text.substring(0, text.length() - 1);
        }
        // A new format is built per call because SimpleDateFormat keeps parse state. Non-lenient
        // parsing makes out-of-range fields such as month 13 fail instead of rolling over.
        SimpleDateFormat format = new SimpleDateFormat(text.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone(utc ? "UTC" : zone));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * An iCalendar duration such as "PT1H30M", "P1D" or "-PT15M" in milliseconds; null when it
     * can't be read.
     */
    private static Long parseDuration(String value) {
        String text = value.trim();
        // Example: "-PT15M" gives sign -1 and text "PT15M". The loop then skips T, collects 15,
        // meets M and adds 15 × 60,000, so the result is -900,000.
        long sign = 1;
        if (text.startsWith("-") || text.startsWith("+")) {
            sign = text.startsWith("-") ? -1 : 1;
            text = text.substring(1);
        }
        if (!text.startsWith("P")) {
            Logger.companion.logDebugWithTag(TAG, new DurationFormatErrorFirst(value));
            return null;
        }
        long millis = 0;
        StringBuilder digits = new StringBuilder();
        // Starts after the P. T is skipped without changing units, so M always counts as minutes,
        // and each unit letter consumes the digits collected before it.
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
                continue;
            }
            if (c == 'T') {
                continue;
            }
            // Week, day, hour, minute and second in milliseconds; any other letter gives 0 and the
            // value is rejected.
            long unit = c == 'W' ? 604800000L : c == 'D' ? 86400000L : c == 'H' ? 3600000L : c == 'M' ? 60000L : c == 'S' ? 1000L : 0;
            if (unit == 0) {
                Logger.companion.logDebugWithTag(TAG, new DurationFormatErrorThird(value));
                return null;
            }
            if (digits.length() == 0) {
                Logger.companion.logDebugWithTag(TAG, new DurationFormatErrorSecond(value));
                return null;
            }
            millis += Long.parseLong(digits.toString()) * unit;
            digits.setLength(0);
        }
        // Digits left without a unit letter, as in "PT15", make the value unreadable; a bare "P"
        // gives 0.
        if (digits.length() > 0) {
            Logger.companion.logDebugWithTag(TAG, new DurationFormatErrorSecond(value));
            return null;
        }
        return sign * millis;
    }
}
