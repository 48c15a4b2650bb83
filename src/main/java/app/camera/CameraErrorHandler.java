package app.camera;

import app.util.Logger;

/**
 * What a camera failure leaves behind: the camera could not be opened, so the scan screen stays
 * without a preview, and the failure goes to the log.
 */
public final class CameraErrorHandler {
    private static final String TAG = CameraErrorHandler.class.getSimpleName();

    private CameraErrorHandler() {
    }

    public static void handle(Exception exception) {
        Logger.companion.logErrorWithThrowable(TAG, exception, () -> "Failed to open the camera");
    }
}
