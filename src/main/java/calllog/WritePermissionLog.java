package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Debug message for when restoreCallLog finds WRITE_CALL_LOG denied, before parsing.
 */
final class WritePermissionLog extends Lambda implements Function0 {
    public static final WritePermissionLog INSTANCE = new WritePermissionLog();

    WritePermissionLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "WRITE_CALL_LOG permission is not granted";
    }
}
