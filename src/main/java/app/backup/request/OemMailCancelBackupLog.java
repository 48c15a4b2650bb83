/*
 * Log message supplier marking that cancelExport2 took the OEM branch; invoke returns a fixed
 * text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OemMailCancelBackupLog
extends Lambda<String>
implements Function0<String> {
    public static final OemMailCancelBackupLog instance = new OemMailCancelBackupLog();

    OemMailCancelBackupLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to OEM mail";
    }
}
