/*
 * Log message supplier logged by requestRcsStatus once the target is known to be a plus-message
 * app; returns fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RcsStatusRequestLog
extends Lambda<String>
implements Function0<String> {
    public static final RcsStatusRequestLog instance = new RcsStatusRequestLog();

    RcsStatusRequestLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request RCS status to plus message";
    }
}
