/*
 * Receives a broadcast, logs its details at debug level, and re-sends a copy through
 * LocalBroadcastManager to receivers inside this process.
 */
package jp.norvemex.mb.datamigration.receiver;

import app.util.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MailBroadCastReceiver extends BroadcastReceiver {
    /**
     * The simple class name serves as the log tag.
     */
    private static final String tag = MailBroadCastReceiver.class.getSimpleName();
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Intrinsics.checkNotNullExpressionValue(tag, "TAG");
        Logger.companion.logDebugWithTag(tag, new IntentInfoMessage(intent));
        // Re-broadcast the received intent locally within the app
        Intent localIntent = new Intent(intent.getAction());
        // The copy carries only the action and extras; data, categories and flags of the received
        // intent are not copied.
        localIntent.putExtras(intent);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}
