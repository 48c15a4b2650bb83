/*
 * Singleton log message for openCallLog when the provider query returns a null cursor, before code
 * 1002.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class QueryFailedLog extends Lambda<String> implements Function0<String> {
    public static final QueryFailedLog INSTANCE = new QueryFailedLog();

    QueryFailedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Failed to open query for call log.";
    }
}
