package jp.norvemex.mb.mail.backup.api.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import standin.message.MessageAppStandIn;

/**
 * Stand-in for the receiver of the message app jp.norvemex.mb.mail (another program), under the
 * name that this app's requests address; MessageAppStandIn answers them.
 */
public class BackupRestoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessageAppStandIn.receive(MessageAppStandIn.MAIL, intent);
    }
}
