/*
 * Gives the external-image transfer-time message for a SpeedMeter as a zero-argument Kotlin
 * function evaluated on demand.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class ExternalImageTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    ExternalImageTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // Subtracts the start value from the end value at call time, so both are read only when
        // the text is requested.
        return "Image(External) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
