/*
 * Supplies on demand the text for a component without sub-components, appending String.valueOf of
 * the stored component, so null appears as "null".
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import ical.CalendarParser.CalendarComponent;

import kotlin.jvm.functions.Function0;

final class NoSubComponentsLog extends Lambda<String> implements Function0<String> {
    final CalendarComponent component;

    NoSubComponentsLog(CalendarComponent calendarComponent) {
        super(0);
        this.component = calendarComponent;
    }

    @Override
    public final String invoke() {
        return "No subComponents : " + String.valueOf(this.component);
    }
}
