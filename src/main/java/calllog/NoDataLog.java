/*
 * Singleton log message for openCallLog when any of the four needed columns is missing, before
 * code 1003.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class NoDataLog extends Lambda<String> implements Function0<String> {
    public static final NoDataLog INSTANCE = new NoDataLog();

    NoDataLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "No data.";
    }
}
