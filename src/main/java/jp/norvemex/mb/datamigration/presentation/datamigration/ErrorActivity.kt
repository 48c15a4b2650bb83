/*
 * Shows a transfer error screen for an integer code taken from the launching intent, and decides
 * where the user goes next. onCreate and onNewIntent both read the code and pass it to
 * updateErrorUi. updateErrorUi maps the code to a TransferError, fills the title, message and
 * action texts, and shows each button only when the error provides text for it. The chosen error
 * is stored in a field that the back-press callback and openAppSettings read later. The primary
 * button reuses the back-press routing, and the secondary button may open the system app settings.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import jp.norvemex.mb.datamigration.presentation.TopActivity
import app.backup.request.ErrorMessages
import app.backup.request.TransferError
import jp.norvemex.mb.datamigration.R.id as ViewIds
import app.util.Logger.companion as Logger
class ErrorActivity : BaseActivity() {
    /**
     * Stays UNKNOWN_ERROR until updateErrorUi replaces it; updateErrorUi also falls back to it
     * when a code has no mapping.
     */
    private var error: TransferError = TransferError.UNKNOWN_ERROR


    /**
     * Enabled from creation, so it handles every back press. The route depends on the stored code:
     * 105 only finishes, some codes return RESULT_OK with the code to the caller, and the rest
     * bring TopActivity forward, with or without the finish action.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when (error.errorCode) {
                105 -> {
                    finish()
                }

                107 -> {
                    startTopActivityAndFinish()
                }

                101, 102, 103,
                -> startTopActivity()

                301, 302,
                -> startTopActivity()

                // These codes hand the code back to the caller through finishWithError instead of
                // navigating.
                303, 304,
                -> finishWithError(RESULT_OK, error.errorCode)

                401, 550,
                -> startTopActivity()

                601 -> finishWithError(RESULT_OK, error.errorCode)

                9901 -> startTopActivity()

                9905 -> finishWithError(RESULT_OK, error.errorCode)

                else -> startTopActivityAndFinish()
            }
        }
    }

    /**
     * Only codes 105 and 304 open the settings screen; for any other code the secondary button
     * does nothing.
     */
    private fun openAppSettings() {
        when (error.errorCode) {
            105,
            304,
            -> {
                // open this app's details screen in the system settings
                val intent =
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"));
                startActivity(intent)
            }

            else -> {}
        }
    }

    /**
     * Puts the code under the same extra name that this activity reads its own code from.
     */
    private fun finishWithError(resultCode: Int, errorCodeValue: Int) {
        val data = Intent().apply {
            putExtra("extra_error_code", errorCodeValue)
        }
        setResult(resultCode, data)
        finish()
    }

    private fun updateErrorUi(code: Int) {
        if (("sp" == "nfp").not()) {
            val toolBar = findViewById<View>(ViewIds.toolbar) as Toolbar
            setupToolbar(toolBar)
            findViewById<TextView>(ViewIds.headerText).visibility = View.INVISIBLE
            findViewById<TextView>(ViewIds.subHeaderText).visibility = View.INVISIBLE
        }
        // Both buttons are hidden first, so that when onNewIntent reuses this screen for a code
        // without link or help text, buttons from the previous error don't stay visible.
        findViewById<Button>(ViewIds.primaryButton).visibility = View.GONE
        findViewById<Button>(ViewIds.secondaryButton).visibility = View.GONE


        error = ErrorMessages.toErrorCode(code) ?: TransferError.UNKNOWN_ERROR
        if ("sp" == "nfp") {
            setTitle(error.titleResId)
            setHeaderButtons("" to {}, "" to {})
            // 2131755231 marks a button that has no text
            if (error.linkResId == 2131755231) {
                setActionEnabled(primaryActionId(), false)
            }
            if (error.helpResId == 2131755231) {
                setActionEnabled(secondaryActionId(), false)
            }
        } else {
            findViewById<TextView>(ViewIds.titleText).setText(error.titleResId)
        }
        var actionResId = error.actionResId
        if ("sp" == "nfp") {
            when (code) {
                601 -> {
                    actionResId = 2131755470
                }
            }
        }
        findViewById<TextView>(ViewIds.messageText).setText(error.messageResId)
        findViewById<TextView>(ViewIds.actionText).setText(actionResId)
        if (error.linkResId != 2131755231) {
            if ("sp" == "nfp") {
                setActionItem(primaryActionId(), resources.getString(error.linkResId) to {
                    backPressCallback.handleOnBackPressed()
                })
            } else {
                findViewById<Button>(ViewIds.primaryButton).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.primaryButton).setText(error.linkResId)
                findViewById<Button>(ViewIds.primaryButton).setOnClickListener {
                    // Tapping the primary button follows the same route as the back key.
                    backPressCallback.handleOnBackPressed()
                }
            }
        }
        if (error.helpResId != 2131755231) {
            // A help resource that resolves to an empty string also leaves the secondary button
            // hidden.
            if (getString(error.helpResId).isNotEmpty()) {
                if ("sp" == "nfp") {
                    setActionItem(secondaryActionId(),
                        resources.getString(error.helpResId) to {
                            openAppSettings()
                        })
                } else {
                    findViewById<Button>(ViewIds.secondaryButton).visibility = View.VISIBLE
                    findViewById<Button>(ViewIds.secondaryButton).setText(error.helpResId)
                    findViewById<Button>(ViewIds.secondaryButton).setOnClickListener {
                        openAppSettings()
                    }
                }
            }
        }
    }


    /**
     * Brings [TopActivity] to the front, clearing the activities above it.
     */
    private fun startTopActivity() {
        val intent = Intent(this, TopActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Does not finish this activity itself; CLEAR_TOP removes it only if it sits above
        // TopActivity in the same task.
        startActivity(intent)
    }

    /**
     * Brings [TopActivity] to the front, clearing the activities above it,
     * with the finish action.
     */
    private fun startTopActivityAndFinish() {
        val intent = Intent(this, TopActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            action = "action_finish"
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(2131492895)

        // A missing extras bundle or missing key gives -1, which is passed on like any other code.
        val code = intent?.extras
            ?.takeIf { it.containsKey("extra_error_code") }
            ?.getInt("extra_error_code", -1) ?: -1
        updateErrorUi(code)

        // Registered after updateErrorUi, so error is already set before any back press reaches
        // the callback.
        onBackPressedDispatcher.addCallback(backPressCallback)
    }

    override fun onNewIntent(intent: Intent?) {
        Logger.logDebugWithTag(TAG) { "onNewIntent()" }
        super.onNewIntent(intent)
        // Reads the code from the newly delivered intent so that a reused instance shows the
        // latest error.
        val code = intent?.extras
            ?.takeIf { it.containsKey("extra_error_code") }
            ?.getInt("extra_error_code", -1) ?: -1
        updateErrorUi(code)
    }

    companion object {
        private val TAG: String = ErrorActivity::class.java.simpleName
    }
}
