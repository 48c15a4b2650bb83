package app.backup.request;

import android.content.Intent;
import app.util.Logger;

/**
 * Logs the full plus-message export intent just before it is sent.
 */
final class ExportIntentLog
extends P0.j_2
implements O0.a_2 {
    final Intent $intent;

    ExportIntentLog(Intent intent) {
        super(0);
        this.$intent = intent;
    }

    @Override
    public final String a() {
        return "request export intent info : " + Logger.companion.describeIntent(this.$intent);
    }
}
