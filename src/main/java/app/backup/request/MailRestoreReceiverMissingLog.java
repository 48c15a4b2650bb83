package app.backup.request;

/**
 * Logged when a restore finds no OEM receiver name configured.
 */
final class MailRestoreReceiverMissingLog
extends P0.j_2
implements O0.a_2 {
    public static final MailRestoreReceiverMissingLog instance = new MailRestoreReceiverMissingLog();

    MailRestoreReceiverMissingLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "Mail receiver is not defined.";
    }
}
