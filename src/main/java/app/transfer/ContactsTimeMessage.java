/*
 * Turns a SpeedMeter into a deferred contacts transfer-time message, built only when invoke is
 * called.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class ContactsTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    ContactsTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // Example: a start of 200 and an end of 1200 yield "Contacts transfer time: 1000".
        return "Contacts transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
