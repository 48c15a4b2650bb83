package app.backup.request;

/**
 * Logged when a backup request finds no OEM receiver name configured.
 */
final class BackupMissingReceiverLog
extends P0.j_2
implements O0.a_2 {
    public static final BackupMissingReceiverLog instance = new BackupMissingReceiverLog();

    BackupMissingReceiverLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "Mail receiver is not defined.";
    }
}
