package app.backup.request;

/**
 * Fixed debug text logged before an OEM mail cancel restore request.
 */
final class OemMailCancelRestoreLog
extends P0.j_2
implements O0.a_2 {
    public static final OemMailCancelRestoreLog instance = new OemMailCancelRestoreLog();

    OemMailCancelRestoreLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to OEM mail";
    }
}
