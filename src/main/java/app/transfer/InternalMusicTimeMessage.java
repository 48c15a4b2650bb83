/*
 * Wraps a SpeedMeter so that the internal-music transfer-time message is built only when this
 * zero-argument Kotlin function runs.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class InternalMusicTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    InternalMusicTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // Both values are read at invoke time; the difference is end minus start.
        return "Music(Internal) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
