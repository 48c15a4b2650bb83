/*
 * Supplies a debug line describing a received intent as a zero-argument Kotlin function, so
 * describeIntent runs only if the function is invoked.
 */
package jp.norvemex.mb.datamigration.receiver;

import app.util.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import android.content.Intent;

final class IntentInfoMessage extends Lambda<String> implements Function0<String> {
    final Intent intent;

    IntentInfoMessage(Intent intent) {
        super(0);
        this.intent = intent;
    }

    @Override
    public final String invoke() {
        return "check MailBroadcastReceiver intent info " + Logger.companion.describeIntent(this.intent);
    }
}
