package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Debug message for when opening or writing the output file throws an IOException.
 */
final class WriteFailedLog extends Lambda implements Function0 {
    public static final WriteFailedLog INSTANCE = new WriteFailedLog();

    WriteFailedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Failed to write call log to file";
    }
}
