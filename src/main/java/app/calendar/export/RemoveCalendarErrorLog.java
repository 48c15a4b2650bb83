/*
 * Supplies on demand the fixed text for a calendar removal error; the shared INSTANCE holds no
 * state, so it is reused.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class RemoveCalendarErrorLog extends Lambda<String> implements Function0<String> {
    public static final RemoveCalendarErrorLog INSTANCE = new RemoveCalendarErrorLog();

    RemoveCalendarErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Remove calendar error : ";
    }
}
