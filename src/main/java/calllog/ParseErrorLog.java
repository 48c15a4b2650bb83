package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Message logged with the exception when the backup file cannot be parsed.
 */
final class ParseErrorLog extends Lambda implements Function0 {
    public static final ParseErrorLog INSTANCE = new ParseErrorLog();

    ParseErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "CallLogParser#parse() fromJson() : ";
    }
}
