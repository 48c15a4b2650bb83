package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import camera.CameraConfiguration;

import java.io.IOException;

/**
 * The back camera through the old camera API, where Camera2 is not used: opens it on the scan
 * screen's surface, runs the preview with its auto-focus, and hands single preview frames to the
 * decoding thread.
 */
public final class CameraManager {

    private final Context context;
    private final CameraConfiguration configuration = new CameraConfiguration();
    private Camera camera;
    private AutoFocusManager autoFocusManager;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized Boolean isOpen() {
        return this.camera != null;
    }

    public CameraConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * Opens the camera once, fits its preview size to the view and shows the preview on the
     * surface; no camera gives an IOException.
     */
    public synchronized void openDriver(SurfaceHolder holder, Point viewSize) throws IOException {
        if (this.camera == null) {
            Camera opened = Camera.open();
            if (opened == null) {
                throw new IOException("No camera to open");
            }
            this.camera = opened;
        }
        this.configuration.configure(this.camera, viewSize);
        this.camera.setPreviewDisplay(holder);
    }

    public synchronized void startPreview() {
        if (this.camera != null && !this.previewing) {
            this.camera.startPreview();
            this.previewing = true;
            this.autoFocusManager = new AutoFocusManager(this.context, this.camera);
        }
    }

    public synchronized void stopPreview() {
        if (this.autoFocusManager != null) {
            this.autoFocusManager.stop();
            this.autoFocusManager = null;
        }
        if (this.camera != null && this.previewing) {
            this.camera.setOneShotPreviewCallback(null);
            this.camera.stopPreview();
            this.previewing = false;
        }
    }

    public synchronized void close() {
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
            this.previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as a message with the given code and the frame's
     * bytes; nothing is asked while the preview is off or without a handler.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (this.camera != null && this.previewing && handler != null) {
            this.camera.setOneShotPreviewCallback((data, theCamera) -> handler.obtainMessage(message, data).sendToTarget());
        }
    }
}
