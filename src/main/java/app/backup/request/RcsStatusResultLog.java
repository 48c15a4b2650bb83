package app.backup.request;

/**
 * Logs status, error code and error message from an RCS status reply.
 */
final class RcsStatusResultLog
extends P0.j_2
implements O0.a_2 {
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
    public final String a() {
        return "get RCS status result[status:" + this.$status + ", error:(" + this.$errorCode + ")" + this.$errorMessage + "]";
    }
}
