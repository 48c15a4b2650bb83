/*
 * Supplies the external-music transfer-time message for a SpeedMeter through a zero-argument
 * Kotlin function, built only when invoked.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class ExternalMusicTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    ExternalMusicTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // A start of 0 and an end of 750 give "Music(External) transfer time: 750".
        return "Music(External) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
