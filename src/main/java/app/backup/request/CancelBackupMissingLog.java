package app.backup.request;

/**
 * Logged when a backup cancel finds no OEM receiver name configured.
 */
final class CancelBackupMissingLog
extends P0.j_2
implements O0.a_2 {
    public static final CancelBackupMissingLog instance = new CancelBackupMissingLog();

    CancelBackupMissingLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "Mail receiver is not defined.";
    }
}
