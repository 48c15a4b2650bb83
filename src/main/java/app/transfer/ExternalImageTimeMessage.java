package app.transfer;

import functions.Function0;

import app.carrier.SpeedMeter;

import app.util2.Lambda;

/**
 * External image duration is end minus start getTime(). It is computed only when invoke runs.
 */
final class ExternalImageTimeMessage extends Lambda implements Function0 {
    final SpeedMeter transferReport;

    ExternalImageTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        return "Image(External) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
