package app.backup.request;

/**
 * Fixed debug text for the RCS timeout, which must state 5000.
 */
final class RcsTimerLog
extends P0.j_2
implements O0.a_2 {
    public static final RcsTimerLog instance = new RcsTimerLog();

    RcsTimerLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "set requesting RCS timer : delay(5000)";
    }
}
