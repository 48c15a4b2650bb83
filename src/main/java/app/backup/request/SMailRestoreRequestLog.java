package app.backup.request;

/**
 * Fixed debug text logged before a legacy mail restore request.
 */
final class SMailRestoreRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final SMailRestoreRequestLog instance = new SMailRestoreRequestLog();

    SMailRestoreRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to s mail";
    }
}
