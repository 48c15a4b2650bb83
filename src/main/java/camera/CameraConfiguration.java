package camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * The camera's preview size, in the camera's landscape terms: the largest that the camera offers
 * with no more pixels than the scan screen's view, or its smallest when none is that small.
 */
public final class CameraConfiguration {

    private Point cameraResolution;

    public Point getCameraResolution() {
        return this.cameraResolution;
    }

    public void configure(Camera camera, Point viewSize) {
        Camera.Parameters parameters = camera.getParameters();
        long viewPixels = (long) viewSize.x * viewSize.y;
        Camera.Size best = null;
        Camera.Size smallest = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                long pixels = (long) size.width * size.height;
                if (pixels <= viewPixels && (best == null || pixels > (long) best.width * best.height)) {
                    best = size;
                }
                if (smallest == null || pixels < (long) smallest.width * smallest.height) {
                    smallest = size;
                }
            }
        }
        Camera.Size chosen = best != null ? best : smallest != null ? smallest : parameters.getPreviewSize();
        parameters.setPreviewSize(chosen.width, chosen.height);
        camera.setParameters(parameters);
        this.cameraResolution = new Point(chosen.width, chosen.height);
    }
}
