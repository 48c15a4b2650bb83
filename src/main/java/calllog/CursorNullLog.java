/*
 * Singleton log message for readCallLog being called while the cursor is null, logged together
 * with code 1004.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class CursorNullLog extends Lambda<String> implements Function0<String> {
    public static final CursorNullLog INSTANCE = new CursorNullLog();

    CursorNullLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Cursor is null";
    }
}
