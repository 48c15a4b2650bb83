/*
 * Builds iCalendar text piece by piece in one StringBuilder, turning Android calendar
 * ContentValues rows into VCALENDAR, VEVENT, VALARM and VTIMEZONE lines. Every line goes through
 * appendProperty, which can escape the value and parameters and ends each line with CRLF.
 * beginCalendar, beginEvent, beginTimezone, endCalendar and reset each replace the buffer, so text
 * built so far must be read with toString before one of them runs; endEvent only appends. addEvent
 * stores the title, cleaned description and any non-UTC zone id, so it must run before addAlarms,
 * and getTimezoneId then gives the zone to pass to addTimezone after beginTimezone.
 */
package app.calendar.export;

import app.util.Logger;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

import kotlin.math.MathKt;

import android.content.ContentValues;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class ICalendarBuilder {
    /**
     * Holds only the text of the current piece; every add method appends here, and the begin
     * methods, endCalendar and reset replace it.
     */
    private StringBuilder builder = new StringBuilder();
    /**
     * Set by addEvent only when the event zone is not UTC and never cleared by begin calls or
     * reset, so after a UTC event it still holds an earlier event's zone.
     */
    private String timezoneId = "";
    private boolean inTimezone;
    /**
     * Copied by the last addEvent call and reused by addAlarms for EMAIL and DISPLAY alarms; both
     * stay empty until addEvent runs.
     */
    private String summary = "";
    private String description = "";

    public static final Companion Companion = new Companion(null);
    private static final String TAG;
    private static final String prodId;

    static {
        TAG = ICalendarBuilder.class.getSimpleName();
        // PRODID is "//" plus the package name of Companion plus a fixed suffix, e.g.
        // "//app.calendar.export//RDFCal 1.0//EN"; if getPackage returns null, "null" is appended
        // in the middle.
        StringBuilder prefix = new StringBuilder("//");
        // Companion is assigned by the declaration above this block and static initializers run in
        // text order, so it is non-null here.
        Package pkg = Companion.getClass().getPackage();
        prefix.append(pkg == null ? null : pkg.getName());
        prefix.append("//RDFCal 1.0//EN");
        prodId = prefix.toString();
    }

    public static final Map getStatusValues() {
        return statusValues;
    }

    /**
     * Maps eventStatus to STATUS text; a missing or unlisted status gives null, which addProperty
     * writes as an empty value.
     */
    private static final Map statusValues = MapsKt.mapOf(
            new Pair[]{
                    TuplesKt.to(0, "TENTATIVE"),
                    TuplesKt.to(1, "CONFIRMED"),
                    TuplesKt.to(2, "CANCELLED")
            }
    );

    public static final Map getAlarmActions() {
        return alarmActions;
    }

    /**
     * Maps the alarm method code to the VALARM ACTION; only code 2 gives EMAIL, every other listed
     * code gives DISPLAY, and addAlarms falls back to DISPLAY for codes not listed.
     */
    private static final Map alarmActions = MapsKt.mapOf(
            new Pair[]{
                    TuplesKt.to(0, "DISPLAY"),
                    TuplesKt.to(1, "DISPLAY"),
                    TuplesKt.to(2, "EMAIL"),
                    TuplesKt.to(3, "DISPLAY"),
                    TuplesKt.to(4, "DISPLAY")
            }
    );

    public static final Map getAlarmActionsOther() {
        return alarmActionsOther;
    }

    /**
     * Holds the same five codes and actions as alarmActions, listed in another order.
     */
    private static final Map alarmActionsOther = MapsKt.mapOf(
            new Pair[]{
                    TuplesKt.to(1, "DISPLAY"),
                    TuplesKt.to(0, "DISPLAY"),
                    TuplesKt.to(2, "EMAIL"),
                    TuplesKt.to(3, "DISPLAY"),
                    TuplesKt.to(4, "DISPLAY")
            }
    );

    public static final String[] getDeviceModels() {
        return deviceModels;
    }

    private static final String[] deviceModels = {
            "SM-S931Z", "SM-S938Z", "SM-A253Z"
    };

    /**
     * Maps attendeeStatus to PARTSTAT; codes 0 and 3 both give NEEDS-ACTION, and a missing or
     * unlisted code gives null, written as an empty PARTSTAT.
     */
    private static final Map attendeeStatuses = MapsKt.mapOf(
            new Pair[]{
                    TuplesKt.to(1, "ACCEPTED"),
                    TuplesKt.to(2, "DECLINED"),
                    TuplesKt.to(4, "TENTATIVE"),
                    TuplesKt.to(3, "NEEDS-ACTION"),
                    TuplesKt.to(0, "NEEDS-ACTION")
            }
    );

    /**
     * Used by cleanDescription: matches from two newlines and an opening marker run through a
     * closing marker run, and with DOT_MATCHES_ALL the greedy ".*" crosses lines, spanning from
     * the first opening to the last closing marker.
     */
    private static final Regex lineBreakPattern = new Regex(
            "\\n\\n-::~:~::~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~::~:~::-.*-::~:~::~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~:~::~:~::-",
            RegexOption.DOT_MATCHES_ALL
    );
    private static final Regex hangoutsUrlPattern = new Regex(
            "https://hangouts.google.com/hangouts/.*"
    );

    /**
     * Builds the TRIGGER value, with the number always written as minutes ('M'). A positive MathKt.getSign
     * result gives "-PT" plus the value as passed, e.g. 15 -> "-PT15M". Otherwise it gives "PT"
     * plus the absolute value.
     */
    private final String formatDuration(long millis) {
        String builderStr;
        int sign = MathKt.getSign(millis);
        StringBuilder durationBuilder = new StringBuilder();

        // Zero takes the else branch and gives "PT0M"; -10 gives "PT10M".
        if (sign > 0) {
            durationBuilder.append('-')
                    .append('P')
                    .append('T');
        } else {
            durationBuilder.append('P')
                    .append('T');
            millis = Math.abs(millis);
        }

        builderStr = durationBuilder.append(millis)
                .append('M')
                .toString();
        Intrinsics.checkNotNullExpressionValue(builderStr, "{\n            builder.ap\u2026    .toString()\n        }");
        return builderStr;
    }

    /**
     * Escapes iCalendar TEXT: ';' becomes "\;", LF becomes the two characters "\n", a backslash is
     * doubled and CR is dropped, while commas pass through. Null or empty input gives "", so
     * callers never get null back. Example: a;b CR LF c becomes a\;b\nc.
     */
    private final String escapeText(String input) {
        String tmpBuilderStr;
        // TextUtils.isEmpty is also true for null, so the length read below only sees a non-empty
        // string.
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        StringBuilder tmpBuilder = new StringBuilder();
        Integer inputLength = input == null ? null : Integer.valueOf(input.length());
        Intrinsics.checkNotNull(inputLength);
        int length = inputLength.intValue();
        int i = 0;
        while (i < length) {
            int next = i + 1;
            char c = input.charAt(i);
            if (c == ';') {
                tmpBuilder.append('\\').append(';');
            } else if (c == '\r') {
                // CR は出力しない
                if (next < inputLength.intValue()) {
                    input.charAt(i);
                }
            } else if (c == '\n') {
                tmpBuilder.append("\\n");
            } else {
                if (c == '\\') {
                    tmpBuilder.append('\\');
                }
                tmpBuilder.append(c);
            }
            i = next;
        }
        tmpBuilderStr = tmpBuilder.toString();
        Intrinsics.checkNotNullExpressionValue(tmpBuilderStr, "tmpBuilder.toString()");
        return tmpBuilderStr;
    }

    /**
     * Relationship 2 gives CHAIR whatever the type; otherwise type 1 gives REQ-PARTICIPANT, type 2
     * OPT-PARTICIPANT and any other type NON-PARTICIPANT.
     */
    private final String attendeeRole(int relationship, int type) {
        return relationship == 2 ? "CHAIR" : type == 1 ? "REQ-PARTICIPANT" : type == 2 ? "OPT-PARTICIPANT" : "NON-PARTICIPANT";
    }

    /**
     * Parses a duration such as "P1DT2H" or "-PT15M" and returns defaultMillis plus the signed
     * length in milliseconds; addEvent passes dtstart, so the result is the end time. Digits build
     * up in tmpSum until a unit letter W, D, H, M or S multiplies them into tmpMillis and clears
     * tmpSum. Example: "P1DT2H" adds 86400000 + 7200000 = 93600000, and "-PT15M" subtracts 900000.
     * A sign after index 0 or an unexpected character after index 0 is logged and defaultMillis is
     * returned unchanged.
     */
    private final long parseDuration(long defaultMillis, String input) {
        int length = input.length();
        // 期間の符号 (+1 / -1)
        long millis = 1;
        long tmpMillis = 0;
        String tmpSum = "";
        int i = 0;
        while (i < length) {
            StringBuilder builder = new StringBuilder();

            char c = input.charAt(i);
            if (c == '+') {
                if (i != 0) {
                    Logger.companion.logDebugWithTag(TAG, new DurationFormatErrorPlus(input));
                    return defaultMillis;
                }
                i++;
                millis = 1;
            } else if (c == '-') {
                if (i == 0) {
                    i = i + 1;
                    millis = -1;
                } else {
                    Logger.companion.logDebugWithTag(TAG, new DurationFormatErrorMinus(input));
                    return defaultMillis;
                }
            } else {
                // 'P' clears both accumulators, so a second 'P' discards every part read before
                // it.
                if (c == 'P') {
                    i++;
                    tmpSum = "";
                    tmpMillis = 0;
                } else if (c == 'T') {
                    // 'T' only separates parts; 'M' is minutes on either side of it, so "P1M"
                    // means one minute, not a month.
                    i++;
                } else if (c == 'W') {
                    if (tmpSum.length() > 0) {
                        // Long.parseLong throws NumberFormatException for a digit run too long for
                        // a long; a unit letter with no digits before it adds nothing.
                        tmpMillis += Long.parseLong(tmpSum) * 604800000;
                    }
                    i++;
                    tmpSum = "";
                } else if (c == 'D') {
                    if (tmpSum.length() > 0) {
                        tmpMillis += Long.parseLong(tmpSum) * 86400000;
                    }
                    i++;
                    tmpSum = "";
                } else if (c == 'H') {
                    if (tmpSum.length() > 0) {
                        tmpMillis += Long.parseLong(tmpSum) * 3600000;
                    }
                    i++;
                    tmpSum = "";
                } else if (c == 'M') {
                    if (tmpSum.length() > 0) {
                        tmpMillis += Long.parseLong(tmpSum) * 60000;
                    }
                    i++;
                    tmpSum = "";
                } else if (c == 'S') {
                    if (tmpSum.length() > 0) {
                        tmpMillis += Long.parseLong(tmpSum) * 1000;
                    }
                    i++;
                    tmpSum = "";
                } else if (Character.isDigit(c)) {
                    i++;
                    builder.append(tmpSum).append(c);
                    tmpSum = builder.toString();
                } else if (i != 0) {
                    Logger.companion.logDebugWithTag(TAG, new DurationFormatErrorDigit(input));
                    return defaultMillis;
                } else {
                    i++;
                }
            }
        }
        Long.signum(millis);
        // Digits left at the end with no unit letter are ignored, e.g. "PT5" returns
        // defaultMillis.
        return (tmpMillis * millis) + defaultMillis;
    }

    /**
     * Null gives ""; otherwise every lineBreakPattern match is removed. Only the copy kept for
     * alarms is cleaned, while the VEVENT DESCRIPTION keeps the raw text.
     */
    private final String cleanDescription(String description) {
        return description == null ? "" : lineBreakPattern.replace(description, "");
    }

    /**
     * Returns the zone's UTC offset at the current instant as a sign plus HHMM, so a zone now in
     * daylight time gives its summer offset. Integer division comes before abs: +9h (32400000)
     * gives "+0900", and -3.5h (-12600000) gives hours 3 and minutes 210 % 60 = 30, so "-0330".
     */
    private final String formatUtcOffset(TimeZone timeZone) {
        int offset = timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis());
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        // Locale.US keeps ASCII digits whatever the device locale.
        String offsetStr = String.format(Locale.US, "%02d%02d", Arrays.copyOf(
                new Object[]{Integer.valueOf(Math.abs(offset / 3600000)),
                        Integer.valueOf(Math.abs(offset / 60000) % 60)}, 2));
        Intrinsics.checkNotNullExpressionValue(offsetStr, "format(format, *args)");
        return (offset >= 0 ? "+" : "-") + offsetStr;
    }

    /**
     * Starts a new buffer holding only BEGIN:VTIMEZONE; addTimezone writes the rest, including the
     * closing END line.
     */
    public final void beginTimezone() {
        this.builder = new StringBuilder();
        this.inTimezone = false;
        addProperty("BEGIN", "VTIMEZONE");
    }

    /**
     * Writes one ATTENDEE line per row, with "MAILTO:" plus the unescaped email as the value (a
     * null email gives "MAILTO:null") and escaped ROLE, PARTSTAT, X-NUM-GUESTS and EMAIL
     * parameters, plus CN when the name is non-empty.
     */
    public final ICalendarBuilder addAttendees(List attendees) {
        // The two string constants differ, so this comparison is false and only a null list
        // returns early.
        if (attendees == null || Intrinsics.areEqual("sp", "nfp")) {
            return this;
        }
        int size = attendees.size();
        // X-NUM-GUESTS is the size of the whole list, the same on every attendee line; an empty
        // list writes nothing.
        String numGuestsStr = String.valueOf(size);
        Iterator it = attendees.iterator();
        while (it.hasNext()) {
            ContentValues contentValues = (ContentValues) it.next();
            String name = contentValues.getAsString("attendeeName");
            String email = contentValues.getAsString("attendeeEmail");
            Integer relationship = contentValues.getAsInteger("attendeeRelationship");
            Integer type = contentValues.getAsInteger("attendeeType");
            // attendeeRelationship and attendeeType must be present: a null makes these checks
            // throw, and lines already written for earlier rows stay in the buffer.
            Intrinsics.checkNotNullExpressionValue(relationship, "relationship");
            int relationshipValue = relationship;
            Intrinsics.checkNotNullExpressionValue(type, "type");
            String role = attendeeRole(relationshipValue, type);
            Integer status = contentValues.getAsInteger("attendeeStatus");
            // get returns null for an unlisted status; escapeText then writes an empty PARTSTAT.
            String partStat = (String) attendeeStatuses.get(status);
            HashMap map = (HashMap) MapsKt.mapOf(
                    new Pair[]{
                            TuplesKt.to("ROLE", role),
                            TuplesKt.to("PARTSTAT", partStat),
                            TuplesKt.to("X-NUM-GUESTS", numGuestsStr),
                            TuplesKt.to("EMAIL", email)
                    }
            );
            String property = "ATTENDEE";
            if (name != null && name.length() > 0) {
                map.put("CN", name);
            }
            appendProperty(property, "MAILTO:" + email, map, false, true);
        }
        return this;
    }

    /**
     * Writes DTSTART, DTEND, SUMMARY, DESCRIPTION and LOCATION, then UID, STATUS, RRULE and
     * ORGANIZER from one event row, and keeps the title and cleaned description for addAlarms. A
     * null row writes nothing. allDay must be present, and a present dtend key must hold a
     * non-null value, or the checks throw.
     */
    public final ICalendarBuilder addEvent(ContentValues values) {
        if (values == null) {
            return this;
        }
        SimpleDateFormat dtsdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        SimpleDateFormat dsdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Date-only values are formatted in UTC, while dtsdf is given the event's zone below.
        dsdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String title = values.getAsString("title");
        if (title == null) {
            title = "";
        }
        String description = values.getAsString("description");
        if (description == null) {
            description = "";
        }
        String location = values.getAsString("eventLocation");
        if (location == null) {
            location = "";
        }
        Long allDayValue = values.getAsLong("allDay");
        Intrinsics.checkNotNullExpressionValue(allDayValue, "values.getAsLong(Events.ALL_DAY)");
        // Any allDay value above 0 counts as all day.
        int allDay = allDayValue.longValue() > 0 ? 1 : 0;
        String tz = values.getAsString("eventTimezone");
        if (tz == null) {
            tz = "UTC";
        }
        TimeZone timeZone = TimeZone.getTimeZone(tz);
        // TimeZone.getTimeZone returns GMT for an unknown id, so unknown zones, "GMT" and a
        // missing eventTimezone all end up as UTC.
        if (Intrinsics.areEqual(timeZone.getID(), "GMT")) {
            timeZone = TimeZone.getTimeZone("UTC");
            tz = "UTC";
        } else {
            tz = timeZone.getID();
            Intrinsics.checkNotNullExpressionValue(tz, "{\n            timeZone.id\n        }");
        }
        dtsdf.setTimeZone(timeZone);
        Long dtstart = values.getAsLong("dtstart");

        if (dtstart == null) {
            dtstart = Long.valueOf(0);
        }

        long dtend;
        // The end comes from dtend if the key exists, else from dtstart plus the parsed duration,
        // else it equals dtstart. Example: dtstart 1000 with duration "PT1H" gives dtend 3601000.
        if (values.containsKey("dtend")) {
            Long dtendValue = values.getAsLong("dtend");
            Intrinsics.checkNotNullExpressionValue(dtendValue, "values.getAsLong(Events.DTEND)");
            dtend = dtendValue.longValue();
        } else if (values.containsKey("duration")) {
            String duration = values.getAsString("duration");
            Intrinsics.checkNotNullExpressionValue(duration, "duration");
            dtend = parseDuration(dtstart.longValue(), duration);
        } else {
            dtend = dtstart.longValue();
        }
        HashMap map = new HashMap();
        String start;
        String end;
        // All-day values get VALUE=DATE and a yyyyMMdd date in UTC; timed values are local time in
        // the event zone with no trailing 'Z'.
        if (allDay != 0) {
            map.put("VALUE", "DATE");
            start = dsdf.format(dtstart);
            Intrinsics.checkNotNullExpressionValue(start, "dsdf.format(dtstart)");
            end = dsdf.format(Long.valueOf(dtend));
            Intrinsics.checkNotNullExpressionValue(end, "dsdf.format(dtend)");
        } else {
            start = dtsdf.format(dtstart);
            Intrinsics.checkNotNullExpressionValue(start, "dtsdf.format(dtstart)");
            end = dtsdf.format(Long.valueOf(dtend));
            Intrinsics.checkNotNullExpressionValue(end, "dtsdf.format(dtend)");
        }
        String uid2445 = values.getAsString("uid2445");
        String rrule = values.getAsString("rrule");
        String organizer = values.getAsString("organizer");
        Integer status = values.getAsInteger("eventStatus");
        String eventStatus = (String) statusValues.get(status);
        // A UTC event writes its times with no TZID, while any other zone adds TZID and is
        // remembered in timezoneId. The same map serves both lines, so VALUE=DATE and TZID appear
        // on both.
        if (Intrinsics.areEqual(tz, "UTC")) {
            addPropertyWithParams("DTSTART", start, map);
            addPropertyWithParams("DTEND", end, map);
        } else {
            map.put("TZID", tz);
            addPropertyWithParams("DTSTART", start, map);
            addPropertyWithParams("DTEND", end, map);
            this.timezoneId = tz;
        }
        addProperty("SUMMARY", title);
        addProperty("DESCRIPTION", description);
        addProperty("LOCATION", location);
        if (!(uid2445 == null || uid2445.length() == 0)) {
            addProperty("UID", uid2445);
        }
        // STATUS is always written, empty when eventStatus is missing or unlisted.
        addProperty("STATUS", eventStatus);
        if (!(rrule == null || rrule.length() == 0)) {
            // RRULE is written unescaped, because escapeText would turn the ';' between rule parts
            // into "\;".
            addSimpleProperty("RRULE", rrule, false, true);
        }
        // These constants differ, so the organizer block runs whenever organizer is non-empty.
        if (!Intrinsics.areEqual("sp", "nfp")) {
            HashMap hashMap = new HashMap();
            if (organizer != null && organizer.length() != 0) {
                Intrinsics.checkNotNullExpressionValue(organizer, "organizer");
                hashMap.put("EMAIL", organizer);
                // Neither the value nor the EMAIL parameter is escaped here.
                appendProperty("ORGANIZER", "MAILTO:" + organizer, hashMap, false, false);
            }
        }
        // addAlarms reads these, so alarms added before addEvent carry empty text.
        this.summary = title;
        this.description = cleanDescription(description);
        return this;
    }

    /**
     * Writes one VALARM block per alarm row, with ACTION from alarmActions and TRIGGER from the
     * row's minutes. EMAIL alarms also get ATTENDEE lines from attendees, plus SUMMARY and
     * DESCRIPTION; DISPLAY alarms get only DESCRIPTION. A null alarm list writes nothing.
     */
    public final ICalendarBuilder addAlarms(List alarms, List attendees) {
        if (alarms == null) {
            return this;
        }
        Iterator it = alarms.iterator();

        while (it.hasNext()) {
            ContentValues alarm = (ContentValues) it.next();
            addProperty("BEGIN", "VALARM");

            Integer method = alarm.getAsInteger("method");
            // A missing or unlisted method gives DISPLAY.
            String action = Companion.getAlarmActions().containsKey(method) ? (String) Companion.getAlarmActions().get(method) : "DISPLAY";
            Long minutes = alarm.getAsLong("minutes");
            // minutes must be present, or this throws after BEGIN:VALARM has already been written.
            Intrinsics.checkNotNullExpressionValue(minutes, "trigger");
            // A positive minute count becomes a trigger before the start, e.g. 10 gives "-PT10M".
            String trigger = formatDuration(minutes.longValue());
            addProperty("ACTION", action);
            addProperty("TRIGGER", trigger);
            // alarmActions and the fallback only yield DISPLAY or EMAIL, so this branch handles
            // EMAIL and the else branch DISPLAY.
            if (!Intrinsics.areEqual(action, "DISPLAY")) {
                if (Intrinsics.areEqual(action, "EMAIL")) {
                    String attendeeList = "";
                    if (attendees != null) {
                        Iterator attendeeIterator = attendees.iterator();
                        while (attendeeIterator.hasNext()) {
                            ContentValues values = (ContentValues) attendeeIterator.next();

                            String email = values.getAsString("attendeeEmail");
                            // One ATTENDEE line per address, each with "MAILTO:"; the last one
                            // is written below. With no attendees the value is empty.
                            if (attendeeList.length() != 0) {
                                addSimpleProperty("ATTENDEE", attendeeList, false, false);
                            }
                            // A null email gives "MAILTO:null".
                            attendeeList = "MAILTO:" + email;
                        }
                    }
                    addSimpleProperty("ATTENDEE", attendeeList, false, false);
                    // Uses the text stored by the last addEvent call.
                    addProperty("SUMMARY", this.summary);
                    addProperty("DESCRIPTION", this.description);
                }
            } else {
                addProperty("DESCRIPTION", this.description);
            }
            addProperty("END", "VALARM");
        }
        return this;
    }

    /**
     * Writes an unescaped X-GOOGLE-HANGOUT line, taken from the value column, for each row whose
     * name column equals "hangoutLink"; other rows are skipped and a null list writes nothing.
     */
    public final ICalendarBuilder addHangouts(List hangouts) {
        if (hangouts == null) {
            return this;
        }

        Iterator it = hangouts.iterator();
        while (it.hasNext()) {
            ContentValues hangout = (ContentValues) it.next();

            Object name = hangout.get("name");
            if (Intrinsics.areEqual(name, "hangoutLink")) {
                addSimpleProperty("X-GOOGLE-HANGOUT", hangout.getAsString("value"), false, false);
            }
        }

        return this;
    }

    /**
     * The zone comes from calendar_timezone, or "Asia/Tokyo" when the row is null or the column is
     * missing or empty; a null name gives an empty X-WR-CALNAME.
     */
    public final ICalendarBuilder addCalendarInfo(ContentValues values, String name) {
        String timezone = values == null ? null : values.getAsString("calendar_timezone");
        if (timezone == null || timezone.length() == 0) {
            timezone = "Asia/Tokyo";
        }
        addProperty("X-WR-CALNAME", name);
        addProperty("X-WR-TIMEZONE", timezone);
        return this;
    }

    /**
     * Writes a line with no parameters and an escaped value, so a null value gives an empty value.
     */
    public final void addProperty(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "propertyName");
        appendProperty(name, value, null, true, true);
    }

    /**
     * Escapes the value and every parameter value; the parameter map must be non-null.
     */
    public final void addPropertyWithParams(final String name, final String value, final Map parameters) {
        Intrinsics.checkNotNullParameter(name, "propertyName");
        Intrinsics.checkNotNullParameter(parameters, "parameterMap");
        appendProperty(name, value, parameters, true, true);
    }

    /**
     * Writes one line as NAME;K=V:VALUE CRLF, never folded. Parameter order follows the map's
     * iteration. An unescaped null value is appended as "null". An escaped parameter value that
     * holds ':', ';' or ',' is put in double quotes.
     */
    public final void appendProperty(final String name, final String value, Map map, boolean escapeValue, boolean escapeParams) {
        Intrinsics.checkNotNullParameter(name, "propertyName");
        builder.append(name);
        String propertyValue = escapeValue ? escapeText(value) : value;
        if (map != null) {
            for (Object obj : map.keySet()) {
                String str = (String) obj;
                String paramValue = (String) map.get(str);
                if (escapeParams) {
                    // escapeText gives "" for a null parameter value, so the indexOf checks always
                    // run on a string. Example: a CN of "A, B" keeps its comma after escaping and
                    // is then quoted.
                    paramValue = escapeText(paramValue);
                    if (paramValue.indexOf(':') >= 0 || paramValue.indexOf(',') >= 0 || paramValue.indexOf(';') >= 0) {
                        paramValue = '"' + paramValue + '"';
                    }
                }
                // Unescaped parameter values are written as given, including "null" for a null
                // value.
                builder.append(';').append(str).append('=').append(paramValue);
            }
        }
        builder.append(':');
        builder.append(propertyValue);
        builder.append("\r\n");
    }

    /**
     * Like addProperty but lets the caller skip escaping; escapeParams has no effect, since no
     * parameters are passed.
     */
    public final void addSimpleProperty(final String name, final String value, boolean escapeValue, boolean escapeParams) {
        Intrinsics.checkNotNullParameter(name, "propertyName");
        appendProperty(name, value, null, escapeValue, escapeParams);
    }

    /**
     * Completes the VTIMEZONE started by beginTimezone with one STANDARD rule dated 1970 whose
     * from and to offsets are both the zone's current offset, so it describes no transition.
     * Example: "Asia/Tokyo" gives "+0900" for both.
     */
    public final ICalendarBuilder addTimezone(String tzid) {
        Intrinsics.checkNotNullParameter(tzid, "tzid");
        addProperty("TZID", tzid);
        addProperty("X-LIC-LOCATION", tzid);
        addProperty("BEGIN", "STANDARD");
        addProperty("DTSTART", "19700101T000000");

        // An unknown id gives GMT from TimeZone.getTimeZone, so both offsets become "+0000" while
        // TZID keeps the given id.
        TimeZone timeZone = TimeZone.getTimeZone(tzid);
        Intrinsics.checkNotNullExpressionValue(timeZone, "getTimeZone(tzid)");
        String utcOffset = formatUtcOffset(timeZone);
        addProperty("TZOFFSETFROM", utcOffset);
        addProperty("TZOFFSETTO", utcOffset);
        addProperty("END", "STANDARD");
        addProperty("END", "VTIMEZONE");
        return this;
    }

    /**
     * Drops all buffered text; timezoneId, summary and description are kept.
     */
    public final void reset() {
        this.builder = new StringBuilder();
    }

    /**
     * Replaces the buffer with only END:VCALENDAR, so any text not yet read is lost.
     */
    public final void endCalendar() {
        this.builder = new StringBuilder();
        addProperty("END", "VCALENDAR");
    }

    /**
     * Appends to the current buffer without clearing it.
     */
    public final void endEvent() {
        addProperty("END", "VEVENT");
    }

    /**
     * Returns only the text written since the last begin method, endCalendar or reset.
     */
    @Override
    public String toString() {
        String builderStr = this.builder.toString();
        Intrinsics.checkNotNullExpressionValue(builderStr, "builder.toString()");
        return builderStr;
    }

    /**
     * Empty until addEvent sees a non-UTC zone.
     */
    public final String getTimezoneId() {
        return this.timezoneId;
    }

    /**
     * Starts a new buffer with the calendar header, discarding any text not yet read with
     * toString.
     */
    public final void beginCalendar() {
        this.builder = new StringBuilder();
        addProperty("BEGIN", "VCALENDAR");
        addProperty("PRODID", prodId);
        addProperty("VERSION", "2.0");
        addProperty("CALSCALE", "GREGORIAN");
    }

    /**
     * Starts a new buffer, discarding any text not yet read with toString.
     */
    public final void beginEvent() {
        this.builder = new StringBuilder();
        addProperty("BEGIN", "VEVENT");
    }

    public ICalendarBuilder() {
        reset();
        this.timezoneId = "";
    }

    /**
     * Its getters forward to the outer class's static getters; the Companion field holds its
     * single instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final Map getStatusValues() {
            return ICalendarBuilder.getStatusValues();
        }

        public final Map getAlarmActions() {
            return ICalendarBuilder.getAlarmActions();
        }

        public final Map getAlarmActionsOther() {
            return ICalendarBuilder.getAlarmActionsOther();
        }

        public final String[] getDeviceModels() {
            return ICalendarBuilder.getDeviceModels();
        }
    }
}
