package app.transfer;

import functions.Function0;

import app.carrier.SpeedMeter;

import app.util2.Lambda;

/**
 * Internal video duration is end minus start getTime(). For example, 500 and 1500 give 1000.
 */
final class InternalVideoTimeMessage extends Lambda implements Function0 {
    final SpeedMeter transferReport;

    InternalVideoTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        return "Video(Internal) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
