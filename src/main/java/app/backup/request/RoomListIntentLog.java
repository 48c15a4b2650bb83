package app.backup.request;

import android.content.Intent;
import app.util.Logger;

/**
 * Logs the full room list intent just before it is sent.
 */
final class RoomListIntentLog
extends P0.j_2
implements O0.a_2 {
    final Intent $intent;

    RoomListIntentLog(Intent intent) {
        super(0);
        this.$intent = intent;
    }

    @Override
    public final String a() {
        return "request room list intent info : " + Logger.companion.describeIntent(this.$intent);
    }
}
