package app.backup.request;

import android.content.Intent;
import app.util.Logger;

/**
 * Logs the full plus-message restore intent just before it is sent.
 */
final class RestoreIntentLog
extends P0.j_2
implements O0.a_2 {
    final Intent $intent;

    RestoreIntentLog(Intent intent) {
        super(0);
        this.$intent = intent;
    }

    @Override
    public final String a() {
        return "request restore intent info : " + Logger.companion.describeIntent(this.$intent);
    }
}
