package app.backup.request;

/**
 * Fixed debug text logged before a plus-message cancel restore request.
 */
final class PlusMessageCancelRestoreLog
extends P0.j_2
implements O0.a_2 {
    public static final PlusMessageCancelRestoreLog instance = new PlusMessageCancelRestoreLog();

    PlusMessageCancelRestoreLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to plus message";
    }
}
