package app.camera;

import app.camera.DecodeHandler.DecodeCallback;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a Looper on its own thread and builds a DecodeHandler there, so other threads can post to
 * it. The latch blocks getHandler until run has assigned the handler.
 */
public final class DecodeThread extends Thread {

    private final CameraManager cameraManager;
    private final CountDownLatch handlerLatch;
    private Handler handler;
    private final DecodeCallback callback;

    public final Handler getHandler() {
        try {
            this.handlerLatch.await();
        } catch (InterruptedException ignored) {
            ;
        }

        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.handler = new DecodeHandler(cameraManager, callback);
        this.handlerLatch.countDown();
        Looper.loop();
    }

    public DecodeThread(CameraManager cameraManager, DecodeCallback callback) {
        super();
        this.cameraManager = cameraManager;
        this.callback = callback;
        this.handlerLatch = new CountDownLatch(1);
    }
}
