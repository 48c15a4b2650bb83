/*
 * Log message supplier marking that cancelRestore2 took the OEM branch; invoke returns a fixed
 * text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OemMailCancelRestoreLog
extends Lambda<String>
implements Function0<String> {
    public static final OemMailCancelRestoreLog instance = new OemMailCancelRestoreLog();

    OemMailCancelRestoreLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to OEM mail";
    }
}
