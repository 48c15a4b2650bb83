package app.backup.request;

/**
 * Logged when a restore cancel finds no OEM receiver name configured.
 */
final class CancelRestoreMissingLog
extends P0.j_2
implements O0.a_2 {
    public static final CancelRestoreMissingLog instance = new CancelRestoreMissingLog();

    CancelRestoreMissingLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "Mail receiver is not defined.";
    }
}
