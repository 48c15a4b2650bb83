/*
 * Supplies on demand the log text for a deletion, with the event id fixed when the object is
 * constructed.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class DeleteEventIdLog extends Lambda<String> implements Function0<String> {
    final long eventId;

    DeleteEventIdLog(long j) {
        super(0);
        this.eventId = j;
    }

    @Override
    public final String invoke() {
        return "deleting target event id : " + this.eventId;
    }
}
