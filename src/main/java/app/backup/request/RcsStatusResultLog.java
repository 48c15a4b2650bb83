/*
 * Log message supplier for the RCS status reply in requestRestore2. It captures the status, error
 * code and possibly null message, and formats them into one line on invoke.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RcsStatusResultLog
extends Lambda<String>
implements Function0<String> {
    final int $status;
    final int $errorCode;
    final String $errorMessage;

    RcsStatusResultLog(int n, int n2, String string) {
        super(0);
        this.$status = n;
        this.$errorCode = n2;
        this.$errorMessage = string;
    }

    @Override
    public final String invoke() {
        return "get RCS status result[status:" + this.$status + ", error:(" + this.$errorCode + ")" + this.$errorMessage + "]";
    }
}
