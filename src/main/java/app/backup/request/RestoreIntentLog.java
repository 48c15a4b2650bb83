/*
 * Log message supplier for requestRestore2's plus-message REQUEST_RESTORE intent. It describes the
 * held intent through Logger when invoked.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.content.Intent;
import app.util.Logger;

final class RestoreIntentLog
extends Lambda<String>
implements Function0<String> {
    final Intent $intent;

    RestoreIntentLog(Intent intent) {
        super(0);
        this.$intent = intent;
    }

    @Override
    public final String invoke() {
        return "request restore intent info : " + Logger.companion.describeIntent(this.$intent);
    }
}
