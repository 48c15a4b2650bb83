package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Stateless supplier of the message logged when a read is canceled.
 */
final class CanceledLog extends Lambda implements Function0 {
    public static final CanceledLog INSTANCE = new CanceledLog();

    CanceledLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Canceled";
    }
}
