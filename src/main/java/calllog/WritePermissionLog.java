/*
 * Singleton log message for restoreCallLog when the write permission is missing, checked before
 * parsing, with code 1012.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class WritePermissionLog extends Lambda<String> implements Function0<String> {
    public static final WritePermissionLog INSTANCE = new WritePermissionLog();

    WritePermissionLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "WRITE_CALL_LOG permission is not granted";
    }
}
