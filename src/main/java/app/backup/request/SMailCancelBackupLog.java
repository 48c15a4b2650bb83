package app.backup.request;

/**
 * Fixed debug text logged before a legacy mail cancel backup request.
 */
final class SMailCancelBackupLog
extends P0.j_2
implements O0.a_2 {
    public static final SMailCancelBackupLog instance = new SMailCancelBackupLog();

    SMailCancelBackupLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to s mail";
    }
}
