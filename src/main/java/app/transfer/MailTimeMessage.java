package app.transfer;

import functions.Function0;

import app.carrier.SpeedMeter;

import app.util2.Lambda;

/**
 * Mail duration is end getTime() minus start getTime(). A start of 100 and an end of 400 give 300.
 */
final class MailTimeMessage extends Lambda implements Function0 {
    final SpeedMeter transferReport;

    MailTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        return "Mail transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
