/*
 * Wraps a SpeedMeter as a zero-argument Kotlin function that returns the calendar transfer-time
 * message when invoked.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class CalendarTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    CalendarTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // Both times are read when invoke runs, not at construction; a start of 1000 and an end of
        // 4500 print 3500.
        return "Calendar transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
