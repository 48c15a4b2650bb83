/*
 * Singleton log message for compose, logged with the exception when Gson fails to serialize the
 * list, before code 1005.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class GsonToJsonErrorLog extends Lambda<String> implements Function0<String> {
    public static final GsonToJsonErrorLog INSTANCE = new GsonToJsonErrorLog();

    GsonToJsonErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "CallLogComposer#compose() gson.toJson() : ";
    }
}
