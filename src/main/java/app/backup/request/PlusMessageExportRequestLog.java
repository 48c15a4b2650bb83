/*
 * Log message supplier marking that requestBackup took the plus-message branch; invoke returns the
 * same fixed text every time.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlusMessageExportRequestLog
extends Lambda<String>
implements Function0<String> {
    public static final PlusMessageExportRequestLog instance = new PlusMessageExportRequestLog();

    PlusMessageExportRequestLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to plus message";
    }
}
