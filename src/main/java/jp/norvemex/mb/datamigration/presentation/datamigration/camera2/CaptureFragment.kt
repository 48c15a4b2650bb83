/*
 * Shows a back-camera preview through the camera2 API and scans sampled frames for a QR code.
 * tryOpenCamera starts a background HandlerThread and either opens the camera at once or waits for
 * the TextureView's surface listener. openCamera picks the camera and sizes in setUpCameraOutputs,
 * and the device callback then builds a repeating preview session that feeds both the view surface
 * and a YUV ImageReader. Each sampled frame's luminance plane is decoded with ZXing on a new
 * thread, and non-empty text becomes ownerInfo (decrypted when AesCipher can) before
 * startConnection runs. cameraOpenCloseLock keeps device opening and closing from overlapping, and
 * onPause closes the camera and stops the thread.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.camera2

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Display
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import permission.getRequiredPermissions
import app.camera.CameraErrorHandler
import com.google.zxing.PlanarYUVLuminanceSource
import app.util.AesCipher.companion as AesCipher
import app.util.DeviceStateChecker
import app.util.Logger.companion as Logger
import app.util.ViewUtils.companion as ViewUtils
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.CaptureFragmentBase
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Fields below are written both from the main thread and from camera callbacks that run on
 * backgroundHandler.
 */
class CaptureFragment : CaptureFragmentBase() {

    /**
     * Created lazily by getQrReader and reused for every frame; decodeQr resets it after each
     * attempt.
     */
    private var qrReader: QRCodeReader? = null
    /**
     * Assigned in setUpCameraOutputs, which openCamera runs before opening the device, so
     * onConfigured can read it for the special-model crop.
     */
    private lateinit var cropRegion: Rect
    /**
     * Sampling counter for processImage; only frames where it divides evenly by frameRate are
     * decoded.
     */
    private var frameCounter: Int = 0
    /**
     * Camera device, session and image callbacks are delivered here; startBackgroundThread creates
     * it and stopBackgroundThread clears it.
     */
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * Set by setUpCameraOutputs to the first usable non-front camera; openCamera gives up while it
     * is still null.
     */
    private var cameraId: String? = null
    /**
     * Holds at most one YUV_420_888 frame; its surface is a target of both the capture session and
     * the preview request.
     */
    private var imageReader: ImageReader? = null
    private var cameraDevice: CameraDevice? = null
    /**
     * Created once per session in createPreviewSession; onConfigured adds autofocus and, on
     * special models, the crop before building the repeating request.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null // 連続プレビューSessionのバッグ
    /**
     * Set by onConfigured and refreshed by captureCallback; closeCamera closes it before the
     * device.
     */
    private var captureSession: CameraCaptureSession? = null // 連続プレビューSessionのキャッシュ
    private val logTag: String = CaptureFragment::class.java.simpleName

    // カメラのオープンとクローズの競合を防ぐためのセマフォ
    private val cameraOpenCloseLock = Semaphore(1)

