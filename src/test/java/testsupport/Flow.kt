package testsupport

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Service
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.android.controller.ServiceController
import app.util.MigrationSettings.companion as MigrationSettings
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.camera2.CaptureFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.QRPreparationFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.RequestDLFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.SelectOsFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.StandbyFragment
import jp.norvemex.mb.datamigration.presentation.view.dialog.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import permission.getRequiredPermissions
import testsupport.AppStart.app

/** A user going through the migration's screens, from the top screen. */
object Flow {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Begin on the top screen: the migration's screen. */
    fun migration(): DataMigrationActivity {
        val top = AppStart.launch()
        top.findViewById<Button>(R.id.button_begin).performClick()
        idle()
        return AppStart.next(top) as DataMigrationActivity
    }

    /** The migration with its permissions granted. */
    fun granted(): DataMigrationActivity {
        shadowOf(app).grantPermissions(*getRequiredPermissions().toTypedArray())
        return migration()
    }

    val DataMigrationActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    fun DataMigrationActivity.next() {
        val next = findViewById<Button>(R.id.button_next)
        assertTrue("next is on at ${screen?.javaClass?.simpleName}", next.isEnabled)
        next.performClick()
        idle()
    }

    fun DataMigrationActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Choose the other phone's OS with this phone's role, then the install guide, standby and QR preparation. */
    fun DataMigrationActivity.prepare(cell: Int) {
        assertTrue(screen is SelectOsFragment)
        click(cell)
        next()
        assertTrue(screen is RequestDLFragment)
        next()
        assertTrue(screen is StandbyFragment)
        next()
        assertTrue(screen is QRPreparationFragment)
        next()
    }

    /** Reads the QR code that a screen shows, as the whole, upright image that it is. */
    fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /**
     * What a camera sees of the QR code, frame after frame as the hand holding the phone turns a
     * little: each frame's luminance, width by height.
     */
    fun frames(text: String, width: Int, height: Int): Sequence<ByteArray> {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        return sequenceOf(0.0, 4.0, -7.0, 10.0).map { degrees ->
            val cos = Math.cos(Math.toRadians(degrees))
            val sin = Math.sin(Math.toRadians(degrees))
            ByteArray(width * height * 3 / 2) {
                val x = it % width - width / 2.0
                val y = it / width - height / 2.0
                val sx = Math.round(cos * x - sin * y + width / 2).toInt()
                val sy = Math.round(sin * x + cos * y + height / 2).toInt()
                if (it < width * height && sx in 0 until width && sy in 0 until height && matrix[sx, sy]) 0 else 255.toByte()
            }
        }
    }

    /** The camera sees the QR code: its frames go through the scan screen's decoding until one is read. */
    fun DataMigrationActivity.scan(text: String) {
        val size = 400
        val capture = screen as CaptureFragment
        val decodeQr = CaptureFragment::class.java.getDeclaredMethod("decodeQr", LuminanceSource::class.java, QRCodeReader::class.java)
            .apply { isAccessible = true }
        for (frame in frames(text, size, size)) {
            if (capture.completed) break
            decodeQr.invoke(capture, PlanarYUVLuminanceSource(frame, size, size, 0, 0, size, size, false), QRCodeReader())
            idle()
        }
    }

    val DataMigrationActivity.dialogTitle: String?
        get() = supportFragmentManager.fragments.filterIsInstance<AlertDialog>().lastOrNull()
            ?.dialog?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun DataMigrationActivity.clickOk() {
        val dialog = supportFragmentManager.fragments.filterIsInstance<AlertDialog>().last().dialog as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Both phones, past the consent, with their data stand-ins, the message app and a Google
     * account; returns the app's services, to be destroyed after the test.
     */
    fun phones(): List<ServiceController<out Service>> {
        MigrationSettings.setAgreementAccepted(app, true)
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true)
        PhoneData.install(app)
        MessageApps.install(app, "jp.norvemex.mb.plusmessage", 3000000)
        shadowOf(AccountManager.get(app)).addAccount(Account("me@example.com", "com.google"))
        return AppStart.services()
    }

    /** Both phones pair: the receiving one shows its QR code, the sending one scans it and connects. */
    fun pair(): Pair<DataMigrationActivity, DataMigrationActivity> {
        val receiver = granted()
        receiver.prepare(R.id.androidToLayout)
        Peers.groupFormed(app)
        val qr = (receiver.findViewById<ImageView>(R.id.image_owner_info).drawable as BitmapDrawable).bitmap
        // the sending phone's radio knows nothing of the other phone's group
        app.p2pManager.reset()
        val sender = migration()
        sender.prepare(R.id.androidFromLayout)
        sender.scan(decode(qr))
        Peers.linkUp(app)
        Peers.await { sender.dialogTitle == app.getString(R.string.title_connected) }
        sender.clickOk()
        return receiver to sender
    }
}
