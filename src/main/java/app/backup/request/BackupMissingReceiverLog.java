/*
 * Log message supplier for requestBackup when the configured OEM app has no receiver class set;
 * invoke always returns the same fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BackupMissingReceiverLog
extends Lambda<String>
implements Function0<String> {
    public static final BackupMissingReceiverLog instance = new BackupMissingReceiverLog();

    BackupMissingReceiverLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Mail receiver is not defined.";
    }
}
