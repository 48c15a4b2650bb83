/*
 * Shows installation instructions for the device type named by the "extra_os" intent extra.
 * onCreate accepts only Android, iOS, NFP or Kids and closes the screen at once for anything else.
 * For a valid value it inflates the layout, sets up the toolbar and done button, then calls one
 * show*Instructions method to fill in texts, images and visibility. The Android and iOS variants
 * also draw a store-link QR code with createQrCode, sized by getQrCodeSize. All view lookups go
 * through findCachedView, which stores results in the views map, and finishing reports RESULT_OK.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import base.BaseActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import jp.norvemex.mb.datamigration.R
import app.util.Logger.companion as Logger
/**
 * インストール方法画面
 */
class HowToInstallActivity : BaseActivity() {



    /**
     * Cache of views keyed by resource id. findCachedView fills it on demand, and nothing in this
     * class removes entries.
     */
    private var views: MutableMap<Int, View> = mutableMapOf()

    companion object {
        private val TAG = HowToInstallActivity::class.java.simpleName
        // showAndroidInstructions appends this app's packageName to this prefix to build the QR
        // content.
        private var playStoreUrlPrefix = "https://play.google.com/store/apps/details?id="
    }

    // QR code side length: 35% of the screen width
    private fun getQrCodeSize(): Int {
        val screenSize = Point()
        windowManager.defaultDisplay.getSize(screenSize)

        // Example: a display 1080 pixels wide gives 1080 * 0.35 = 378, so the QR bitmap is 378 x
        // 378 pixels after toInt truncates.
        return (screenSize.x * 0.35).toInt()
    }

