/*
 * Log message supplier marking that cancelRestore2 took the legacy mail branch; invoke returns
 * fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SMailCancelRestoreLog
extends Lambda<String>
implements Function0<String> {
    public static final SMailCancelRestoreLog instance = new SMailCancelRestoreLog();

    SMailCancelRestoreLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to s mail";
    }
}
