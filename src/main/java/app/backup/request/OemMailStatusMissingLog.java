package app.backup.request;

/**
 * Logged when a mail status request finds no OEM receiver name.
 */
final class OemMailStatusMissingLog
extends P0.j_2
implements O0.a_2 {
    public static final OemMailStatusMissingLog instance = new OemMailStatusMissingLog();

    OemMailStatusMissingLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "Mail receiver is not defined.";
    }
}
