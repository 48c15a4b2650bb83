/*
 * Log message supplier marking that cancelExport2 took the legacy mail branch; invoke returns
 * fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SMailCancelBackupLog
extends Lambda<String>
implements Function0<String> {
    public static final SMailCancelBackupLog instance = new SMailCancelBackupLog();

    SMailCancelBackupLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to s mail";
    }
}
