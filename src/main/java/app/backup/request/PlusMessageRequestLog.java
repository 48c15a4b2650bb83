package app.backup.request;

/**
 * Fixed debug text logged before a plus-message restore request.
 */
final class PlusMessageRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final PlusMessageRequestLog instance = new PlusMessageRequestLog();

    PlusMessageRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to plus message";
    }
}
