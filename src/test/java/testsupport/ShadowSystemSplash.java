package testsupport;

import android.app.Activity;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's splash screen (Android 12 on) is part of the phone: it holds the activity's exit
 * listener, and the host hands the splash over to it, as the system does once the first frame is
 * drawn. The rest is Robolectric's activity shadow.
 */
@Implements(Activity.class)
public class ShadowSystemSplash extends ShadowActivity {
    private SplashScreen.OnExitAnimationListener exitListener;

    private final SplashScreen splashScreen = new SplashScreen() {
        @Override
        public void setOnExitAnimationListener(SplashScreen.OnExitAnimationListener listener) {
            exitListener = listener;
        }

        @Override
        public void clearOnExitAnimationListener() {
            exitListener = null;
        }

        @Override
        public void setSplashScreenTheme(int themeId) {
        }
    };

    @Override
    @Implementation(minSdk = 31)
    protected synchronized Object getSplashScreen() {
        return splashScreen;
    }

    /** Hands the splash screen over to the activity's exit listener, if it has one. */
    public static void handOver(Activity activity) {
        ShadowSystemSplash shadow = Shadow.extract(activity);
        if (shadow.exitListener != null) {
            shadow.exitListener.onSplashScreenExit(new SplashScreenView.Builder(activity).build());
        }
    }
}
