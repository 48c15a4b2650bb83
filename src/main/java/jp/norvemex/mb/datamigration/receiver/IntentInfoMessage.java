package jp.norvemex.mb.datamigration.receiver;

import util.Logger;

import functions.Function0;

import app.util2.Lambda;

import android.content.Intent;

/**
 * Debug text for a received intent; the intent is described only when invoke is called.
 */
final class IntentInfoMessage extends Lambda implements Function0 {
    final Intent intent;

    IntentInfoMessage(Intent intent2) {
        super(0);
        this.intent = intent2;
    }

    @Override
    public final String invoke() {
        return "check MailBroadcastReceiver intent info " + Logger.Companion.describeIntent(this.intent);
    }
}
