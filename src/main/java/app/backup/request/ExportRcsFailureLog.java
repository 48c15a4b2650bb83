/*
 * Log message supplier for requestBackup when the RCS status is neither 2000 nor 2001. It captures
 * the status, error code and error message, and joins them into one line when invoked.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ExportRcsFailureLog
extends Lambda<String>
implements Function0<String> {
    final int $status;
    final int $errorCode;
    final String $errorMessage;

    ExportRcsFailureLog(int n, int n2, String string) {
        super(0);
        this.$status = n;
        this.$errorCode = n2;
        this.$errorMessage = string;
    }

    @Override
    public final String invoke() {
        return "failed to get RCS status : reason(" + this.$status + "), errorCode(" + this.$errorCode + ")), errorMsg(" + this.$errorMessage + ")";
    }
}
