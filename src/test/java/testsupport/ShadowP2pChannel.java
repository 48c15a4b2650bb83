package testsupport;

import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's Wi-Fi Direct channels have no connection to close; closing one does nothing here.
 */
@Implements(WifiP2pManager.Channel.class)
public class ShadowP2pChannel {
    @Implementation
    protected void close() {
    }
}
