/*
 * Shows a splash for 2.5 seconds and then opens TopActivity. On SDK 30 and below it draws its own
 * layout, and a Handler starts TopActivity after the delay. On newer versions it holds the system
 * splash screen by blocking the first draw until a timeout flag is set, and it starts TopActivity
 * from the splash exit callback.
 */
package jp.norvemex.mb.datamigration.presentation;

import jp.norvemex.mb.datamigration.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import base.BaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SplashActivity extends BaseActivity {

    public Map<Integer, View> findViewCache = new LinkedHashMap<>();

    /**
     * Read by the pre-draw listener. It stays false until markTimedOut runs, so every frame is
     * held back until then.
     */
    private static final boolean isTimedOut(Ref.BooleanRef timeout) {
        Intrinsics.checkNotNullParameter(timeout, "$timeout");
        return timeout.element;
    }

    // The older devices' timer, dropped when the splash is left before it fires.
    private Handler splashHandler;

    @Override
    protected void onDestroy() {
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT <= 30) {
            setContentView(R.layout.activity_splash);
            final SplashActivity splashActivity = this;
            splashHandler = new Handler();
            splashHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    SplashActivity.startTopActivity(splashActivity);
                }
            }, 2500L);
            return;
        }
        View findViewById = findViewById(16908290);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(android.R.id.content)");
        // A mutable box is needed because the anonymous listeners can only capture effectively
        // final locals. markTimedOut writes it and the pre-draw listener reads it, both on the
        // main thread.
        final Ref.BooleanRef timeout = new Ref.BooleanRef();
        // Hold the first frame, and so the system splash screen, until the timeout has passed
        findViewById.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                boolean ready;
                ready = SplashActivity.isTimedOut(timeout);
                return ready;
            }
        });
        final SplashActivity splashActivity2 = this;
        // Navigation waits for the system splash to end; the timer below only unblocks drawing.
        getSplashScreen().setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener() {
            @Override
            public final void onSplashScreenExit(SplashScreenView splashScreenView) {
                SplashActivity.onSplashExit(splashActivity2, splashScreenView);
            }
        });
        // Posted on the main looper so the flag is set on the same thread that runs the pre-draw
        // check.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                SplashActivity.markTimedOut(timeout);
            }
        }, 2500L);
    }

    /**
     * Same launch and animation resources as startTopActivity, but reached from the system splash
     * exit instead of the timer; the splash view is only null-checked.
     */
    private static final void onSplashExit(SplashActivity splashActivity, SplashScreenView splashScreenView) {
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        Intrinsics.checkNotNullParameter(splashScreenView, "it");
        splashActivity.startActivity(new Intent(splashActivity, TopActivity.class));
        splashActivity.overridePendingTransition(2130771980, 2130771981);
    }

    private static final void startTopActivity(SplashActivity splashActivity) {
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        splashActivity.startActivity(new Intent(splashActivity, TopActivity.class));
        splashActivity.overridePendingTransition(2130771980, 2130771981);
    }

    private static final void markTimedOut(Ref.BooleanRef timeout) {
        Intrinsics.checkNotNullParameter(timeout, "$timeout");
        timeout.element = true;
    }
}
