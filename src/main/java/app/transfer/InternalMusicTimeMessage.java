package app.transfer;

import functions.Function0;

import app.carrier.SpeedMeter;

import app.util2.Lambda;

/**
 * Internal music duration is end minus start getTime(). It is not clamped if end precedes start.
 */
final class InternalMusicTimeMessage extends Lambda implements Function0 {
    final SpeedMeter transferReport;

    InternalMusicTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        return "Music(Internal) transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
