package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Per-entry debug message built from toString, so it includes the phone number.
 */
final class CallLogEntryLog extends Lambda implements Function0 {
    final CallLogEntry entry;

    CallLogEntryLog(CallLogEntry callLogEntry) {
        super(0);
        entry = callLogEntry;
    }

    @Override
    public final String invoke() {
        return "CallLog:" + entry;
    }
}
