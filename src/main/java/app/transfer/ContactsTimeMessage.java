package app.transfer;

import functions.Function0;

import app.carrier.SpeedMeter;

import app.util2.Lambda;

/**
 * Contacts duration is end getTime() minus start getTime(), computed only when invoke is called.
 */
final class ContactsTimeMessage extends Lambda implements Function0 {
    final SpeedMeter transferReport;

    ContactsTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        return "Contacts transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
