/*
 * Exports calendar provider rows to an .ics file with CalendarTask and loads such files into the
 * provider for an account with CalendarIcsLoader, under Robolectric. setUp registers a provider
 * class for the CalendarContract authority and grants calendar permissions, so every insert and
 * query in the helpers goes through that provider. The helpers write calendars, events, reminders
 * and attendees as plain column values. eventsOf reads an account's events back as one string per
 * event, with times relative to START, so an import can be compared with a literal list. Export is
 * finished by the time startExporting returns, so the tests read its file path straight after. The
 * failure test covers the loader's codes for both stages, prepare and start.
 */
package app.calendar.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import app.media.CalendarTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.provider.CalendarProviderStandIn;
import testsupport.RecordingCallback;

@RunWith(RobolectricTestRunner.class)
public class CalendarTransferTest {
    /**
     * Event times are offsets from this value, so eventsOf prints a one-hour event starting here
     * as 0-3600000.
     */
    private static final long START = 1767225600000L; // 2026-01-01T00:00:00Z
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the import target; calendars added with its name share its account type.
     */
    private final Account account = new Account("sync@example.com", "com.example.sync");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registering the provider for the authority makes the resolver's calendar URIs reach it.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        resolver = app.getContentResolver();
    }

    private long insert(Uri uri, ContentValues values) {
        // The returned URI ends with the new row's id. A null URI from a rejected insert throws
        // here, which stops the test at the failing insert.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    /**
     * The account type matches the import account's, so a calendar added with account.name belongs
     * to that account. The "phone" calendars are the export source.
     */
    private long addCalendar(String accountName, String name) {
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", accountName);
        calendar.put("account_type", "com.example.sync");
        calendar.put("name", name);
        calendar.put("ownerAccount", "me@example.com");
        calendar.put("calendar_timezone", "Asia/Tokyo");
        return insert(CalendarContract.Calendars.CONTENT_URI, calendar);
    }

    private long addEvent(long calendarId, String title, long start, long end, String zone) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", title);
        // The description holds a newline and a semicolon, both of which iCalendar text must
        // escape. The export test checks both escapes, and the import test checks that they are
        // undone.
        event.put("description", "line one\nline two; with semicolon");
        event.put("eventLocation", "Room 1");
        event.put("dtstart", start);
        event.put("dtend", end);
        // Events from this helper are timed; the zone test writes its all-day row by hand.
        event.put("allDay", 0);
        event.put("eventTimezone", zone);
        event.put("eventStatus", 1);
        return insert(CalendarContract.Events.CONTENT_URI, event);
    }

    private void addAttendee(long event, String name, String email) {
        ContentValues attendee = new ContentValues();
        attendee.put("event_id", event);
        attendee.put("attendeeName", name);
        attendee.put("attendeeEmail", email);
        // Relationship, type and status are fixed, and eventsOf reads back only the email.
        attendee.put("attendeeRelationship", 1);
        attendee.put("attendeeType", 1);
        attendee.put("attendeeStatus", 1);
        insert(CalendarContract.Attendees.CONTENT_URI, attendee);
    }

    /**
     * Adds two events. Meeting runs from START for one hour in Asia/Tokyo, with a 15-minute
     * reminder and one attendee. Lunch runs from three to four hours after START (10800000 to
     * 14400000 ms) in UTC.
     */
    private void addCalendarWithEvents() {
        long calendarId = addCalendar("phone", "Work");
        long meeting = addEvent(calendarId, "Meeting", START, START + 3600000L, "Asia/Tokyo");
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", meeting);
        reminder.put("minutes", 15);
        reminder.put("method", 1);
        insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        addAttendee(meeting, "Hanako", "hanako@example.com");
        addEvent(calendarId, "Lunch", START + 10800000L, START + 14400000L, "UTC");
    }

    /**
     * completed is a one-element array so the anonymous callback can set it; only onCompleted
     * writes to it.
     */
    private CalendarTask exportCalendar(boolean[] completed) {
        CalendarTask task = new CalendarTask(app, "127.0.0.1", "icalendar", "token", 1);
        task.setListener(new CalendarTask.Callback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onCompleted() {
                completed[0] = true;
            }
        });
        task.startExporting();
        return task;
    }

    /**
     * Walks calendars and events in _id order and builds "calendar/title start-end zone" for each
     * event. Each reminder's minutes and each attendee's email are appended, for example
     * "Work/Meeting 0-3600000 Asia/Tokyo reminder:15 attendee:…".
     */
    private List<String> eventsOf(String accountName) {
        List<String> events = new ArrayList<>();
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, null, "account_name=?", new String[]{accountName}, "_id")) {
            while (calendars.moveToNext()) {
                String name = calendars.getString(calendars.getColumnIndex("name"));
                try (Cursor event = resolver.query(CalendarContract.Events.CONTENT_URI, null, "calendar_id=?",
                        new String[]{calendars.getString(calendars.getColumnIndex("_id"))}, "_id")) {
                    while (event.moveToNext()) {
                        String id = event.getString(event.getColumnIndex("_id"));
                        StringBuilder row = new StringBuilder(name).append('/')
                                .append(event.getString(event.getColumnIndex("title"))).append(' ')
                                .append(event.getLong(event.getColumnIndex("dtstart")) - START).append('-')
                                .append(event.getLong(event.getColumnIndex("dtend")) - START).append(' ')
                                .append(event.getString(event.getColumnIndex("eventTimezone")));
                        // Reminders and attendees are queried without a sort order, so when there
                        // are several, their order is the provider's.
                        try (Cursor reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI, null, "event_id=?", new String[]{id}, null)) {
                            while (reminders.moveToNext()) {
                                row.append(" reminder:").append(reminders.getInt(reminders.getColumnIndex("minutes")));
                            }
                        }
                        try (Cursor attendees = resolver.query(CalendarContract.Attendees.CONTENT_URI, null, "event_id=?", new String[]{id}, null)) {
                            while (attendees.moveToNext()) {
                                row.append(" attendee:").append(attendees.getString(attendees.getColumnIndex("attendeeEmail")));
                            }
                        }
                        events.add(row.toString());
                    }
                }
            }
        }
        return events;
    }

    @Test
    public void eventsOfACalendarGoToAnIcsFile() throws Exception {
        addCalendarWithEvents();
        boolean[] completed = {false};

        CalendarTask task = exportCalendar(completed);

        assertTrue(completed[0]);
        // Two events give a record count of 2.
        assertEquals(2L, task.getRecordCount());
        String ics = new String(Files.readAllBytes(new File(task.getFilePath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(ics, ics.contains("X-WR-CALNAME:Work\r\n"));
        // START is midnight UTC, and in Asia/Tokyo, nine hours ahead, the same instant is 09:00
        // local. It is written with the event's TZID rather than as UTC.
        assertTrue(ics, ics.contains("DTSTART;TZID=Asia/Tokyo:20260101T090000\r\n"));
        assertTrue(ics, ics.contains("SUMMARY:Meeting\r\n"));
        // The newline is written as backslash-n, and the semicolon gets a backslash in front.
        assertTrue(ics, ics.contains("DESCRIPTION:line one\\nline two\\; with semicolon\r\n"));
        // The 15-minute reminder becomes a negative duration before the start.
        assertTrue(ics, ics.contains("TRIGGER:-PT15M\r\n"));
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of VEVENT blocks, here 2.
        assertEquals(2, ics.split("BEGIN:VEVENT", -1).length - 1);
    }

    @Test
    public void noCalendarReports1103() {
        boolean[] completed = {false};

        CalendarTask task = exportCalendar(completed);

        // With no calendar in the provider, the task stops with code 1103 and this message and
        // never calls onCompleted.
        assertEquals(1103, task.getErrorCode());
        assertEquals("There is no calendar to send.", task.getErrorMessage());
        assertTrue(!completed[0]);
    }

    @Test
    public void icsFileGoesIntoTheProviderForTheAccount() {
        addCalendarWithEvents();
        // The export's file is reused as the import source.
        String path = exportCalendar(new boolean[1]).getFilePath();
        // This is an existing calendar of the target account with one event. After the load,
        // eventsOf lists only the two imported events, so this event no longer appears.
        long old = addCalendar(account.name, "Old");
        addEvent(old, "Old event", START, START + 1000L, "UTC");
        RecordingCallback callback = new RecordingCallback();

        CalendarIcsLoader loader = new CalendarIcsLoader(app, callback);
        // The third argument is true in every test here.
        assertTrue(loader.prepare(path, account, true));
        loader.start();

        // An empty state list means the loader reported no error code, and amount counts the two
        // events.
        assertEquals(List.of(), callback.states);
        assertEquals(Boolean.TRUE, callback.success);
        assertEquals(2L, callback.amount);
        assertEquals(List.of(
                "Work/Meeting 0-3600000 Asia/Tokyo reminder:15 attendee:hanako@example.com",
                "Work/Lunch 10800000-14400000 UTC"), eventsOf(account.name));
        // Selecting a Meeting whose calendar_id is not 1 skips the source event in the Work
        // calendar added first and finds the imported copy.
        try (Cursor event = resolver.query(CalendarContract.Events.CONTENT_URI, null, "title=? AND calendar_id<>?",
                new String[]{"Meeting", "1"}, null)) {
            event.moveToFirst();
            assertEquals("line one\nline two; with semicolon", event.getString(event.getColumnIndex("description")));
        }
    }

    @Test
    public void allDayDatesAndAttendeeNamesSurviveTheDevicesZoneAndLocale() {
        // The previous defaults are kept and restored in finally, because TimeZone and Locale
        // defaults are JVM-wide and would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // New York is behind UTC, so an all-day date read in the device zone would fall on the
        // previous day. The Arabic locale makes locale-sensitive number formatting produce
        // non-ASCII digits.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            long calendarId = addCalendar("phone", "Home");
            ContentValues holiday = new ContentValues();
            holiday.put("calendar_id", calendarId);
            holiday.put("title", "Holiday");
            holiday.put("dtstart", START);
            holiday.put("dtend", START + 86400000L);
            // An all-day event spanning exactly one day, stored as START to START plus 86400000 ms
            // in UTC.
            holiday.put("allDay", 1);
            holiday.put("eventTimezone", "UTC");
            long event = insert(CalendarContract.Events.CONTENT_URI, holiday);
            // The comma and colon in this name are characters that delimit iCalendar parameters
            // and values, so the name survives only if the export quotes it.
            addAttendee(event, "Doe, Jane: Sales", "jane@example.com");
            String path = exportCalendar(new boolean[1]).getFilePath();
            RecordingCallback callback = new RecordingCallback();

            CalendarIcsLoader loader = new CalendarIcsLoader(app, callback);
            assertTrue(loader.prepare(path, account, true));
            loader.start();

            // The imported copy keeps the same one-day span and zone.
            assertEquals(List.of("Home/Holiday 0-86400000 UTC attendee:jane@example.com"), eventsOf(account.name));
            // The attendee with this email on an event other than the source one is the imported
            // copy.
            try (Cursor name = resolver.query(CalendarContract.Attendees.CONTENT_URI, null, "attendeeEmail=? AND event_id<>?",
                    new String[]{"jane@example.com", String.valueOf(event)}, null)) {
                name.moveToFirst();
                assertEquals("Doe, Jane: Sales", name.getString(name.getColumnIndex("attendeeName")));
            }
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void loaderFailures() throws Exception {
        RecordingCallback noAccount = new RecordingCallback();
        CalendarIcsLoader loader = new CalendarIcsLoader(app, noAccount);
        // Without an account, prepare fails at once, reports 1111 and returns false.
        assertTrue(!loader.prepare(app.getFilesDir() + "/calendar.ics", null, true));
        assertEquals(List.of(1111), noAccount.states);

        RecordingCallback missing = new RecordingCallback();
        // A path to a file that does not exist fails in prepare with 1112.
        assertTrue(!new CalendarIcsLoader(app, missing).prepare(app.getFilesDir() + "/missing.ics", account, true));
        assertEquals(List.of(1112), missing.states);

        File noEvents = File.createTempFile("empty", ".ics");
        // A well-formed calendar with no events passes prepare, because content is only judged in
        // start, which reports 1113.
        Files.write(noEvents.toPath(), "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.UTF_8));
        RecordingCallback empty = new RecordingCallback();
        loader = new CalendarIcsLoader(app, empty);
        assertTrue(loader.prepare(noEvents.getPath(), account, true));
        loader.start();
        assertEquals(List.of(1113), empty.states);

        File broken = File.createTempFile("broken", ".ics");
        // A file cut off inside a VEVENT, with no END lines, also passes prepare and fails in
        // start with 1114.
        Files.write(broken.toPath(), "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:cut\r\n".getBytes(StandardCharsets.UTF_8));
        RecordingCallback decode = new RecordingCallback();
        loader = new CalendarIcsLoader(app, decode);
        assertTrue(loader.prepare(broken.getPath(), account, true));
        loader.start();
        assertEquals(List.of(1114), decode.states);
    }
}
