/*
 * Supplies the log message for one restored entry as a Function0, so the string is built from its
 * toString only when invoked.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class CallLogEntryLog extends Lambda<String> implements Function0<String> {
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
