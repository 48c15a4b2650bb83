/*
 * Log message supplier marking that cancelExport2 took the plus-message branch; invoke returns a
 * fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlusMessageCancelExportLog
extends Lambda<String>
implements Function0<String> {
    public static final PlusMessageCancelExportLog instance = new PlusMessageCancelExportLog();

    PlusMessageCancelExportLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to plus message";
    }
}
