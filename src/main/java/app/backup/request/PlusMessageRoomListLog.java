package app.backup.request;

/**
 * Fixed debug text logged before a plus-message room list request.
 */
final class PlusMessageRoomListLog
extends P0.j_2
implements O0.a_2 {
    public static final PlusMessageRoomListLog instance = new PlusMessageRoomListLog();

    PlusMessageRoomListLog() {
        super(0);
    }

    @Override
    public final String a() {
        return "request to plus message";
    }
}
