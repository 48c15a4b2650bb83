/*
 * Log message supplier marking that requestRestore2 took the OEM branch; invoke returns a fixed
 * text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OemMailRestoreRequestLog
extends Lambda<String>
implements Function0<String> {
    public static final OemMailRestoreRequestLog instance = new OemMailRestoreRequestLog();

    OemMailRestoreRequestLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to OEM mail";
    }
}
