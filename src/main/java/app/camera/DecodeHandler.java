package app.camera;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads the QR code in a preview frame on the decoding thread: message 1 carries the frame, and
 * the callback gets 3 with the result, or 2 when the frame holds no readable code.
 */
public final class DecodeHandler extends Handler {

    private final CameraManager cameraManager;
    private final DecodeCallback callback;
    private final QRCodeReader reader = new QRCodeReader();

    public DecodeHandler(CameraManager cameraManager, DecodeCallback callback) {
        super();
        this.cameraManager = cameraManager;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != 1 || !(message.obj instanceof byte[])) {
            return;
        }
        byte[] frame = (byte[]) message.obj;
        // The frame is in the preview size; its first width * height bytes are the luminance.
        Point size = this.cameraManager.getConfiguration().getCameraResolution();
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.x, size.y, 0, 0, size.x, size.y, false);
            result = this.reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no code in this frame: the next one is asked for
        } finally {
            this.reader.reset();
        }
        this.callback.onDecode(result != null ? 3 : 2, result);
    }

    public interface DecodeCallback {

        void onDecode(int message, Result rawResult);
    }
}
