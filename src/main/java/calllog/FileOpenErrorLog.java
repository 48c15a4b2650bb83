package calllog;

import functions.Function0;
import app.util2.Lambda;

/**
 * Message logged with the exception when the input file cannot be opened.
 */
final class FileOpenErrorLog extends Lambda implements Function0 {
    public static final FileOpenErrorLog INSTANCE = new FileOpenErrorLog();

    FileOpenErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return " Call log file open error :  ";
    }
}
