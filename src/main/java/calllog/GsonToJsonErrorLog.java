package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Message logged together with the exception thrown by gson.toJson in compose.
 */
final class GsonToJsonErrorLog extends Lambda implements Function0 {
    public static final GsonToJsonErrorLog INSTANCE = new GsonToJsonErrorLog();

    GsonToJsonErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "CallLogComposer#compose() gson.toJson() : ";
    }
}
