package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Debug message after the JSON is written, logged before the streams close.
 */
final class WriteSuccessLog extends Lambda implements Function0 {
    public static final WriteSuccessLog INSTANCE = new WriteSuccessLog();

    WriteSuccessLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Succeeded to write call log to file";
    }
}
