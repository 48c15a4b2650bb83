/*
 * Log message supplier for requestRcsStatus's timeout. Its text hard-codes the delay, so it must
 * change together with postDelayed.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RcsTimerLog
extends Lambda<String>
implements Function0<String> {
    public static final RcsTimerLog instance = new RcsTimerLog();

    RcsTimerLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "set requesting RCS timer : delay(5000)";
    }
}