    /**
     * Encodes url into a square black-and-white bitmap with getQrCodeSize() pixels per side.
     * Returns null for an empty url, or when the encoder throws WriterException, and callers pass
     * the result straight to setImageBitmap.
     */
    private fun createQrCode(url: String): Bitmap? {
        if (url.isEmpty()) {
            return null
        }
        var bmp: Bitmap? = null
        try {
            val writer = QRCodeWriter()
            val size = getQrCodeSize()
            // The matrix is requested at size x size, the same as the bitmap, so the loops below
            // use one bound for both.
            val bitMatrix: BitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size)
            bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (i in 0 until size) {
                for (j in 0 until size) {
                    // i is the x (column) coordinate and j the y (row) coordinate; set cells
                    // become black and all others white.
                    bmp.setPixel(i, j, if (bitMatrix[i, j]) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: WriterException) {
            // encode throws before the bitmap is created, so bmp is still null here and null is
            // returned.
            Logger.logDebug { "Failed to make QR code" }
        }
        return bmp
    }

    /**
     * Reports RESULT_OK to the calling activity and closes, the same result the dialog callback in
     * onCreate sets.
     */
    private fun finishWithResult(v: View) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Fills the Android instruction texts and image. The three step texts set after the branch
     * apply whichever branch ran, and the QR code encodes the store prefix plus packageName.
     */
    private fun showAndroidInstructions() {
        when ("sp") {
            "sp" -> {
                (findCachedView(R.id.howtoinstall_content) as TextView).setText(R.string.install_android_prod_l)
            }
            "nfp" -> {
                (findCachedView(R.id.howtoinstall_msg3b) as TextView).setText(R.string.msg3b_description_android)
                (findCachedView(R.id.howtoinstall_msg4) as TextView).setText(R.string.msg3c_description_android)
                (findCachedView(R.id.howtoinstall_msg83) as TextView).visibility = View.GONE
            }
        }

        (findCachedView(R.id.howtoinstall_msg5) as TextView).setText(R.string.android_step1_nonomo)
        (findCachedView(R.id.howtoinstall_msg83) as TextView).setText(R.string.android_step2_nonomo)
        (findCachedView(R.id.howtoinstall_msg66) as TextView).setText(R.string.android_step3_nonomo)

        (findCachedView(R.id.howtoinstall_nfp_info) as TextView).visibility = View.GONE

        (findCachedView(R.id.howtoinstall_nfp_im_img_s5) as ImageView).setImageResource(R.drawable.install_android_img)
        (findCachedView(R.id.howtoinstall_image) as ImageView).setImageBitmap(createQrCode(playStoreUrlPrefix + packageName))
    }

    /**
     * Same structure as the Android variant but with iOS strings and image, and the QR code
     * encodes a fixed link instead of one built from packageName.
     */
    private fun showIosInstructions() {
        when ("sp") {
            "sp" -> {
                (findCachedView(R.id.howtoinstall_content) as TextView).setText(R.string.install_ios_prod_l)
            }
            "nfp" -> {
                (findCachedView(R.id.howtoinstall_msg3b) as TextView).setText(R.string.msg3b_description_ios)
                (findCachedView(R.id.howtoinstall_msg4) as TextView).setText(R.string.msg3c_description_android)
                (findCachedView(R.id.howtoinstall_msg83) as TextView).visibility = View.GONE
            }
        }

        (findCachedView(R.id.howtoinstall_msg5) as TextView).setText(R.string.ios_step1_nonomo)
        (findCachedView(R.id.howtoinstall_msg83) as TextView).setText(R.string.ios_step2_nonomo)
        (findCachedView(R.id.howtoinstall_msg66) as TextView).setText(R.string.ios_step3_nonomo)

        (findCachedView(R.id.howtoinstall_nfp_info) as TextView).visibility = View.GONE

        (findCachedView(R.id.howtoinstall_nfp_im_img_s5) as ImageView).setImageResource(R.drawable.install_ios_img)
        (findCachedView(R.id.howtoinstall_image) as ImageView).setImageBitmap(createQrCode("http://itunes.apple.com/jp/app/datamigration/id1454478898?mt=8"))
    }

    /**
     * Kids variant: shows and fills the nfp_info note, hides the three step rows act5, act83 and
     * act6, and sets no QR image.
     */
    private fun showKidsInstructions() {
        when ("sp") {
            "sp" -> {
                (findCachedView(R.id.howtoinstall_content) as TextView).setText(R.string.install_kids_prod_l)
                (findCachedView(R.id.howtoinstall_msg3b) as TextView).setText(R.string.msg3c_description_kids)
            }
            "nfp" -> {
                (findCachedView(R.id.howtoinstall_msg3b) as TextView).setText(R.string.msg3c_description_kids)
            }
        }

        (findCachedView(R.id.howtoinstall_nfp_info) as TextView).visibility = View.VISIBLE
        (findCachedView(R.id.howtoinstall_nfp_info) as TextView).setText(R.string.nfp_info_kids)

        (findCachedView(R.id.infomationContents) as TextView).setText(R.string.infomation_app_kids)

        (findCachedView(R.id.act5) as ConstraintLayout).visibility = View.GONE
        (findCachedView(R.id.act83) as ConstraintLayout).visibility = View.GONE
        (findCachedView(R.id.act6) as ConstraintLayout).visibility = View.GONE
    }

    /**
     * Mirrors showKidsInstructions with NFP strings, but sets the same infomation_app_kids text
     * for infomationContents.
     */
    private fun showNfpInstructions() {
        when ("sp") {
            "sp" -> {
                (findCachedView(R.id.howtoinstall_content) as TextView).setText(R.string.install_nfp_prod_l)
                (findCachedView(R.id.howtoinstall_msg3b) as TextView).setText(R.string.msg3c_description_nfp)
            }
            "nfp" -> {
                (findCachedView(R.id.howtoinstall_msg3b) as TextView).setText(R.string.msg3c_description_nfp)
            }
        }

        (findCachedView(R.id.howtoinstall_nfp_info) as TextView).visibility = View.VISIBLE
        (findCachedView(R.id.howtoinstall_nfp_info) as TextView).setText(R.string.nfp_info_nfp)

        (findCachedView(R.id.infomationContents) as TextView).setText(R.string.infomation_app_kids)

        (findCachedView(R.id.act5) as ConstraintLayout).visibility = View.GONE
        (findCachedView(R.id.act83) as ConstraintLayout).visibility = View.GONE
        (findCachedView(R.id.act6) as ConstraintLayout).visibility = View.GONE
    }

    /**
     * Returns the view for id and calls findViewById only when the cache misses. A null lookup is
     * not cached, so an id not found before setContentView is searched again on the next call.
     */
    fun findCachedView(id: Int): View? {
        var v = views[id]
        if (v == null) {
            val cacheV = findViewById<View>(id)
            if (cacheV != null) {
                v = cacheV
                views[id] = v
            }
        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each of the three checks below ends the activity before setContentView and without
        // setting a result, so no instructions are shown.
        if (!intent.hasExtra("extra_os")) {
            Logger.logDebugWithTag(TAG) { "Not found extra_os data." }
            finish()
            return
        }
        val os = intent.getStringExtra("extra_os")
        if (os.isNullOrEmpty()) {
            Logger.logDebugWithTag(TAG) { "extra_os data is empty." }
            finish()
            return
        }
        if (os != "Android" && os != "iOS" && os != "NFP" && os != "Kids") {
            Logger.logDebugWithTag(TAG) { "OS is not Android, iOS, NFP, Kids." }
            finish()
            return
        }

        setContentView(R.layout.activity_how_to_install)
        // The literal "sp" matches no "nfp" case, so the else branch runs; it installs the toolbar
        // and wires the done button.
        when ("sp") {
            "nfp" -> {
                // The dialog button callback sets RESULT_OK and finishes, the same as
                // finishWithResult.
                showDialog(
                    null,
                    Pair(resources.getString(R.string.button_data_migration_next), {
                        setResult(Activity.RESULT_OK)
                        finish()
                    })
                )
                setTitle(R.string.datamigration_title_nfp)
            }
            else -> {
                // The layout must contain common_toolbar_id; if findCachedView returns null, this
                // non-null cast throws.
                val toolbar = findCachedView(R.id.common_toolbar_id) as Toolbar
                setSupportActionBar(toolbar)
                (findCachedView(R.id.toolbar_title) as TextView).visibility = View.GONE
                (findCachedView(R.id.toolbar_title_android) as TextView).visibility = View.GONE
                (findCachedView(R.id.howtoinstall_done) as Button).setOnClickListener {
                    finishWithResult(it)
                }
            }
        }

        // os was already checked against these four values, so the else branch only logs.
        when (os) {
            "Android" -> showAndroidInstructions()
            "iOS" -> showIosInstructions()
            "Kids" -> showKidsInstructions()
            "NFP" -> showNfpInstructions()
            else -> Logger.logDebugWithTag(TAG) { "can't setup.(There is no matching OS)" }
        }
    }

}
