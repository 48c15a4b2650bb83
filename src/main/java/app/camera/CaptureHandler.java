/*
 * Drives the preview-and-decode loop. The constructor starts a DecodeThread, starts the camera
 * preview and asks for the first preview frame to be sent to the decode thread's handler with
 * message code 1. Each decode outcome comes back through decodeCallback. That callback either
 * hands a found Result to the CaptureListener and asks for no more frames, or requests the next
 * frame and passes the decode thread's handler to onHandlerReady. Messages posted to this handler
 * switch state between PREVIEW and SUCCESS, and code 2 also requests a new frame.
 */
package app.camera;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.camera.DecodeHandler.DecodeCallback;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */

public final class CaptureHandler extends Handler {
    
    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
        
        private Companion() {}
    }
    
    public static final Companion Companion = new Companion(null);
    
    private static final String TAG = CaptureHandler.class.getSimpleName();
    
    private final CameraManager cameraManager;
    private final CaptureListener listener;
    private CaptureHandler.State state;
    private final DecodeCallback decodeCallback;
    private DecodeThread decodeThread;

    public static final CameraManager getCameraManager(CaptureHandler handler) {
        return handler.cameraManager;
    }

    public static final DecodeThread getDecodeThread(CaptureHandler handler) {
        return handler.decodeThread;
    }

    public static final CaptureListener getListener(CaptureHandler handler) {
        return handler.listener;
    }
    
    private void restartPreview() {
        // Acts only from SUCCESS, so a call made while a frame is already requested in PREVIEW
        // does not ask for a second one.
        if (this.state == State.SUCCESS) {
            this.state = State.PREVIEW;
            if (this.cameraManager != null) {
                // getHandler blocks until the decode thread has built its handler, so this call
                // can wait on that thread's start-up.
                this.cameraManager.requestPreviewFrame(decodeThread != null ? decodeThread.getHandler() : null, 1);
            }
        }
    }
    
    @Override
    public void handleMessage(Message message) {
        int what = message.what;
        switch (what) {
            // Case 2 has no break of its own and falls into the shared break below, so it never
            // reaches case 3.
            case 2 :
                this.state = State.PREVIEW;
                if (this.cameraManager != null) {
                    this.cameraManager.requestPreviewFrame(decodeThread != null ? decodeThread.getHandler() : null, 1);
                }
            case 1 :
            default :
                break;
            case 3 :
                this.state = State.SUCCESS;
        }
    }
    
    public CaptureHandler(CameraManager cameraManager, CaptureListener listener) {
        super();
        this.cameraManager = cameraManager;
        this.listener = listener;
        decodeCallback = new DecodeCallback() {
            
            @Override
            public void onDecode(int message, Result rawResult) {
                CaptureListener captureListener;
                DecodeThread decodeThread;
                Handler handler = null;
                // Code 3 with a non-null result is the only path that delivers a result, and it
                // returns without requesting another frame.
                if (message == 3) {
                    if (rawResult != null) {
                        getListener(CaptureHandler.this).onDecodeResult(rawResult);
                        return;
                    }
                    CameraManager manager = getCameraManager(CaptureHandler.this);
                    if (manager != null) {
                        DecodeThread currentThread = getDecodeThread(CaptureHandler.this);
                        manager.requestPreviewFrame(currentThread != null ? currentThread.getHandler() : null, 1);
                    }
                    captureListener = getListener(CaptureHandler.this);
                    decodeThread = getDecodeThread(CaptureHandler.this);
                    if (decodeThread != null) {
                        handler = decodeThread.getHandler();
                    }
                    captureListener.onHandlerReady(handler);
                } else {
                    // Any other code is handled exactly like code 3 without a result: request the
                    // next frame and report the decode handler.
                    CameraManager manager = getCameraManager(CaptureHandler.this);
                    if (manager != null) {
                        DecodeThread currentThread = getDecodeThread(CaptureHandler.this);
                        manager.requestPreviewFrame(currentThread != null ? currentThread.getHandler() : null, 1);
                    }
                    captureListener = getListener(CaptureHandler.this);
                    decodeThread = getDecodeThread(CaptureHandler.this);
                    if (decodeThread != null) {
                        handler = decodeThread.getHandler();
                    }
                    captureListener.onHandlerReady(handler);
                }
            }
        };
        // Created after decodeCallback, which reads decodeThread only when it is called, through
        // getDecodeThread.
        decodeThread = new DecodeThread(cameraManager, decodeCallback);
        decodeThread.start();
        // Set to SUCCESS so that restartPreview below passes its check, moves to PREVIEW and
        // requests the first frame.
        this.state = State.SUCCESS;
        if (this.cameraManager != null) {
            this.cameraManager.startPreview();
        }
        this.restartPreview();
    }
    
    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }
    
    public interface CaptureListener {
        
        void onDecodeResult(Result result);
        
        void onHandlerReady(Handler handler);
    }
}
