/*
 * Scans a QR code with the camera and hands its contents to the base class's connection flow.
 * onResume builds a new CameraManager and registers this fragment as the SurfaceView's callback.
 * The first surfaceCreated then calls initCamera, which opens the camera, sizes the preview to the
 * camera's aspect ratio and creates a CaptureHandler. Decoded text arrives in resultCallback,
 * which tries AES decryption, falls back to the raw text, sets the owner info and starts the
 * connection. The camera is closed on surfaceDestroyed, onPrepare and onDestroy, and an
 * IOException or RuntimeException while opening leads to ErrorActivity.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.camera;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import camera.CameraConfiguration;
import app.camera.CameraManager;
import app.camera.CaptureHandler;

import com.google.zxing.Result;

import jp.norvemex.mb.datamigration.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.presentation.datamigration.ErrorActivity;
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.CaptureFragmentBase;

import app.util.AesCipher;
import app.util.Logger;
import app.util.ViewUtils;

public final class CaptureFragment extends CaptureFragmentBase implements SurfaceHolder.Callback {

    public static final Companion Companion = new Companion(null);
    private static final String TAG = CaptureFragment.class.getSimpleName();

    /**
     * Bound to the manager it was built with, so onResume clears it whenever it replaces the
     * manager; initCamera builds it only when it is null.
     */
    private CaptureHandler handler;

    /**
     * Null before the first resume and after onPrepare. Every use is null-guarded, so in those
     * states the camera calls do nothing.
     */
    private CameraManager cameraManager;

    /**
     * Limits initCamera to one run per surface: surfaceCreated opens the camera only while this is
     * false, and onResume registers the callback only while it is false.
     */
    private boolean hasSurface;

    private String resultText;

    private boolean resumed;

    /**
     * Passed to each new CaptureHandler; decode results come back through onDecodeResult.
     */
    private final CaptureHandler.CaptureListener resultCallback = new CaptureHandler.CaptureListener() {
        @Override
        public void onDecodeResult(Result result) {
            Intrinsics.checkNotNullParameter(result, "result");
            CharSequence text = result.getText();
            // A null or empty scan is ignored: no owner info is set and startConnection is not
            // called.
            if (text != null && text.length() != 0) {
                // Any exception from decryption, not only a format error, makes the text be used
                // exactly as scanned.
                try {
                    AesCipher.AesCipherCompanion aesCipherCompanion = AesCipher.companion;
                    final String decrypt = aesCipherCompanion.decrypt(result.getText());
                    Logger.companion.logDebug(() -> "Captured QR contents : " + decrypt);
                    CaptureFragment.this.setOwnerInfo(decrypt);
                } catch (Exception unused) {
                    CaptureFragment.this.setOwnerInfo(result.getText());
                }
                // Runs after either branch, so every non-empty scan starts a connection attempt.
                CaptureFragment.this.startConnection();
            }
        }

        @Override
        public void onHandlerReady(Handler handler) {
        }
    };

    public Map<Integer, View> findViewCache = new LinkedHashMap<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "p0");
        Logger.LoggerCompanion companion = Logger.companion;
        String str = TAG;
        Intrinsics.checkNotNullExpressionValue(str, "TAG");
        companion.logDebugWithTag(str, () -> "surfaceChanged: width=" + width + ", height=" + height);
        this.hasSurface = false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Clears the base class's completed state and the surface flag, so the first
        // surfaceCreated of this instance will call initCamera.
        setCompleted(false);
        this.hasSurface = false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(2131492924, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        TextView textView = (TextView) findCachedViewById(R.id.capture_description_text);
        ViewUtils.ViewUtilsCompanion companion = ViewUtils.companion;
        // The description string holds HTML markup and is converted to styled text before it is
        // displayed.
        String string = getResources().getString(2131755407);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…text_capture_description)");
        textView.setText(companion.fromHtmlCompat(string));
        CaptureFragmentBase.OnConnectionListener connectionListener = getListener();
        if (connectionListener != null) {
            connectionListener.onError();
        }
    }

    /**
     * Stops quietly when the fragment is not attached to an activity with an application. Each
     * resume builds a new CameraManager, and the handler is cleared so initCamera creates a
     * CaptureHandler bound to that new manager.
     */
    @Override
    public void onResume() {
        Application application;
        super.onResume();
        if (getActivity() == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            application = activity.getApplication();
        } else {
            application = null;
        }
        if (application == null) {
            return;
        }
        this.cameraManager = new CameraManager(application);
        this.handler = null;
        Activity activity3 = getActivity();
        if (activity3 != null) {
            activity3.setRequestedOrientation(7);
        }
        this.resultText = null;
        this.resumed = true;
        // Without a surface, the callback is added and initCamera waits for surfaceCreated; when
        // hasSurface is already true, no callback is added here.
        SurfaceHolder holder = ((SurfaceView) findCachedViewById(R.id.capture_surface_view)).getHolder();
        if (!this.hasSurface) {
            holder.addCallback(this);
        }
    }

    /**
     * The preview is stopped before the camera is closed. Both calls are null-guarded because
     * onPrepare may already have cleared the manager.
     */
    @Override
    public void onDestroy() {
        CameraManager cameraManager2 = this.cameraManager;
        if (cameraManager2 != null) {
            cameraManager2.stopPreview();
        }
        CameraManager cameraManager22 = this.cameraManager;
        if (cameraManager22 != null) {
            cameraManager22.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "p0");
        Logger.LoggerCompanion companion = Logger.companion;
        String str = TAG;
        Intrinsics.checkNotNullExpressionValue(str, "TAG");
        companion.logDebugWithTag(str, () -> "surfaceCreated");
        if (!this.hasSurface) {
            this.hasSurface = true;
            initCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "p0");
        Logger.LoggerCompanion companion = Logger.companion;
        String str = TAG;
        Intrinsics.checkNotNullExpressionValue(str, "TAG");
        companion.logDebugWithTag(str, () -> "surfaceDestroyed");
        this.hasSurface = false;
        // Closes the camera but keeps the manager. hasSurface is reset, so the next surfaceCreated
        // opens the camera again.
        CameraManager cameraManager2 = this.cameraManager;
        if (cameraManager2 != null) {
            cameraManager2.close();
        }
    }

    /**
     * Unlike surfaceDestroyed, this also drops the manager, so later surface callbacks cannot
     * reopen the camera until onResume builds a new one.
     */
    @Override
    public void onPrepare() {
        CameraManager cameraManager2 = this.cameraManager;
        if (cameraManager2 != null) {
            cameraManager2.stopPreview();
        }
        CameraManager cameraManager22 = this.cameraManager;
        if (cameraManager22 != null) {
            cameraManager22.close();
        }
        this.cameraManager = null;
    }

    /**
     * Looks the id up in the cache first. On a miss it searches the fragment's root view and
     * caches the hit. When the view is gone or has no such id it returns null and caches nothing,
     * so a later call searches again. Callers here cast and dereference the result, so they need
     * the view to exist.
     */
    public View findCachedViewById(int i) {
        View findViewById;
        Map<Integer, View> map = this.findViewCache;
        View view = map.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null || (findViewById = view2.findViewById(i)) == null) {
                return null;
            }
            map.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        this.findViewCache.clear();
    }

    /**
     * Returns without opening anything when cameraManager is null, and logs a warning instead of
     * reopening when the camera is already open. An IOException or RuntimeException while opening
     * is logged and sends the user to the error screen; any other exception ends the method
     * quietly.
     */
    private final void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        CameraManager cameraManager2 = this.cameraManager;
        if (cameraManager2 != null) {
            Boolean open = cameraManager2.isOpen();
            if (open != null && open) {
                Logger.companion.logWarn(() -> "initCamera() while already open -- late SurfaceView callback?");
                return;
            }
            try {
                int surfaceId = R.id.capture_surface_view;
                // Measured before adjustSurfaceSize changes the layout params, so this is the size
                // the layout first gave the view.
                Point point = new Point(((SurfaceView) findCachedViewById(surfaceId)).getWidth(), ((SurfaceView) findCachedViewById(surfaceId)).getHeight());
                CameraManager cameraManager22 = this.cameraManager;
                if (cameraManager22 != null) {
                    cameraManager22.openDriver(surfaceHolder, point);
                }
                int cameraWidth;
                int cameraHeight;
                int viewWidth;
                int viewHeight;
                // The camera resolution is given in landscape; swap it in portrait
                if (getResources().getConfiguration().orientation == 2) {
                    CameraManager cameraManager23 = this.cameraManager;
                    CameraConfiguration configuration;
                    Point resolution;
                    if (cameraManager23 != null && (configuration = cameraManager23.getConfiguration()) != null) {
                        resolution = configuration.getCameraResolution();
                    } else {
                        resolution = null;
                    }
                    // A missing configuration or resolution throws a NullPointerException here,
                    // which the RuntimeException branch below turns into the error screen.
                    Intrinsics.checkNotNull(resolution);
                    cameraWidth = resolution.x;
                    cameraHeight = resolution.y;
                    viewWidth = point.x;
                    viewHeight = point.y;
                } else {
                    CameraManager cameraManager23 = this.cameraManager;
                    CameraConfiguration configuration;
                    Point resolution;
                    if (cameraManager23 != null && (configuration = cameraManager23.getConfiguration()) != null) {
                        resolution = configuration.getCameraResolution();
                    } else {
                        resolution = null;
                    }
                    Intrinsics.checkNotNull(resolution);
                    cameraWidth = resolution.y;
                    cameraHeight = resolution.x;
                    viewWidth = point.x;
                    viewHeight = point.y;
                }
                adjustSurfaceSize(cameraWidth, cameraHeight, viewWidth, viewHeight);
                // An existing handler is kept, so one handler is built per manager.
                if (this.handler == null) {
                    this.handler = new CaptureHandler(this.cameraManager, this.resultCallback);
                }
                sendDecodeMessage(null);
            } catch (Exception e) {
                if (e instanceof IOException) {
                    Logger.companion.logWarn(() -> e.toString());
                } else {
                    if (!(e instanceof RuntimeException)) {
                        return;
                    }
                    Logger.companion.logWarn(() -> e.toString());
                }
                showErrorScreen();
            }
        }
    }

    // Fits the preview to the camera's aspect ratio and centers it with equal margins
    private final void adjustSurfaceSize(int cameraWidth, int cameraHeight, int viewWidth, int viewHeight) {
        // Scales the preview until the camera frame covers the whole view, then splits the
        // overflow evenly. When the camera is narrower than the view, the width comes from
        // capture_surface_layout and the height grows. For example, a 720x1280 camera in a
        // 1080x1800 view gives height 1280*1080/720 = 1920 and margins (1800-1920)/2 = -60 at top
        // and bottom. The grown side is never smaller than the view's, so the margins are zero or
        // negative.
        if ((float) cameraWidth / cameraHeight < (float) viewWidth / viewHeight) {
            int height = cameraHeight * viewWidth / cameraWidth;
            int margin = (viewHeight - height) / 2;
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(((LinearLayout) findCachedViewById(R.id.capture_surface_layout)).getWidth(),
                    height);
            params.setMargins(0, margin, 0, margin);
            ((SurfaceView) findCachedViewById(R.id.capture_surface_view)).setLayoutParams(params);
        } else {
            // Height comes from the layout and width grows. For example, a 1080x1440 camera in a
            // 1080x1800 view gives 0.75, which is not below 0.6, so width = 1080*1800/1440 = 1350
            // and margins (1080-1350)/2 = -135 left and right.
            int width = cameraWidth * viewHeight / cameraHeight;
            int margin = (viewWidth - width) / 2;
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(width,
                    ((LinearLayout) findCachedViewById(R.id.capture_surface_layout)).getHeight());
            params.setMargins(margin, 0, margin, 0);
            ((SurfaceView) findCachedViewById(R.id.capture_surface_view)).setLayoutParams(params);
        }
    }

    private final void showErrorScreen() {
        Intent intent = new Intent(getActivity(), ErrorActivity.class);
        // ErrorActivity receives code 301 under "extra_error_code" to pick the failure it shows.
        intent.putExtra("extra_error_code", 301);
        intent.addFlags(67108864);
        startActivity(intent);
    }

    /**
     * Posts a result to the capture handler only when both the handler and the result are
     * non-null; a null result sends nothing.
     */
    private final void sendDecodeMessage(Result result) {
        CaptureHandler captureHandler = this.handler;
        if (captureHandler != null && result != null) {
            Message message = Message.obtain(captureHandler, 3, result);
            Handler handler2 = this.handler;
            if (handler2 != null) {
                handler2.sendMessage(message);
            }
        }
    }
}
