/*
 * Log message supplier marking that cancelRestore2 took the plus-message branch; invoke returns
 * the same fixed text every time.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlusMessageCancelRestoreLog
extends Lambda<String>
implements Function0<String> {
    public static final PlusMessageCancelRestoreLog instance = new PlusMessageCancelRestoreLog();

    PlusMessageCancelRestoreLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to plus message";
    }
}
