package app.backup.request;

/**
 * Fixed debug text logged before an OEM mail restore request.
 */
final class OemMailRestoreRequestLog
extends P0.j_2
implements O0.a_2 {
    public static final OemMailRestoreRequestLog instance = new OemMailRestoreRequestLog();

    OemMailRestoreRequestLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to OEM mail";
    }
}
