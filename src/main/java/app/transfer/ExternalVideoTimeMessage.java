/*
 * Holds a SpeedMeter and yields the external-video transfer-time message only when this
 * zero-argument Kotlin function is invoked.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class ExternalVideoTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    ExternalVideoTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // The elapsed figure is end minus start; an end before the start shows a negative number.
        return "Video(External) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
