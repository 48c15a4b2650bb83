package app.backup.request;

/**
 * Fixed debug text logged before a legacy mail backup request.
 */
final class SMailExportRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final SMailExportRequestLog instance = new SMailExportRequestLog();

    SMailExportRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to s mail";
    }
}
