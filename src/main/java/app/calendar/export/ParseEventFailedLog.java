/*
 * Supplies on demand the text for a failed event parse, appending String.valueOf of the stored
 * component, so a null component shows as "null".
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import ical.CalendarParser.CalendarComponent;

import kotlin.jvm.functions.Function0;

final class ParseEventFailedLog extends Lambda<String> implements Function0<String> {
    final CalendarComponent component;

    ParseEventFailedLog(CalendarComponent calendarComponent) {
        super(0);
        this.component = calendarComponent;
    }

    @Override
    public final String invoke() {
        return "Failed to parseEvent() : " + String.valueOf(this.component);
    }
}
