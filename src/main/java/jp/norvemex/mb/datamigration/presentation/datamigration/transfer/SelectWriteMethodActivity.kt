/*
 * Lets the user choose whether restored contacts and calendar data overwrite or discard existing
 * entries, and returns the choice to the caller. onCreate reads a target bit mask and an initial
 * overwrite flag from the intent, hides the labels of untargeted types, preselects a radio button
 * and wires the save button. saveWriteMethod returns RESULT_OK with the chosen flag under
 * extra_overwrite.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import base.BaseActivity
import jp.norvemex.mb.datamigration.R.id as ViewIds
import app.util.Logger.companion as Logger
import jp.norvemex.mb.datamigration.R

class SelectWriteMethodActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_write_method)
        if("sp" != "nfp") {
            setupToolbar()
        }

        // Bit 1 marks contacts and bit 2 marks calendar; a missing extra counts as 0. Example: 3
        // keeps both labels, 2 hides the contacts label, and 4 has neither bit, so the activity
        // finishes.
        val hasTargetData = intent.hasExtra("target_data")
        val targetData = if(hasTargetData) {
            intent.getIntExtra("target_data", 0)
        } else { 0 }

        val hasOverwrite = intent.hasExtra("extra_overwrite")
        val isOverwrite = if(hasOverwrite) {
            intent.getBooleanExtra("extra_overwrite", false)
        } else { false }

        val isTargetContacts = (targetData.and(1) == 1)
        val isTargetCalendar = (targetData.and(2) == 2)

        if(isTargetContacts || isTargetCalendar) {
            if(!isTargetContacts) {
                findViewById<TextView>(ViewIds.text_target_contacts).visibility = View.GONE
            }
            if(!isTargetCalendar) {
                findViewById<TextView>(ViewIds.text_target_calendar).visibility = View.GONE
            }
        } else {
            Logger.logDebugWithTag(TAG) { "Contacts and calendar are not target." }
            // Finishing before any setResult call leaves the caller with the default canceled
            // result and no extra.
            finish()
            return
        }

        val radioGroup = findViewById<RadioGroup>(ViewIds.radio_group_write_method)
        // Overwrite is preselected only when extra_overwrite was true; a missing extra selects
        // discard.
        val checkedButton = if(isOverwrite) { R.id.rb_write_overwrite } else { R.id.rb_write_discard }
        radioGroup.check(checkedButton)

        // The literals differ, so the else branch always runs and the save button triggers
        // saveWriteMethod.
        if("sp" == "nfp") {
            setTitle(R.string.title_transfer_write_method)
            val menuItemGroup = Pair(
                    resources.getString(R.string.button_select_write_method),
                    { saveWriteMethod() }
            )
            setHeaderButtons(null, menuItemGroup)
        } else {
            findViewById<Button>(ViewIds.button_select).setOnClickListener(::onSaveButtonClick)
        }

    }

    private fun saveWriteMethod() {
        val radioGroup = findViewById<RadioGroup>(ViewIds.radio_group_write_method)
        // Any other checked id, including none checked, is sent as false.
        val isOverWrite = radioGroup.checkedRadioButtonId == R.id.rb_write_overwrite
        Logger.logDebugWithTag(TAG) { "Overwrite is $isOverWrite" }
        val data = Intent()
        data.putExtra("extra_overwrite", isOverWrite)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun onSaveButtonClick(v: View) {
        saveWriteMethod()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        val titleView = findViewById<TextView>(ViewIds.toolbar_title)
        titleView.setText(R.string.title_transfer_write_method)

        findViewById<TextView>(ViewIds.text_toolbar_left).visibility = View.INVISIBLE
        findViewById<TextView>(ViewIds.text_toolbar_right).visibility = View.INVISIBLE
    }

    companion object {
        private val TAG = SelectWriteMethodActivity::class.java.simpleName
    }
}
