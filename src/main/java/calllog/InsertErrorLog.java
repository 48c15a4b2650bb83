/*
 * Singleton log message logged with the exception when inserting a restored entry throws, before
 * code 1016 ends the restore.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class InsertErrorLog extends Lambda<String> implements Function0<String> {
    public static final InsertErrorLog INSTANCE = new InsertErrorLog();

    InsertErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "DB insert error for call log : ";
    }
}
