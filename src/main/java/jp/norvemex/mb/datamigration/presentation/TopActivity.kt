/*
 * Runs the entry screen: it clears the app's files directory on each creation and offers help and
 * a begin button. Begin runs the checks in routeToNextScreen in a fixed order: primary user, then
 * battery, then a second device check that applies only under the literal comparison. Each failed
 * check sends an error code to ErrorActivity. If all checks pass, migration starts at once when
 * consent is already stored. Otherwise the usage notes dialog is shown first, and its result
 * returns through onActivityResult to startDataMigration.
 */
package jp.norvemex.mb.datamigration.presentation

import app.util.DeviceStateChecker
import app.util.MigrationSettings.companion as MigrationSettings
import base.BaseActivity
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.R.id as ViewIds
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.ErrorActivity

class TopActivity : BaseActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the usage notes dialog started in routeToNextScreen. Migration starts
        // only if the dialog returns OK and the consent is now stored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (MigrationSettings.isAgreementAccepted(this)) {
                    startDataMigration()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as DataMigrationApp
        // clearFilesDir runs on every creation, before the action_finish check, so files are
        // cleared even on a launch that only closes the screen.
        app.clearFilesDir()

        if (intent != null) {
            // An intent with action action_finish closes this screen. finish() does not return
            // from onCreate, so the layout setup below still runs.
            if ("action_finish" == intent.action) {
                finish()
            }
        }

        setContentView(R.layout.activity_top)
        // The literals differ, so this is false: the legacy toolbar is used and the begin button
        // gets onBeginClicked. In the other branch, the header's second button calls
        // routeToNextScreen directly, without the 500 ms disable.
        val useNewHeader = "sp" == "nfp"
        if (useNewHeader) {
            setTitle(R.string.S35_appName)
            setHeaderButtons(
                Pair(getString(R.string.button_help)) {
                    val nextIntent = Intent(this, HelpActivity::class.java)
                    startActivity(nextIntent)
                },
                Pair(getString(R.string.button_top_begin)) { routeToNextScreen() }
            )
        } else {
            setupLegacyToolbar()
            findViewById<Button>(ViewIds.button_begin)
                .setOnClickListener { v -> this@TopActivity.onBeginClicked(v) }
        }
    }

    /**
     * The back item is INVISIBLE, so it keeps its space, while the right item is GONE and takes
     * none. The help icon opens HelpActivity.
     */
    private fun setupLegacyToolbar() {
        setSupportActionBar(findViewById<View>(ViewIds.toolbar_top) as Toolbar)
        findViewById<TextView>(ViewIds.toolbar_title)!!.setText(R.string.S35_appName)
        findViewById<TextView>(ViewIds.toolbar_back).visibility = View.INVISIBLE
        findViewById<TextView>(ViewIds.toolbar_right).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.layout_help).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.image_help)
            .setOnClickListener { view -> this@TopActivity.onHelpClicked(view) }
    }

    private fun onBeginClicked(view: View) {
        // The button stays disabled for 500 ms after a tap. A second tap within that time is
        // ignored, so one press cannot start the next screen twice.
        view.isEnabled = false
        routeToNextScreen()
        Handler().postDelayed({ enableView(view) }, 500)
    }

    private fun onHelpClicked(view: View) {
        val nextIntent = Intent(this, HelpActivity::class.java)
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(nextIntent)
    }

    private fun routeToNextScreen() {
        var nextIntent: Intent
        val errorCode: Int

        // The checks run in order and the first failure wins. For example, a secondary user with a
        // low battery gets code 101, not 102. Code 107 can only arise when the literal comparison
        // is true, which here it is not.
        if (!isPrimaryUser) {
            nextIntent = Intent(this, ErrorActivity::class.java)
            errorCode = 101
        } else if (DeviceStateChecker.Companion.isBatteryLow(this)) {
            nextIntent = Intent(this, ErrorActivity::class.java)
            errorCode = 102
        } else if ("sp" == "nfp" && !DeviceStateChecker.Companion.hasPdbkInfo(this)) {
            nextIntent = Intent(this, ErrorActivity::class.java)
            errorCode = 107
        } else {
            // Without stored consent, DialogActivity (dialog_id 0) is shown and its result
            // arrives in onActivityResult under request code 1.
            if (!MigrationSettings.isAgreementAccepted(this)) {
                nextIntent = Intent(this, DialogActivity::class.java)
                nextIntent.putExtra("dialog_id", 0)
                startActivityForResult(nextIntent, 1)
                return
            }
            startDataMigration()
            return
        }

        // Only the error branches reach this point. Every success path returns earlier.
        nextIntent.putExtra("extra_error_code", errorCode)
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(nextIntent)
    }

    private fun enableView(view: View) {
        view.isEnabled = true
    }

    /**
     * Recomputed on every read through UserManager, where the string "user" is the USER_SERVICE
     * key. From API 23 on, this returns isSystemUser.
     */
    private val isPrimaryUser: Boolean
        get() {
            val userManager = getSystemService("user") as UserManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before API 23 the system user is the one with serial number 0
                val userHandle = Process.myUserHandle()
                return userManager.getSerialNumberForUser(userHandle) == 0L
            }
            return userManager.isSystemUser
        }

    private fun startDataMigration() {
        // Loaded before every launch of DataMigrationActivity, whether started directly or after
        // the usage notes dialog.
        DeviceStateChecker.Companion.loadDmwdInfo(this)
        val intent = Intent(this, DataMigrationActivity::class.java)
        startActivity(intent)
    }

    companion object

}
