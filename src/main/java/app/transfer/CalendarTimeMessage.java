package app.transfer;

import functions.Function0;

import app.carrier.SpeedMeter;

import app.util2.Lambda;

/**
 * Calendar duration: end getTime() minus start getTime(). A start of 1000 and an end of 4500 give
 * 3500.
 */
final class CalendarTimeMessage extends Lambda implements Function0 {
    final SpeedMeter transferReport;

    CalendarTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        return "Calendar transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
