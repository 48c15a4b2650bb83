package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Message logged with the exception when deleting the call log fails.
 */
final class DeleteErrorLog extends Lambda implements Function0 {
    public static final DeleteErrorLog INSTANCE = new DeleteErrorLog();

    DeleteErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "DB delete error for call log : ";
    }
}
