/*
 * Produces the internal-video transfer-time message for a SpeedMeter on demand, as a zero-argument
 * Kotlin function.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class InternalVideoTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    InternalVideoTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // A start of 5000 and an end of 9000 print "Video(Internal) transfer time: 4000".
        return "Video(Internal) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
