/*
 * Singleton log message for writeToFile when opening or writing the output throws an IOException,
 * before it returns false.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class WriteFailedLog extends Lambda<String> implements Function0<String> {
    public static final WriteFailedLog INSTANCE = new WriteFailedLog();

    WriteFailedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Failed to write call log to file";
    }
}
