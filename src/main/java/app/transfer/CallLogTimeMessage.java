/*
 * Wraps a SpeedMeter as a zero-argument Kotlin function that produces the call-log transfer-time
 * message on demand.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class CallLogTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    CallLogTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // The value is end minus start with no unit appended; an end earlier than the start prints
        // a negative number.
        return "CallLog transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
