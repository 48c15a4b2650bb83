/*
 * Singleton log message for deleteCallLog, logged with the exception when the delete throws,
 * before code 1015.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class DeleteErrorLog extends Lambda<String> implements Function0<String> {
    public static final DeleteErrorLog INSTANCE = new DeleteErrorLog();

    DeleteErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "DB delete error for call log : ";
    }
}
