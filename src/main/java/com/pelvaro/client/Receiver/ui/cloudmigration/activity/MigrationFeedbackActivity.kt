/*
 * Collects migration feedback from a screen where the user picks a radio option or, through the
 * "others" option, types free text, and reports each part as an analytics event. onCreate inflates
 * the layout into rootView, sets the helper's checked state to true and then wires the listeners.
 * Radio changes, text edits and the "others" click switch the submit button between enabled and
 * disabled (with matching backgrounds) and show or hide the text field and its character counter.
 * Submitting tracks up to two events and finishes with MigrationConstants.requestCode, while the
 * close image finishes with RESULT_CANCELED.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import analytics.AnalyticsTracker
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.presenters.PresenterModules
import com.pelvaro.client.Receiver.ui.cloudmigration.MigrationConstants
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import com.google.android.material.checkbox.MaterialCheckBox
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class MigrationFeedbackActivity : AppCompatActivity(), KoinComponent {

    private var rootView: View? = null
    /**
     * Both dependencies are resolved lazily by Koin through their name qualifiers on first access,
     * not at construction.
     */
    private val cloudMigrationHelper: CloudMigrationHelper by inject(named("cloudMigrationHelper"))
    private val feedbackPresenter: AnalyticsTracker by inject(named(PresenterModules.defaultAnalyticsHelperName))

    /**
     * Kept as a field so that setUpListeners registers this one instance on the radio group.
     */
    private val checkedChangeListener =
        RadioGroup.OnCheckedChangeListener { radioGroup, selectedOptionId ->
            onRadioGroupChecked(radioGroup, selectedOptionId)
        }

    /**
     * Android calls onTextChanged before afterTextChanged, so each edit first enables submit and
     * then disables it again if the field ended up empty; the net state is enabled only while text
     * is present.
     */
    private val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = findViewById<EditText>(R.id.feedbackEditText).text
                if (text == null || text.isEmpty()) {
                    findViewById<Button>(R.id.submitButton).isEnabled = false
                    findViewById<Button>(R.id.submitButton)
                        .setBackgroundResource(R.drawable.migration_btn_bg_disabled)
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val editTextLength = s.length
                // For example, after typing "slow" the counter reads "4" followed by the constant
                // suffix.
                findViewById<TextView>(R.id.characterCountText).text = "$editTextLength${MigrationConstants.characterLimitSuffix}"
                findViewById<Button>(R.id.submitButton).isEnabled = true
                findViewById<Button>(R.id.submitButton)
                    .setBackgroundResource(R.drawable.switch_now_selector)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootView = layoutInflater.inflate(R.layout.activity_feedback_migration, null)
        setContentView(rootView)
        // The helper's checked state is reset to true on every creation; only a click on the check
        // box changes it afterwards.
        cloudMigrationHelper.setCheckedState(true)

        setUpListeners()
    }

    /**
     * The chosen option is recognised by comparing its displayed text with the "others" string
     * resource. Any other option enables submit, because the "others" case is handled by
     * onOtherOptionSelected. If the text field is visible and a different option is picked, the
     * field and counter are hidden, but the typed text is not cleared.
     */
    private fun onRadioGroupChecked(radioGroup: RadioGroup, selectedOptionId: Int) {
        val selectedOptionButton =
            rootView!!.findViewById<RadioButton>(
                radioGroup.checkedRadioButtonId)
        val selectedOptionText = selectedOptionButton.text
        if (selectedOptionText != getString(R.string.others)) {
            findViewById<Button>(R.id.submitButton).isEnabled = true
            findViewById<Button>(R.id.submitButton)
                .setBackgroundResource(R.drawable.switch_now_selector)

        }
        val isOtherOptionChecked = findViewById<EditText>(R.id.feedbackEditText).visibility == View.VISIBLE
        if (isOtherOptionChecked && selectedOptionText != getString(R.string.others)) {
                findViewById<EditText>(R.id.feedbackEditText).visibility = View.GONE
                findViewById<TextView>(R.id.characterCountText).visibility = View.GONE
        }
    }

    private fun onCheckBoxClicked(view: View) {
        val isChecked = (view as CheckBox).isChecked
        cloudMigrationHelper.setCheckedState(isChecked)
    }

    /**
     * Both events use the same event name. The first carries the checked option's text and is sent
     * only when a radio is checked. The second carries the typed text plus the current store URL
     * and is sent only when text is non-empty. Choosing "others" and typing "slow" therefore sends
     * both events.
     */
    private fun submitFeedback(checkedId: Int) {
        val selectedOptionText = getSelectedOptionText()
        val feedbackText: CharSequence
        feedbackText = if (findViewById<EditText>(R.id.feedbackEditText).text.isNotEmpty()) {
            findViewById<EditText>(R.id.feedbackEditText).text
        } else {
            ""
        }
        if (checkedId != -1 && !TextUtils.isEmpty(selectedOptionText)) {
            val user_Attribute = HashMap<String, String>()
            user_Attribute[MigrationConstants.feedbackOptionAction] =
                getSelectedOptionText().toString()

            feedbackPresenter.trackEvent(
                MigrationConstants.feedbackEventName,
                user_Attribute)
        }

        if (feedbackText.isNotEmpty()) {
            val user_Attribute = HashMap<String, String>()
            user_Attribute[MigrationConstants.feedbackReasonKey] = feedbackText.toString()
            // The !! assertion throws if the helper returns no store URL.
            user_Attribute[MigrationConstants.currentStoreCloudKey] = cloudMigrationHelper.currentStoreUrl()!!

            feedbackPresenter.trackEvent(
                MigrationConstants.feedbackEventName,
                user_Attribute)
        }
    }

    /**
     * The submit button, check box and "others" radio are looked up with ?., so a missing view is
     * skipped; the other three lookups assume their views exist.
     */
    private fun setUpListeners(){
        findViewById<Button>(R.id.submitButton)?.setOnClickListener { view -> onSubmitClicked(view) }
        findViewById<ImageView>(R.id.closeImage).setOnClickListener { view -> onCancelClicked(view) }
        findViewById<EditText>(R.id.feedbackEditText).addTextChangedListener(textWatcher)
        findViewById<MaterialCheckBox>(R.id.checkBox)?.setOnClickListener { view -> onCheckBoxClicked(view) }
        findViewById<AppCompatRadioButton>(R.id.otherOptionRadio)?.setOnClickListener { view -> onOtherOptionSelected(view) }
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener(checkedChangeListener)
    }

    /**
     * Feedback is sent before the check, and the activity stays open when neither an option is
     * checked nor text has been entered.
     */
    private fun onSubmitClicked(view: View) {
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        val checkedRadioButtonId = radioGroup.checkedRadioButtonId
        submitFeedback(checkedRadioButtonId)
        if (checkedRadioButtonId != -1 || findViewById<EditText>(R.id.feedbackEditText).text.isNotEmpty()) {
            val returnIntent = Intent()
            setResult(MigrationConstants.requestCode, returnIntent)
            finish()
        }

    }

    private fun onCancelClicked(view: View) {
        val returnIntent = Intent()
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }

    /**
     * Runs on a click of the "others" radio, alongside the group's change listener. It keeps
     * submit disabled until text is typed, then reveals the field and its counter.
     */
    private fun onOtherOptionSelected(view: View) {
        val editTextLength = findViewById<EditText>(R.id.feedbackEditText).text
        if (editTextLength == null || editTextLength.isEmpty()) {
            findViewById<Button>(R.id.submitButton)?.isEnabled = false
            findViewById<Button>(R.id.submitButton)
                ?.setBackgroundResource(R.drawable.migration_btn_bg_disabled)
        }

        findViewById<EditText>(R.id.feedbackEditText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.characterCountText)?.visibility = View.VISIBLE
    }

    /**
     * Looks the checked button up in rootView and returns its displayed text, or an empty sequence
     * when the group reports -1 because nothing is checked.
     */
    fun getSelectedOptionText(): CharSequence {
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        if (radioGroup.checkedRadioButtonId != -1) {
            val selectedOptionButton =
                rootView!!.findViewById<RadioButton>(
                    radioGroup.checkedRadioButtonId)
            return selectedOptionButton.text
        }
        return ""
    }
}
