/*
 * Defers the whole-migration transfer-time message for a SpeedMeter until this zero-argument
 * Kotlin function is invoked.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class TotalTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    TotalTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // A start of 1000 and an end of 61000 give "Total transfer time: 60000".
        return "Total transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
