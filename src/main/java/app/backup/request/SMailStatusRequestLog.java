package app.backup.request;

/**
 * Fixed debug text logged before a legacy mail status request.
 */
final class SMailStatusRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final SMailStatusRequestLog instance = new SMailStatusRequestLog();

    SMailStatusRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to s mail";
    }
}
