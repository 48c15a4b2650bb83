/*
 * Supplies on demand the fixed text for a failure to open an iCalendar file; the shared INSTANCE
 * holds no state.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class OpenICalendarFileFailedLog extends Lambda<String> implements Function0<String> {
    public static final OpenICalendarFileFailedLog INSTANCE = new OpenICalendarFileFailedLog();

    OpenICalendarFileFailedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Failed to open iCalendar file : ";
    }
}
