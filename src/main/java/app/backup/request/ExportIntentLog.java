/*
 * Log message supplier for requestBackup's plus-message export. It holds the REQUEST_EXPORT intent
 * and describes it through Logger only when invoked.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.content.Intent;
import app.util.Logger;

final class ExportIntentLog
extends Lambda<String>
implements Function0<String> {
    final Intent $intent;

    ExportIntentLog(Intent intent) {
        super(0);
        this.$intent = intent;
    }

    @Override
    public final String invoke() {
        return "request export intent info : " + Logger.companion.describeIntent(this.$intent);
    }
}
