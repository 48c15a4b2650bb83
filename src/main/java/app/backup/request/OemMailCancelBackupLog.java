package app.backup.request;

/**
 * Fixed debug text logged before an OEM mail cancel backup request.
 */
final class OemMailCancelBackupLog
extends P0.j_2
implements O0.a_2 {
    public static final OemMailCancelBackupLog instance = new OemMailCancelBackupLog();

    OemMailCancelBackupLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to OEM mail";
    }
}
