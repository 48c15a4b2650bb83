package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Debug message for when a required call log column is missing.
 */
final class NoDataLog extends Lambda implements Function0 {
    public static final NoDataLog INSTANCE = new NoDataLog();

    NoDataLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "No data.";
    }
}
