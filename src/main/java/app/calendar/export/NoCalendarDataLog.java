/*
 * Supplies on demand the fixed text for missing calendar data; one shared INSTANCE serves every
 * use, since it holds no state.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class NoCalendarDataLog extends Lambda<String> implements Function0<String> {
    public static final NoCalendarDataLog INSTANCE = new NoCalendarDataLog();

    NoCalendarDataLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "No calendar data.";
    }
}
