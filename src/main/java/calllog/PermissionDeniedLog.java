/*
 * Singleton log message for openCallLog when the read call log permission is not granted, logged
 * before code 1001 ends the backup.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class PermissionDeniedLog extends Lambda<String> implements Function0<String> {
    public static final PermissionDeniedLog INSTANCE = new PermissionDeniedLog();

    PermissionDeniedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Cannot open call log because READ_CALL_LOG permission is not granted";
    }
}
