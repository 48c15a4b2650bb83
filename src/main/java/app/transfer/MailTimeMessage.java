/*
 * Wraps a SpeedMeter as a zero-argument Kotlin function returning the mail transfer-time message
 * when invoked.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;
import app.carrier.SpeedMeter;

import kotlin.jvm.internal.Lambda;
final class MailTimeMessage extends Lambda<String> implements Function0<String> {
    final SpeedMeter transferReport;

    MailTimeMessage(SpeedMeter speedMeter) {
        super(0);
        this.transferReport = speedMeter;
    }

    @Override
    public final String invoke() {
        // End minus start, read at call time; an end before the start prints a negative value.
        return "Mail transfer time: " + (this.transferReport.getEndTime().getTime() - this.transferReport.getStartTime().getTime());
    }
}
