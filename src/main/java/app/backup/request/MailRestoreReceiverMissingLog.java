/*
 * Log message supplier for requestRestore2 when the configured OEM app has no receiver class set;
 * invoke returns fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MailRestoreReceiverMissingLog
extends Lambda<String>
implements Function0<String> {
    public static final MailRestoreReceiverMissingLog instance = new MailRestoreReceiverMissingLog();

    MailRestoreReceiverMissingLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Mail receiver is not defined.";
    }
}
