package app.backup.request;

/**
 * Fixed debug text logged before a legacy mail cancel restore request.
 */
final class SMailCancelRestoreLog
extends P0.j_2
implements O0.a_2 {
    public static final SMailCancelRestoreLog instance = new SMailCancelRestoreLog();

    SMailCancelRestoreLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to s mail";
    }
}
