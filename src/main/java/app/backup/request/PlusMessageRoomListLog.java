/*
 * Log message supplier marking that requestRoomList2 took the plus-message branch; invoke returns
 * a fixed text.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlusMessageRoomListLog
extends Lambda<String>
implements Function0<String> {
    public static final PlusMessageRoomListLog instance = new PlusMessageRoomListLog();

    PlusMessageRoomListLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "request to plus message";
    }
}
