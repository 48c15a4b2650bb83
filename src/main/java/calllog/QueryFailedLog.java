package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Debug message for when the call log query returns no cursor.
 */
final class QueryFailedLog extends Lambda implements Function0 {
    public static final QueryFailedLog INSTANCE = new QueryFailedLog();

    QueryFailedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Failed to open query for call log.";
    }
}
