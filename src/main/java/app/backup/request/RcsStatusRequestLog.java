package app.backup.request;

/**
 * Fixed debug text logged before an RCS status request is sent.
 */
final class RcsStatusRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final RcsStatusRequestLog instance = new RcsStatusRequestLog();

    RcsStatusRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request RCS status to plus message";
    }
}
