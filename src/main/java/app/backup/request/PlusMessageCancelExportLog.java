package app.backup.request;

/**
 * Fixed debug text logged before a plus-message cancel export request.
 */
final class PlusMessageCancelExportLog
extends P0.j_2
implements O0.a_2 {
    public static final PlusMessageCancelExportLog instance = new PlusMessageCancelExportLog();

    PlusMessageCancelExportLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to plus message";
    }
}
