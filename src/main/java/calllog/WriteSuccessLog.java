/*
 * Singleton log message that writeToFile logs right after write returns, before the streams are
 * closed and flushed.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class WriteSuccessLog extends Lambda<String> implements Function0<String> {
    public static final WriteSuccessLog INSTANCE = new WriteSuccessLog();

    WriteSuccessLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Succeeded to write call log to file";
    }
}
