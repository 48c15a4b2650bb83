/*
 * Singleton log message that readCallLog logs, without a tag, when a cancel is seen partway
 * through the rows.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class CanceledLog extends Lambda<String> implements Function0<String> {
    public static final CanceledLog INSTANCE = new CanceledLog();

    CanceledLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Canceled";
    }
}
