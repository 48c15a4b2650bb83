package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Debug message for when deleteCallLog finds WRITE_CALL_LOG denied.
 */
final class PermissionCheckLog extends Lambda implements Function0 {
    public static final PermissionCheckLog INSTANCE = new PermissionCheckLog();

    PermissionCheckLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "WRITE_CALL_LOG permission is not granted";
    }
}
