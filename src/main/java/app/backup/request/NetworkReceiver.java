/*
 * Base broadcast receiver; subclasses report network enable state, type and id.
 */
package app.backup.request;

import android.content.BroadcastReceiver;

public abstract class NetworkReceiver extends BroadcastReceiver {
    public abstract void onStatusChanged(boolean enabled, int networkType, String networkId);
}
