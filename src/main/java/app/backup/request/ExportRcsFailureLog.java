package app.backup.request;

/**
 * Logged when an export stops because RCS status was not 2000 or 2001.
 */
final class ExportRcsFailureLog
extends P0.j_2
implements O0.a_2 {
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
    public final String a() {
        return "failed to get RCS status : reason(" + this.$status + "), errorCode(" + this.$errorCode + ")), errorMsg(" + this.$errorMessage + ")";
    }
}
