/*
 * Log message supplier marking that requestRestore2 took the plus-message branch; invoke returns a
 * fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlusMessageRequestLog
extends Lambda<String>
implements Function0<String> {
    public static final PlusMessageRequestLog instance = new PlusMessageRequestLog();

    PlusMessageRequestLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to plus message";
    }
}