    /**
     * Installed by tryOpenCamera only when the TextureView is not yet available, so the camera
     * opens as soon as the surface exists.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            // A size change only recomputes the preview transform; camera, sizes and session stay
            // as they are.
            configureTransform(width, height)
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            // Returning true leaves releasing the SurfaceTexture to the TextureView.
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        }
    }

    // ステートコールバック
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        // カメラが開いた時に呼び出される
        // プレビュー開始のためのCaptureRequestを発行
        override fun onOpened(camera: CameraDevice) {
            // Every device callback releases the permit that openCamera took with tryAcquire,
            // letting a waiting closeCamera proceed.
            cameraOpenCloseLock.release()
            // Stored before createPreviewSession because that method reads cameraDevice for the
            // request and the session.
            cameraDevice = camera
            try {
                // プレビュー開始のためのCaptureRequestを発行
                createPreviewSession()
            } catch (ex: CameraAccessException) {
                Logger.logDebugCaught(ex) { "onOpened: " }
            }
        }

        // The device is closed and cleared here, while the session and image reader are left for
        // closeCamera.
        override fun onDisconnected(camera: CameraDevice) {
            cameraOpenCloseLock.release()
            camera.close()
            cameraDevice = null
        }

        // Handled the same way as a disconnect; the error code is not examined.
        override fun onError(camera: CameraDevice, error: Int) {
            cameraOpenCloseLock.release()
            camera.close()
            cameraDevice = null
        }
    }

    /**
     * Runs on backgroundHandler from onOpened; the preview request and the session both target the
     * view surface and the image reader, and the request is only issued later in onConfigured.
     */
    private fun createPreviewSession() {
        Logger.logDebugWithTag(logTag) { "CameraCaptureSession()" }
        try {
            // デバイスへの操作系をバッグに追加
            previewRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // サーフェースの用意。カメラプレビューのためのサーフェースを作成
            // xmlからサーフェスを取得
            val texture = view?.findViewById<AutoFitTextureView>(R.id.texture)!!.surfaceTexture
            // カメラに映したい画像バッファーのサイズを設定
            texture?.setDefaultBufferSize(previewSize.width, previewSize.height)
            // The texture was sized to previewSize above, which setUpCameraOutputs chose before
            // the device was opened.
            val surface = Surface(texture) // プレビュー用のサーフェース

            // バッグに追加
            previewRequestBuilder?.addTarget(imageReader!!.surface)
            // Both targets must also be outputs of the session created next, or the repeating
            // request would be rejected.
            previewRequestBuilder?.addTarget(surface)

            // キャプチャセッションを作成する
            cameraDevice?.createCaptureSession(
                    Arrays.asList(*arrayOf(surface, imageReader!!.surface)),
                    sessionStateCallback,
                    backgroundHandler
            )
        } catch (e: Exception) {
            // Any failure here, such as the image reader already being closed, leads to a full
            // close and reopen.
            Logger.logErrorWithThrowable(logTag, e) { "CameraCaptureSession" }
            // The open device and the image reader are closed before the camera opens again.
            closeCamera()
            // The retry is posted to the UI thread because tryOpenCamera reads views and this code
            // runs on the background handler.
            activity?.runOnUiThread {
                retryOpenOnUiThread()
            }
        }
    }

    /**
     * Kept separate so the failure path in createPreviewSession can post the reopen as a single
     * call.
     */
    private fun retryOpenOnUiThread() {
        tryOpenCamera()
    }

