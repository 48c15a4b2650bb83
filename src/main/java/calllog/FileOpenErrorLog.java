/*
 * Singleton log message for openReader, logged with the exception when the input file cannot be
 * opened, before code 1011.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class FileOpenErrorLog extends Lambda<String> implements Function0<String> {
    public static final FileOpenErrorLog INSTANCE = new FileOpenErrorLog();

    FileOpenErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return " Call log file open error :  ";
    }
}
