package app.transfer;

import functions.Function0;

import app.carrier.SpeedMeter;

import app.util2.Lambda;

/**
 * Whole-transfer duration is end minus start getTime(), read when invoke is called.
 */
final class TotalTimeMessage extends Lambda implements Function0 {
    final SpeedMeter transferReport;

    TotalTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        return "Total transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
