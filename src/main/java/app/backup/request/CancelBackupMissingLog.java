/*
 * Log message supplier for cancelExport2 when the configured OEM app has no receiver class set;
 * invoke returns fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CancelBackupMissingLog
extends Lambda<String>
implements Function0<String> {
    public static final CancelBackupMissingLog instance = new CancelBackupMissingLog();

    CancelBackupMissingLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Mail receiver is not defined.";
    }
}
