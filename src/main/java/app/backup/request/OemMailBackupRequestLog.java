package app.backup.request;

/**
 * Fixed debug text logged before an OEM mail backup request.
 */
final class OemMailBackupRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final OemMailBackupRequestLog instance = new OemMailBackupRequestLog();

    OemMailBackupRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to OEM mail";
    }
}
