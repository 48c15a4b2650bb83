/*
 * Log message supplier for requestRoomList2's GET_ROOM_LIST intent. It holds the intent and
 * describes it through Logger only when invoked.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.content.Intent;
import app.util.Logger;

final class RoomListIntentLog
extends Lambda<String>
implements Function0<String> {
    final Intent $intent;

    RoomListIntentLog(Intent intent) {
        super(0);
        this.$intent = intent;
    }

    @Override
    public final String invoke() {
        return "request room list intent info : " + Logger.companion.describeIntent(this.$intent);
    }
}
