package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Message logged with the exception when a provider insert fails.
 */
final class InsertErrorLog extends Lambda implements Function0 {
    public static final InsertErrorLog INSTANCE = new InsertErrorLog();

    InsertErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "DB insert error for call log : ";
    }
}
