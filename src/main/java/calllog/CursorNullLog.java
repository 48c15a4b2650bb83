package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Stateless message supplier, shared as INSTANCE, for the missing-cursor log.
 */
final class CursorNullLog extends Lambda implements Function0 {
    public static final CursorNullLog INSTANCE = new CursorNullLog();

    CursorNullLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Cursor is null";
    }
}
