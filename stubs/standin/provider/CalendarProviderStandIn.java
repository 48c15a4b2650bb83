/*
 * Supplies the CREATE statements that TableProvider.onCreate runs in order on a fresh in-memory
 * database; the triggers remove child rows outright, and nothing here ever sets the deleted
 * columns.
 */
package standin.provider;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar): calendars, events
 * and each event's attendees, reminders and extended properties. Deleting a calendar deletes its
 * events, and deleting an event deletes its rows in those three tables.
 */
public class CalendarProviderStandIn extends TableProvider {
    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, name TEXT,"
                        + " calendar_displayName TEXT, ownerAccount TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                        + " calendar_timezone TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT, rrule TEXT,"
                        + " uid2445 TEXT, organizer TEXT, eventStatus INTEGER, hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT,"
                        + " attendeeRelationship INTEGER, attendeeType INTEGER, attendeeStatus INTEGER, attendeeIdentity TEXT,"
                        + " attendeeIdNamespace TEXT)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)",
                "CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT, value TEXT)",
                "CREATE TRIGGER calendars_deleted AFTER DELETE ON calendars BEGIN DELETE FROM events WHERE calendar_id = OLD._id; END",
                "CREATE TRIGGER events_deleted AFTER DELETE ON events BEGIN DELETE FROM attendees WHERE event_id = OLD._id;"
                        + " DELETE FROM reminders WHERE event_id = OLD._id; DELETE FROM extendedproperties WHERE event_id = OLD._id; END"
        };
    }
}