    // CameraSessionに行いたいキャプチャアクションに対するコールバック
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        // Each partial and complete result refreshes captureSession, so it tracks the session that
        // is actually delivering frames.
        override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
            captureSession = session
        }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            captureSession = session
        }
    }

    private val sessionStateCallback = object : CameraCaptureSession.StateCallback() {
        // カメラデバイスにリクエストする。バッグを引数に与えてリクエストを発行する
        override fun onConfigured(session: CameraCaptureSession) {
            // Stored before the request is built so closeCamera can still close the session if the
            // steps below throw.
            captureSession = session
            try {
                // If the device was closed while the session was configuring, no repeating request
                // is started.
                if (cameraDevice != null) {
                    previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    // Only special models get the sensor-centred crop computed in
                    // setUpCameraOutputs; other models use the full sensor area.
                    if (CaptureFragmentBase.isSpecialModel) {
                        previewRequestBuilder!!.set(CaptureRequest.SCALER_CROP_REGION, cropRegion)
                    }
                    // The repeating request keeps filling both the texture and the image reader
                    // until the session is closed.
                    session.setRepeatingRequest(
                            previewRequestBuilder!!.build(),
                            captureCallback,
                            backgroundHandler
                    )
                }
            } catch (e: CameraAccessException) {
                Logger.logErrorWithThrowable(logTag, e) { "onConfigured: " }
            } catch (e: Exception) {
                Logger.logErrorWithThrowable(logTag, e) { "onConfigured: " }
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            // 何もしない
        }
    }

    // カメラがキャプチャーしたフレーム毎に流れてくるイメージリーダーにセットするコールバック リスナー
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        processImage(reader)
    }

    /**
     * Sampling trace with frameRate 5: the counter starts at 0, so the first frame is decoded and
     * the counter becomes 1; the next four frames only raise it from 1 to 5, and the frame after
     * that is decoded again, so one frame in five is scanned.
     */
    private fun processImage(reader: ImageReader) {
        // 指定フレーム数ごとにのみQR解析を行う
        if (frameCounter % CaptureFragmentBase.frameRate != 0) {
            frameCounter++
            return
        }
        frameCounter = 1

        try {
            // acquireLatestImage returns null when no frame is waiting, and then nothing else
            // happens for this callback.
            reader.acquireLatestImage()?.let {
                Logger.logDebugWithTag(logTag) { "image is acquired." }
                var width = it.width
                var height: Int
                // Plane 0 of a YUV_420_888 image is the Y (luminance) plane, which is all ZXing
                // needs.
                var rowStride = it.planes[0].rowStride
                val byteBuffer = it.planes[0].buffer
                val bytes = ByteArray(byteBuffer.remaining())
                // On API 30 and above a padded row is treated as image width: with width 1080,
                // rowStride 1088 and 1,175,032 remaining bytes, height becomes 1,175,032 / 1088 =
                // 1079, since integer division drops any partial row.
                if (Build.VERSION.SDK_INT > 29) {
                    // rowStrideが画像の幅と異なる場合はrowStrideを幅として扱う
                    if (it.width != rowStride) {
                        height = bytes.size / rowStride
                        width = rowStride
                    } else {
                        height = it.height
                    }
                } else {
                    height = it.height
                }
                // The bytes are copied out before the image is closed in the finally block,
                // because the buffer belongs to the image.
                byteBuffer.get(bytes)
                // Falls back to creating the reader if no reader has been made yet.
                val localQrReader = this.qrReader ?: getQrReader()
                var source: LuminanceSource? = null
                try {
                    Logger.logDebugWithTag(logTag) { "isCaptured : ${this.completed}" }
                    // 認識後はQRの解析処理を行う必要がない
                    if (!this.completed) {
                        // source stays null once a code has been captured; decodeQr checks
                        // completed again before it uses the source.
                        source = PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)
                    }
                } catch (e: Exception) {
                    Logger.logDebugWithTag(logTag) { e.toString() }
                } finally {
                    // Closing the image frees the reader's single slot so the next frame can be
                    // delivered.
                    it.close()
                }
                // QRCodeReader::decode()によるQRコード解析を別スレッドで行う
                Thread { decodeQr(source, localQrReader) }.start()
            }
        } catch (e: Exception) {
            // A failure while reading the frame closes the camera and opens it again on the UI
            // thread.
            Logger.logDebugWithTag(logTag) { e.toString() }
            // カメラを閉じて開き直す
            activity?.runOnUiThread{
                closeCameraAndRetry()
            }
        }
    }

    /**
     * Closing first releases the device and the image reader so that tryOpenCamera starts from an
     * empty state.
     */
    private fun closeCameraAndRetry() {
        closeCamera()
        tryOpenCamera()
    }

    private val decodingLock = Semaphore(1)

    /**
     * Runs on its own thread for each sampled frame; a successful decode stores ownerInfo and
     * calls startConnection from that thread.
     */
    private fun decodeQr(source: LuminanceSource?, localQrReader: QRCodeReader?) {
        var contents: Result? = null

        try {
            // QR解析を行う
            if (!this.completed) {
                val bitmap = BinaryBitmap(HybridBinarizer(source))
                if (localQrReader != null) {
                    // ZXing throws when no QR code is found, so a frame without a code ends in the
                    // catch below with contents still null.
                    contents = localQrReader.decode(bitmap)
                }
            }
        } catch (e: Exception) {
            Logger.logDebugWithTag(logTag) { e.toString() }
        } finally {
            // reset clears the reader's internal state so it can be reused for the next frame.
            localQrReader?.reset()
        }

        decodingLock.release()

        // Null results and empty text both skip the connection step.
        if (!contents?.text.isNullOrEmpty()) {
            contents?.text?.let {
                try {
                    val decoded = AesCipher.decrypt(it)
                    Logger.logDebugWithTag(logTag) { "Captured QR contents : $decoded" }
                    ownerInfo = decoded
                } catch (e: Exception) {
                    // 復号に失敗した場合はそのままownerInfoとして保持する
                    ownerInfo = it
                }
            }
            // Reached whether or not decryption succeeded, since the raw text is kept as ownerInfo
            // on failure.
            startConnection()
        }
    }

    /**
     * Returns the shared reader, creating it on the first call.
     */
    private fun getQrReader(): QRCodeReader? {
        if (this.qrReader == null) {
            this.qrReader = QRCodeReader()
        }

        return this.qrReader
    }

    /**
     * Needs context and camera permission; after sizes and transform are set, it holds the
     * open/close permit until cameraStateCallback reports back.
     */
    private fun openCamera(width: Int, height: Int) {
        val context = this.context ?: return

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        if (cameraId == null) {
            Logger.logDebugWithTag(logTag) { "Can't open camera because the camera ID is null" }
            return
        }
        try {
            // A 2.5-second timeout throws a RuntimeException, which is not caught in this method.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(cameraId!!, cameraStateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            // When openCamera throws, no state callback will arrive, so the permit is released
            // here.
            cameraOpenCloseLock.release()
            CameraErrorHandler.handle(e)
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
    }

    /**
     * Stays 0x0 until setUpCameraOutputs chooses a preview size.
     */
    private var previewSize = Size(0, 0)

    /**
     * Takes the first camera that is not front-facing and has a stream configuration map, then
     * returns; later cameras are never looked at.
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {
        val context = this.context ?: return

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                // フロントカメラは使用しない
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // Cameras that report no facing value are accepted.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue
                }
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
                val orientation = resources.configuration.orientation
                // Looks for the smallest 4:3 size at least as large as the view; see
                // chooseOptimalSize.
                previewSize = chooseOptimalSize(
                        map.getOutputSizes(SurfaceTexture::class.java),
                        width,
                        height,
                        Size(4, 3)
                )
                Logger.logDebugWithTag(logTag) { "mPreviewSize: (${previewSize.width},${previewSize.height})" }

                // previewSize is passed as the ratio, so with a 1440x1080 preview a candidate
                // needs the same 1.333 ratio, a width above 1440 / 16 = 90, and a width at least
                // imageWidth and imageHeight.
                val smallest = chooseLargeSize(
                        map.getOutputSizes(SurfaceTexture::class.java), previewSize
                )
                Logger.logDebugWithTag(logTag) { "smallest: (${smallest.width},${smallest.height})" }

                // Frame size for QR decoding; maxImages 1 means a frame must be closed before
                // another can arrive.
                imageReader = ImageReader.newInstance(
                        smallest.width, smallest.height,
                        ImageFormat.YUV_420_888,
                        /*maxImages*/1
                )
                imageReader!!.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)

                // We fit the aspect ratio of TextureView to the size of preview we picked.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Output sizes come in landscape form, so portrait swaps width and height for
                    // the view's aspect ratio.
                    view?.findViewById<AutoFitTextureView>(R.id.texture)?.setAspectRatio(previewSize.width, previewSize.height)
                } else {
                    view?.findViewById<AutoFitTextureView>(R.id.texture)?.setAspectRatio(previewSize.height, previewSize.width)
                }
                // Set only once this camera's outputs are configured, so openCamera sees a
                // non-null id only after setup has succeeded.
                this.cameraId = cameraId
                // センサー中央を基準にクロップ領域を指定する
                val sensorArraySize: Rect? = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                // Without an active array size the centre falls back to (0, 0).
                val x = sensorArraySize?.centerX() ?: 0
                val y = sensorArraySize?.centerY() ?: 0
                // Worked example: view 1080x1440 with sensor centre (2000, 1500) gives a half
                // width of (1080*0.7).toInt()*0.5 = 378 and a half height of 504, so the crop is
                // left 1622, top 996, right 2378, bottom 2004.
                cropRegion = Rect(
                        (x - ((width * 0.7).toInt() * 0.5)).toInt(),
                        (y - ((height * 0.7).toInt() * 0.5)).toInt(),
                        (x + ((width * 0.7).toInt() * 0.5)).toInt(),
                        (y + ((height * 0.7).toInt() * 0.5)).toInt()
                )
                return
            }
        } catch (e: CameraAccessException) {
            // Failures are only logged, so cameraId may stay null and openCamera then returns
            // without opening.
            Logger.logErrorWithThrowable(logTag, e) { "setUpCameraOutputs(): " }
        } catch (e: NullPointerException) {
            Logger.logErrorWithThrowable(logTag, e) { "setUpCameraOutputs(): " }
        }
    }

    /**
     * Orders sizes by pixel area, so Collections.min returns the smallest area.
     */
    class SizeAreaComparator : Comparator<Size> {
        // We cast here to ensure the multiplications won't overflow
        override fun compare(lhs: Size, rhs: Size): Int {
            // Example: 1920x1080 = 2,073,600 against 1280x720 = 921,600 gives signum +1.
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }

    /**
     * Releases the camera whenever the base class runs its prepare step.
     */
    override fun onPrepare() {
        closeCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reset so a newly created fragment scans frames again.
        completed = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_capture, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The camera is closed while its handler thread still runs, and the thread is stopped after
     * that.
     */
    override fun onPause() {
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    /**
     * acquire blocks until a pending open has reported back through cameraStateCallback; the
     * session is then closed before the device, and the reader last.
     */
    private fun closeCamera() {
        try {
            cameraOpenCloseLock.acquire()
            if (captureSession != null) {
                captureSession!!.close()
                captureSession = null
            }
            if (cameraDevice != null) {
                cameraDevice!!.close()
                cameraDevice = null
            }
            if (imageReader != null) {
                imageReader!!.close()
                imageReader = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
            Logger.logDebug { "closeCamera: mCameraOpenCloseLock.release()" }
        }
    }

    private fun stopBackgroundThread() {
        if (this.backgroundThread == null) return
        // quitSafely lets queued messages finish and join waits for the thread, and the fields are
        // cleared only after a successful join.
        backgroundThread!!.quitSafely()
        try {
            backgroundThread!!.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * An empty grantResults array folds to true and is treated as granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (grantResults.fold(true) { acc, result -> acc && result == PackageManager.PERMISSION_GRANTED }) {
                listener?.onError()
                tryOpenCamera()
            } else {
                listener?.onDisconnect()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Configures the necessary [android.graphics.Matrix] transformation to `mTextureView`.
     * This method should be called after the camera preview size is determined in
     * setUpCameraOutputs and also the size of `mTextureView` is fixed.
     *
     * @param viewWidth  The width of `mTextureView`
     * @param viewHeight The height of `mTextureView`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val currentTxView = view?.findViewById<AutoFitTextureView>(R.id.texture) ?: return
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped because the buffer is in sensor orientation while the view
        // is measured on screen.
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // For ROTATION_0 and ROTATION_180 the matrix stays identity.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // Example: view 1920x1080 and preview 1440x1080 give max(1080/1080, 1920/1440) =
            // 1.333, so the preview fills the view.
            val scale = max(
                    viewHeight.toFloat() / previewSize.height, viewWidth
                    .toFloat() / previewSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            // ROTATION_90 (1) gives 90*(1-2) = -90 degrees and ROTATION_270 (3) gives +90.
            matrix.postRotate((90 * (rotation!! - 2)).toFloat(), centerX, centerY)
        }
        currentTxView.setTransform(matrix)
    }

    override fun onResume() {
        super.onResume()
        // With permissions still missing the camera is not opened here; the grant branch of
        // onRequestPermissionsResult opens it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (DeviceStateChecker.getMissingPermissions(activity!!, getRequiredPermissions()).toTypedArray().isNotEmpty()) {
                return
            }
        }
        tryOpenCamera()
    }

    /**
     * Opens only when the display is not off and the keyguard reports unlocked; a null
     * KeyguardManager compares unequal to false, so nothing opens.
     */
    private fun tryOpenCamera() {
        val display: Display? = (activity)?.windowManager?.defaultDisplay

        /*
        * Note: If screen is off or locked, do not open the camera.
        * */
        val keyguardManager: KeyguardManager? =
                context?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        if (display?.state != Display.STATE_OFF
        && keyguardManager?.isKeyguardLocked == false) {
            startBackgroundThread()
            // The !! throws if the fragment's view is already gone.
            val textureView = view?.findViewById<AutoFitTextureView>(R.id.texture)!!

            // TextureViewが使用可能ならカメラを開く
            if (textureView.isAvailable && !this.completed) {
                openCamera(textureView.width, textureView.height)
            } else {
                // TextureViewの準備ができるまで待つ
                textureView.surfaceTextureListener = surfaceTextureListener
            }
        }
    }

    /**
     * Any earlier thread is asked to quit without being joined, then replaced by a new thread and
     * handler.
     */
    private fun startBackgroundThread() {
        backgroundThread?.quitSafely()
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * Requests missing permissions first and returns; otherwise calls listener?.onError() right
     * away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.capture_description).text = ViewUtils.fromHtmlCompat(resources.getString(R.string.text_capture_description))
        // Prepare Fragment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val missingPermissions = DeviceStateChecker.getMissingPermissions(activity!!, getRequiredPermissions()).toTypedArray()
            if (missingPermissions.isNotEmpty()) {
                requestPermissions(missingPermissions, PERMISSIONS_REQUEST_CODE)
                return
            }
        }
        listener?.onError()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this fragment's own permission
         * request.
         */
        private const val PERMISSIONS_REQUEST_CODE = 3

        // 指定された比率で、指定サイズ以上のうち面積が最小のものを選ぶ
        private fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, aspectRatio: Size): Size {
            val qualifiedSizes = ArrayList<Size>()
            val targetRatioWidth: Int = aspectRatio.width
            val targetRatioHeight: Int = aspectRatio.height
            for (option in choices) {
                if (option.width == option.height * targetRatioWidth / targetRatioHeight
                        && option.width >= width && option.height >= height) {
                    qualifiedSizes.add(option)
                }
            }
            return if (qualifiedSizes.size > 0) {
                Collections.min(qualifiedSizes, SizeAreaComparator())
            } else {
                Logger.logError { "Couldn't find any suitable preview size" }
                choices[0]
            }
        }

        // 指定された比率で、最小幅を満たすもののうち面積が最小のものを選ぶ
        private fun chooseLargeSize(choices: Array<Size>, aspectRatio: Size): Size {
            val targetRatioWidth: Int = aspectRatio.width
            val targetRatioHeight: Int = aspectRatio.height
            val qualifiedSizes = ArrayList<Size>()
            for (option in choices) {
                if (option.width.toFloat() / option.height == targetRatioWidth.toFloat() / targetRatioHeight
                        && option.width > targetRatioWidth / 16) {
                    if (option.width >= CaptureFragmentBase.imageWidth && option.width >= CaptureFragmentBase.imageHeight) {
                        qualifiedSizes.add(option)
                    }
                }
            }

            return if (qualifiedSizes.size > 0) {
                Collections.min(qualifiedSizes, SizeAreaComparator())
            } else {
                Logger.logError { "Couldn't find any suitable preview size" }
                aspectRatio
            }
        }
    }
}
