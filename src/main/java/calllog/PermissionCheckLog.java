/*
 * Singleton log message for deleteCallLog when the write call log permission is not granted,
 * before code 1012.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class PermissionCheckLog extends Lambda<String> implements Function0<String> {
    public static final PermissionCheckLog INSTANCE = new PermissionCheckLog();

    PermissionCheckLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "WRITE_CALL_LOG permission is not granted";
    }
}
