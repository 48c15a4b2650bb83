package app.backup.request;

/**
 * Fixed debug text logged before a plus-message export request.
 */
final class PlusMessageExportRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final PlusMessageExportRequestLog instance = new PlusMessageExportRequestLog();

    PlusMessageExportRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to plus message";
    }
}
