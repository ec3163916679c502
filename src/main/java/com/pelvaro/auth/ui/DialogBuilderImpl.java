/*
 * Turns an array of GenericForms requirements into an Android AlertDialog and reports the user's
 * answers through a DialogCallback. createDialog resets the state left by the previous dialog,
 * builds a ScrollView around an inflated root layout, then walks each requirement, inflating one
 * template per control from the templateIds map and appending it with dividers. Each bound control
 * registers a getter in textGetters or multiGetters, and most are added to enabledViews. Buttons,
 * links, the editor Done action and cancel all end in submitResult, which disables those views and
 * then either cancels or gathers every getter's value into a CredentialMap. The instance can be
 * reused but holds one dialog's state at a time, so createDialog must run before any bind, add or
 * submit method.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCheckBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValue;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValueSelect;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsMultiComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsRadioButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import app.logging2.Logger2;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import viewsupport.LinkClickListener;

/**
 * Build an advanced dialog based on a number of {@link GenericFormsInput GenericFormsInput} objects deployed as controls in the dialog.
 *
 * The builder is broken into two main areas:
 * <ul>
 * <li>One concerned with binding GenericForms inputs to controls
 * <li>Another responsible for widget templating (i.e. inflating XML layouts supplied in the TemplateResourceID map given by an
 * application)</li>
 * </ul>
 *
 * Views within the DialogBuilderImpl are tagged and given ids so that they can be looked up in the dialog.
 */
public class DialogBuilderImpl implements DialogBuilder {

    /**
     * Instantiate a DialogBuilderImpl using the default template resource ids for GenericForms controls.
     *
     * @throws IllegalArgumentException
     */
    public DialogBuilderImpl(Context appctx) throws IllegalArgumentException {
        // Delegates with the full default map, which has an entry for every TemplateResourceID, so
        // the check in the two-argument constructor passes on this path.
        this(appctx, defaultTemplateIds());
    }

    /**
     * Fails fast when the supplied map lacks any TemplateResourceID key, so later templateIds.get
     * calls in inflateTemplate and bindComboBox do not get null for a constant. Extra keys are not
     * rejected.
     */
    public DialogBuilderImpl(Context appctx, Map<TemplateResourceID, Integer> resourceIds) throws IllegalArgumentException {
        context = appctx;
        for (TemplateResourceID resId : TemplateResourceID.values()) {
            if (!resourceIds.containsKey(resId)) {
                throw new IllegalArgumentException(
                    "DialogBuilderImpl could not find integer resource id for TemplateResourceID " + resId
                        .name());
            }
        }
        // The caller's map is stored as given, not copied, so later changes the caller makes to it
        // affect inflation.
        templateIds = resourceIds;

        // Devices at API level 19 or below take the legacy path: an unthemed AlertDialog.Builder,
        // a negative cancel button instead of the toolbar close control, positive buttons on the
        // dialog itself, and no card wrapper or window styling.
        int version = android.os.Build.VERSION.SDK_INT;
        legacyDialog = (version <= 19);
    }

    /**
     * Only called for non-legacy dialogs, after create(). It sets the window background to the
     * dialog colour and makes the window resize when the soft keyboard opens, so inputs near the
     * bottom stay visible.
     */
    private void configureWindow(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialogBackground);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Expects a Toolbar with id R.id.toolbar. Clicking the toolbar's first child submits the
     * cancel sentinel, which submitResult turns into callback.onCancel.
     */
    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.auth_toolbar_logo);
        // The first child by index is taken as the close control, so the child order in the
        // inflated layout decides which view gets the listener and the new id.
        View closeButton = toolbar.getChildAt(0);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submitResult("Unique_Cancel_Button_2945629057");
            }
        });

        // Replacing the id lets the close control be looked up as R.id.cancelButton.
        closeButton.setId(R.id.cancelButton);
        toolbar.setTitle(R.string.dialogTitle);
    }

    /**
     * Parses label text as HTML, so tags such as links become spans that the LinkClickListener set
     * in createLabelWithText can react to.
     */
    protected static Spanned toSpanned(String text) {
        return Html.fromHtml(text);
    }

    /**
     * Returns a new mutable set holding only value. A null value gives a set containing null,
     * which is what a combo box with no selection produces.
     */
    protected static Set<String> singletonSet(String value) {
        HashSet<String> ret = new HashSet<>();
        ret.add(value);
        return ret;
    }

    /**
     * Used only for non-legacy dialogs. It inflates the card scaffold, moves the given ScrollView
     * into the card's content area and sets up the toolbar. The returned outer ScrollView becomes
     * the dialog view. It uses activity, so createDialog must set that field first.
     */
    private View wrapInCardView(ScrollView childView) {
        ScrollView scrollView = (ScrollView)LayoutInflater.from(activity).inflate(R.layout.auth_dialog_scroll, null);
        CardView cardView = (CardView)scrollView.findViewById(R.id.cardView);
        LinearLayout linearLayout = (LinearLayout)cardView.findViewById(R.id.cardContent);

        // The cast works because setupScrollView gave the child FrameLayout.LayoutParams;
        // switching that to another params type would throw ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)childView.getLayoutParams();
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        childView.setLayoutParams(layoutParams);
        // The view is inserted at child index 2, so cardContent must already hold at least two
        // children in the layout; ViewGroup.addView throws for an index past the child count.
        linearLayout.addView(childView, 2);

        scrollView.requestLayout();
        setupToolbar(scrollView);

        return scrollView;
    }

    /**
     * Maps {@link TemplateResourceID TemplateResourceIDs} to the default layout resource ids.
     *
     */
    public static Map<TemplateResourceID, Integer> defaultTemplateIds() {
        // A TreeMap with enum keys keeps them in ordinal order. The list must name every
        // TemplateResourceID constant, or the one-argument constructor throws
        // IllegalArgumentException.
        Map<TemplateResourceID, Integer> defaultResourceIds = new TreeMap<>();
        defaultResourceIds.put(TemplateResourceID.RootLayout, R.layout.auth_root_layout);
        defaultResourceIds.put(TemplateResourceID.Button, R.layout.auth_button);
        defaultResourceIds.put(TemplateResourceID.LinkButton, R.layout.auth_link_button);
        defaultResourceIds.put(TemplateResourceID.TextCredential, R.layout.auth_text_credential);
        defaultResourceIds.put(TemplateResourceID.ComboBox, R.layout.auth_combo_box);
        defaultResourceIds.put(TemplateResourceID.MultiComboBox, R.layout.auth_multi_combo_box);
        defaultResourceIds.put(TemplateResourceID.RadioButton, R.layout.auth_radio_button);
        defaultResourceIds.put(TemplateResourceID.CheckBox, R.layout.auth_check_box);
        defaultResourceIds.put(TemplateResourceID.CheckBoxError, R.layout.auth_check_box_error);
        defaultResourceIds.put(TemplateResourceID.PlainInputLabel, R.layout.auth_plain_input_label);
        defaultResourceIds.put(TemplateResourceID.HeadingLabel, R.layout.auth_heading_label);
        defaultResourceIds.put(TemplateResourceID.TitleHeadingLabel, R.layout.auth_title_heading_label);
        defaultResourceIds.put(TemplateResourceID.NoDialogTitlePadding, R.layout.auth_no_dialog_title_padding);
        defaultResourceIds.put(TemplateResourceID.Heading2Label, R.layout.auth_heading2_label);
        defaultResourceIds.put(TemplateResourceID.ConfirmationLabel, R.layout.auth_confirmation_label);
        defaultResourceIds.put(TemplateResourceID.InformationLabel, R.layout.auth_information_label);
        defaultResourceIds.put(TemplateResourceID.WarningLabel, R.layout.auth_warning_label);
        defaultResourceIds.put(TemplateResourceID.ErrorLabel, R.layout.auth_error_label);
        defaultResourceIds.put(TemplateResourceID.ImageLabel, R.layout.auth_image_label);
        defaultResourceIds.put(TemplateResourceID.ComboBoxDropDown, R.layout.auth_combo_box_drop_down);
        defaultResourceIds.put(TemplateResourceID.RootLayoutDivider, R.layout.auth_root_layout_divider);
        defaultResourceIds.put(TemplateResourceID.ErrorInputLabel, R.layout.auth_error_input_label);
        return defaultResourceIds;
    }

    /**
     * Collect values from all controls to be sent back to the caller.
     *
     */
    protected CredentialMap collectValues() {
        // Text getters are read first, then multi getters, each under its credential id. A single
        // value becomes a one-element set. For example, a checked check box with id "remember"
        // contributes {"true"}.
        CredentialMap values = new CredentialMap();

        for (Map.Entry<String, ValueGetter> entry : textGetters.entrySet()) {
            values.setValues(entry.getKey(), singletonSet(entry.getValue().getValue()));
        }

        for (Map.Entry<String, MultiValueGetter> entry : multiGetters.entrySet()) {
            values.setValues(entry.getKey(), entry.getValue().getValue());
        }
        return values;
    }

    /**
     * Looks up the label that createDialog registered for this requirement's credential id through
     * labelsByHighlightField. Returns null when the requirement has no credential id or no label
     * is registered for it.
     */
    protected GenericFormsLabel findLabel(GenericFormsRequirement requirement) {
        if (DialogBuilderUtils.hasCredentialId(requirement)) {
            return labels.get(requirement.credential.id);
        }
        return null;
    }

    /**
     * True only when findLabel finds a label and DialogBuilderUtils classifies it as an error
     * label. bindTextInput uses this to choose between a fixed hint and the focus-driven hint
     * listener.
     */
    protected boolean isLabelError(GenericFormsRequirement requirement) {
        GenericFormsLabel label = findLabel(requirement);
        if (null != label) {
            return DialogBuilderUtils.isErrorLabel(label);
        }
        return false;
    }

    /**
     * Uses contentLayout's window token, so it needs activity and contentLayout from the current
     * createDialog. Control click listeners and editor actions call it so the keyboard closes when
     * the user leaves a text field.
     */
    protected void hideSoftKeyboard() {
        Log.d("AuthMan", "Hiding soft keyboard");
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
    }

    /**
     * Combines two sources of error: the requirement's own label, or a separate label registered
     * for its credential id. createCheckBox and createInputLabel use this to pick error templates.
     */
    protected boolean isRequirementInError(GenericFormsRequirement requirement) {
        return DialogBuilderUtils.isErrorLabel(requirement.label) || hasErrorLabel(requirement);
    }

    /**
     * Gives the same result as isLabelError, with the credential-id check done up front before the
     * lookup.
     */
    protected boolean hasErrorLabel(GenericFormsRequirement requirement) {
        if (!DialogBuilderUtils.hasCredentialId(requirement)) {
            return false;
        }
        GenericFormsLabel label = findLabel(requirement);
        if (null == label) {
            return false;
        }
        return DialogBuilderUtils.isErrorLabel(label);
    }

    /**
     * Opens href with whatever app handles ACTION_VIEW for that URI. Any exception, such as there
     * being no app for the URI, is logged and swallowed, so the dialog stays open.
     */
    protected void launchLink(String href) {
        Logger2.logFormattedInfo("launchLink called for '%s'", href);
        try {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse(href));
            activity.startActivity(launchIntent);
        } catch (Exception e) {
            Logger2.logFormattedInfo("Failed to start intent for OS URL handler for URL \"%s\". Exception: %s", href, e);
        }
    }

    /**
     * Call method to inflate a view using the {@link LayoutInflater LayoutInflater} using the {@link #templateIds templateIds} map.
     *
     */
    protected View inflateTemplate(TemplateResourceID resid) throws AuthManException {
        // Inflates with contentLayout as the parent for layout parameters but without attaching,
        // so the caller decides where the view goes; appendView or a container adds it later.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        int layoutInflaterId = templateIds.get(resid);
        View result = layoutInflater.inflate(layoutInflaterId, contentLayout, false);

        if (null == result) {
            throw new RuntimeException(
                "Could not layout for template " + resid.name() + " for resource: " + layoutInflaterId);
        }
        return result;
    }

    /**
     * Inflates a whole radio template only to take out its prototype RadioButton. Removing the
     * button from its RadioGroup detaches it, so bindRadioGroup can add it to another group
     * without the already-has-a-parent exception that addView throws.
     */
    protected RadioButton inflateRadioButton(TemplateResourceID resid) throws AuthManException {
        View mainView = inflateTemplate(resid);
        RadioGroup mainViewAsRadioGroup = DialogBuilderUtils.findRadioGroup(mainView);
        RadioButton prototypeRadioButton = DialogBuilderUtils.findRadioButton(mainViewAsRadioGroup);
        mainViewAsRadioGroup.removeView(prototypeRadioButton);
        return prototypeRadioButton;
    }

    /**
     * Must run before any control is appended, because every other template is inflated against
     * the view this returns and then added to it.
     */
    protected View inflateRootLayout() throws AuthManException {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        int layoutInflaterId = templateIds.get(TemplateResourceID.RootLayout);
        // The root layout is inflated with no parent because setupScrollView adds it to the
        // ScrollView afterwards. It is given R.id.rootLayout so the DialogPositive branch can find
        // it again.
        View view = layoutInflater.inflate(layoutInflaterId, null);
        if (null == view) {
            throw new RuntimeException(
                "Could not layout for template " + TemplateResourceID.RootLayout.name() +
                " for resource: " + layoutInflaterId);
        }
        view.setId(R.id.rootLayout);
        return view;
    }

    /**
     * Helper method to configure sending the result back to the caller, and to disable all controls.
     *
     */
    protected void submitResult(String requirementId) {
        // Disabling comes first so a second tap on any registered control cannot start another
        // callback.
        disableInputs();
        // The sentinel is compared case-insensitively, and it is the only id that leads to
        // onCancel; any other id goes to onSuccess.
        if ("Unique_Cancel_Button_2945629057".equalsIgnoreCase(requirementId)) {
            callback.onCancel();
        } else {
            // Example: pressing a button with credential id "login" after typing "bob" into a
            // field with id "user" gives user mapped to {"bob"} and login mapped to login, plus
            // every other bound control's value.
            CredentialMap values = collectValues();

            // the requirementId is also sent back as a value of its own
            values.setValue(requirementId, requirementId);
            callback.onSuccess(values);
        }
    }

    // clears the state left over from a previously built dialog
    protected void reset() {
        // The old contentLayout is detached from the old scrollView so it can be dropped. labels
        // and requirements are not cleared here because createDialog reassigns them.
        if (null != contentLayout) {
            if (null != scrollView) {
                scrollView.removeView(contentLayout);
            }
        }
        // Clearing these stops the getters and views of an earlier dialog from appearing in the
        // next result or being caught by the next disable pass.
        textGetters.clear();
        multiGetters.clear();
        enabledViews.clear();

        contentLayout = null;
        scrollView = null;
    }

    /**
     * Registers the spinner for disabling, fills it with the display strings, preselects the entry
     * whose value equals initialValue, and registers a getter that maps the selected position back
     * to the matching value.
     */
    protected void bindComboBox(String id, final GenericFormsDisplayValue[] values, String initialValue, final Spinner spinner) {
        enabledViews.add(spinner);

        ArrayList<String> inflatedValues = new ArrayList<>();
        int initialIndex = -1;
        int index = 0;
        // When several entries share initialValue, the last one wins. Example: values a, b, b with
        // initialValue "b" leave initialIndex at 2.
        for (GenericFormsDisplayValue displayValue : values) {
            inflatedValues.add(displayValue.display);
            if (null != initialValue && initialValue.equals(displayValue.value)) {
                initialIndex = index;
            }
            ++index;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, templateIds.get(TemplateResourceID.ComboBoxDropDown),
            inflatedValues);
        spinner.setAdapter(adapter);

        // With no match, or a null initialValue, no selection is set and the Spinner keeps its
        // default position.
        if (initialIndex >= 0) {
            spinner.setSelection(initialIndex);
        }
        ValueGetter getter = new ValueGetter() {
            @Override
            public String getValue() {
                // The adapter lists entries in array order, so the position indexes values
                // directly. INVALID_POSITION gives null, which collectValues wraps as a set
                // holding null.
                int selectedPosition = spinner.getSelectedItemPosition();
                if (AdapterView.INVALID_POSITION == selectedPosition) {
                    return null;
                } else {
                    return values[selectedPosition].value;
                }
            }
        };

        textGetters.put(id, getter);

        // Only a ClickNotifyingSpinner can report taps, so a plain Spinner gets no keyboard-hiding
        // listener.
        if (spinner instanceof ClickNotifyingSpinner) {
            ((ClickNotifyingSpinner)spinner).setSpinnerClickListener(new ClickNotifyingSpinner.SpinnerClickListener() {

                @Override
                public void onSpinnerClick() {
                    hideSoftKeyboard();
                }
            });
        }
    }

    /**
     * Configures the EditText in place: initial text, automation tag and id, input type, hint
     * behaviour, read-only and password handling, the editor action that may submit, and a getter
     * keyed by credential id. It reads this.requirements for position checks, so createDialog must
     * have set that field first.
     */
    protected void bindTextInput(
        final GenericFormsRequirement requirement,
        final EditText editText,
        String initialValue, String assistive,
        boolean readOnly, Boolean isSecret, String maskingString) {
        editText.setText(initialValue);
        editText.setTag(AutomationCredentialTypeId.fromRequirement(requirement));
        editText.setId(AutomationCredentialTypeId.fromRequirement(requirement).Id);
        // Later steps OR extra flags into this value, so it is the base input type every field
        // starts from.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // For Material fields with no error label, FocusHintListener handles the hint as focus
        // changes. With an error label, or on a plain EditText, the assistive text is set as a
        // fixed hint.
        if (editText instanceof TextInputEditText) {
            TextInputEditText textInputEditText = (TextInputEditText)editText;
            if (isLabelError(requirement)) {
                editText.setHint(assistive);
            } else {
                textInputEditText.setOnFocusChangeListener(new FocusHintListener(this, editText, assistive));
            }
        } else {
            editText.setHint(assistive);
        }

        editText.setEnabled(!readOnly);

        // A null isSecret counts as false. The cast expects the EditText's grandparent to be a
        // TextInputLayout, as in the TextCredential template, and throws ClassCastException
        // otherwise.
        if (null != isSecret && isSecret) {
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            // Resetting the typeface keeps the field in the default font after the password
            // variation is applied.
            editText.setTypeface(Typeface.DEFAULT);
            editText.setTransformationMethod(new PasswordTransformationMethod());
            ViewGroup parent = (ViewGroup)editText.getParent().getParent();
            TextInputLayout textInputLayout = (TextInputLayout)parent;
            textInputLayout.setPasswordVisibilityToggleEnabled(true);
        }

        // These three flags are computed once, at bind time, from this.requirements and captured
        // by the listener below.
        final boolean isTrailingInputBeforeButtons = DialogBuilderUtils.isLastNonButtonInput(requirements, requirement);

        final boolean isDialog = DialogBuilderUtils.countDialogButtons(requirements) == 1;

        final boolean isAlone = DialogBuilderUtils.isFollowedByTextInput(requirements, requirement);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done or action 0 hides the keyboard. It submits, with the id
                // getSubmitCredentialId returns, only from the last non-button input in a form
                // with exactly one dialog button. Example: username, password and one OK button;
                // Done in the password field submits, while Done in username only hides the
                // keyboard.
                if (actionId == 0 || // action = from input device
                    actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    if (isTrailingInputBeforeButtons && isDialog) {
                        String requirementId = DialogBuilderUtils.getSubmitCredentialId(requirements);
                        submitResult(requirementId);
                    }
                    return true;
                } else if (!isAlone && actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboard();
                    return true;
                } else {
                    return false;
                }
            }
        });

        ValueGetter getter = new ValueGetter() {
            @Override
            public String getValue() {
                // The text is read at submit time, so the getter returns the text as edited, not
                // initialValue.
                return editText.getText().toString();
            }
        };
        // Keys are case-insensitive, so two requirements whose ids differ only by case share one
        // entry and the later bind wins.
        textGetters.put(requirement.credential.id, getter);
        enabledViews.add(editText);
    }

    /**
     * Fills a MultiSelectSpinner from the entries and preselects those flagged select. It keeps
     * the chosen indices in a list that the spinner's listener updates, and registers a set-valued
     * getter under id.
     */
    protected void bindMultiComboBox(
        final MultiSelectSpinner spinner,
        String id,
        String assistiveText,
        final GenericFormsDisplayValueSelect values[]) {
        spinner.setActivity(activity);
        spinner.setDialogTitle(assistiveText);

        ArrayList<String> inflatedValues = new ArrayList<>();
        int numSelected = 0;
        // The first pass only counts the selected entries, so the int array for setSelection can
        // be sized exactly.
        for (GenericFormsDisplayValueSelect displayValue : values) {
            inflatedValues.add(displayValue.display);
            if (displayValue.select) {
                ++numSelected;
            }
        }

        final ArrayList<Integer> selectedIndices = new ArrayList<>();

        int[] selected = new int[numSelected];
        int index = 0;
        numSelected = 0;
        // The second pass fills both the array and selectedIndices. Example: select flags false,
        // true, true give numSelected 2, selected {1, 2} and selectedIndices [1, 2].
        for (GenericFormsDisplayValueSelect displayValue : values) {
            if (displayValue.select) {
                selected[numSelected++] = index;
                selectedIndices.add(index);
            }
            ++index;
        }

        spinner.setItems(inflatedValues);
        spinner.setSelection(selected);

        // onIndicesSelected replaces the whole index list, so the getter reflects only the latest
        // selection. The string callback does nothing because values are looked up by index.
        spinner.setListener(new MultiSelectSpinner.SelectionListener() {
            @Override
            public void onStringsSelected(List<String> strings) {
            }

            @Override
            public void onIndicesSelected(List<Integer> indices) {
                selectedIndices.clear();
                selectedIndices.addAll(indices);
            }
        });

        spinner.setSpinnerClickListener(new ClickNotifyingSpinner.SpinnerClickListener() {

            @Override
            public void onSpinnerClick() {
                hideSoftKeyboard();
            }
        });
        // The same HashSet instance is cleared and refilled on each call, so a set returned
        // earlier changes when getValue runs again. Entries that share a value collapse into one
        // element.
        MultiValueGetter getter = new MultiValueGetter() {
            HashSet<String> ret = new HashSet<>();

            @Override
            public Set<String> getValue() {
                ret.clear();
                for (int index : selectedIndices) {
                    ret.add(values[index].value);
                }
                return ret;
            }
        };
        multiGetters.put(id, getter);
    }

    /**
     * Uses the RadioGroup inside layout and removes its prototype button. It then inflates a fresh
     * button from resid for each display value, tags it with the value and gives it its list index
     * as view id. The getter returns the tag of the checked button.
     */
    protected void bindRadioGroup(
        final GenericFormsRequirement requirement,
        final TemplateResourceID resid,
        GenericFormsDisplayValue[] values, String initialSelection,
        View layout) throws AuthManException {
        final RadioGroup radioGroup = DialogBuilderUtils.findRadioGroup(layout);
        radioGroup.setTag(AutomationCredentialTypeId.fromRequirement(requirement));
        radioGroup.setId(AutomationCredentialTypeId.fromRequirement(requirement).Id);
        final RadioButton radioExample = DialogBuilderUtils.findRadioButton(radioGroup);
        radioGroup.removeView(radioExample);

        final ArrayList<RadioButton> buttons = new ArrayList<>();

        int initialChecked = -1;
        int index = 0;
        for (GenericFormsDisplayValue value : values) {
            RadioButton radioButton = inflateRadioButton(resid);
            enabledViews.add(radioButton);
            buttons.add(radioButton);

            radioButton.setText(value.display);
            radioButton.setTag(value.value);
            // Ids 0 to n-1 let radioGroup.check(initialChecked) below select by list index,
            // because RadioGroup.check takes a view id.
            radioButton.setId(index);

            radioGroup.addView(radioButton);
            // As with combo boxes, the last value equal to initialSelection wins; with no match,
            // nothing is checked.
            if (initialSelection != null && initialSelection.equals(value.value)) {
                initialChecked = index;
            }

            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                }
            });
            ++index;
        }
        if (initialChecked >= 0) {
            radioGroup.check(initialChecked);
        }

        ValueGetter getter = new ValueGetter() {
            @Override
            public String getValue() {
                // Returns an empty string rather than null when no button is checked, unlike the
                // combo box getter.
                for (RadioButton button : buttons) {
                    if (button.isChecked()) {
                        return (String)button.getTag();
                    }
                }
                return "";
            }
        };
        textGetters.put(requirement.credential.id, getter);
    }

    /**
     * Builds the scroll container and the root content view for the current dialog. The
     * FrameLayout params set here are the ones wrapInCardView later casts and changes.
     */
    protected void setupScrollView() throws Exception {
        scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        contentLayout = (ViewGroup)inflateRootLayout();
        scrollView.addView(contentLayout);
    }

    // Turns the whole text into a link that submits the given requirement id.
    protected void setClickableLink(TextView textView, String text, final String requirementId) {
        // The span covers every character from 0 to the text's length, and
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end outside it.
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    // Exceptions from submitResult, including those thrown by the callback, are
                    // swallowed here, so they do not propagate out of the click handler.
                    submitResult(requirementId);
                } catch (Exception e) {
                    // ignored
                }
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // Draws the text in the paint's link colour, without the underline a ClickableSpan
                // normally gets.
                paint.setColor(paint.linkColor);
                paint.setUnderlineText(false);
            }
        }, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        textView.setClickable(true);
        // A highlight colour of 0 is fully transparent, so a tap shows no selection block.
        // LinkMovementMethod is what routes touches to the ClickableSpan.
        textView.setHighlightColor(0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds a dialog for one set of requirements, first resetting the state from the previous
     * dialog. Any exception is reported to callback.onError and then rethrown, so both the
     * callback and the caller see it.
     */
    @Override
    public Dialog createDialog(
        Activity activity,
        GenericFormsRequirement[] requirements,
        String cancelText, final DialogBuilder.DialogCallback callback) throws Exception {
        try {
            reset();
            this.activity = activity;
            this.callback = callback;
            if (!legacyDialog) {
                dialogBuilder = new AlertDialog.Builder(this.activity, R.style.dialogTheme);
            } else {
                dialogBuilder = new AlertDialog.Builder(this.activity);
            }
            // The scroll view and content layout are created before the requirements are walked,
            // because every add method appends to contentLayout.
            setupScrollView();
            DialogBuilderUtils.validateRequirements(requirements);

            // labels is built from the array as passed in, before withoutRedundantErrors filters
            // it, so lookups also cover requirements the filtered list may leave out.
            labels = DialogBuilderUtils.labelsByHighlightField(requirements); // make labels available for elsewhere
            this.requirements = DialogBuilderUtils.withoutRedundantErrors(requirements);
            // A leading heading-only requirement is moved out of the body into the custom title,
            // so the loop does not add it again. Otherwise, padding is inserted where the title
            // would be.
            GenericFormsRequirement first = this.requirements[0];
            if (DialogBuilderUtils.isHeadingOnly(first)) {
                this.requirements = Arrays.copyOfRange(this.requirements, 1, this.requirements.length);
                View titleView = createLabelWithText(TemplateResourceID.TitleHeadingLabel, first);
                dialogBuilder.setCustomTitle(titleView);
            } else {
                View view = inflateTemplate(TemplateResourceID.NoDialogTitlePadding);
                contentLayout.addView(view);
            }
            for (GenericFormsRequirement r : this.requirements) {
                addRequirement(r);
            }

            // Legacy dialogs have no toolbar close control, so cancel is offered as a negative
            // dialog button instead.
            if (legacyDialog) {
                addCancelButton(cancelText);
            }
            contentLayout.requestLayout();
            // Non-legacy dialogs get the card and toolbar wrapper; legacy dialogs use the bare
            // ScrollView.
            View view = (!legacyDialog) ? wrapInCardView(scrollView) : scrollView;

            dialogBuilder.setView(view);
            AlertDialog alertDialog = dialogBuilder.create();

            if (!legacyDialog) {
                configureWindow(alertDialog);
            }

            return alertDialog;
        } catch (Exception e) {
            callback.onError(e);
            throw e;
        }
    }

    /**
     * Chooses how to show a button from its position among all requirements, as buttonPlacement
     * computes it. Every branch wires a click that submits the button's credential id.
     */
    protected void addButton(final GenericFormsRequirement requirement) throws AuthManException {
        GenericFormsButtonInput buttonInput = (GenericFormsButtonInput)requirement.input;
        DialogBuilderUtils.ButtonPlacement buttonPlacement = DialogBuilderUtils.buttonPlacement(requirements, requirement);
        switch (buttonPlacement) {
        case EndContentButton:
        case MidContentButton: {
            // Content buttons are inline rows in the form. They are registered for disabling and
            // followed by a divider unless this is the last content requirement.
            View layout = inflateTemplate(TemplateResourceID.Button);
            Button button = DialogBuilderUtils.findButton(layout);
            button.setTag(AutomationCredentialTypeId.fromRequirement(requirement));
            button.setId(AutomationCredentialTypeId.fromRequirement(requirement).Id);
            button.setText(buttonInput.buton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitResult(requirement.credential.id);
                }
            });
            enabledViews.add(button);
            appendView(requirement, true, layout);
        } break;
        case LinkButton: {
            addLinkButton(requirement);
        } break;
        case DialogPositive: {
            // AlertDialog buttons dismiss the dialog on click by default, so this one is not added
            // to enabledViews.
            if (legacyDialog) {
                dialogBuilder.setPositiveButton(buttonInput.buton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        submitResult(requirement.credential.id);
                    }
                });
            } else {
                // The non-legacy positive button is added to enabledViews, so disableInputs
                // disables it after a submit.
                LinearLayout linearLayout = (LinearLayout)contentLayout.findViewById(R.id.rootLayout);
                Button button = new Button(activity);
                enabledViews.add(button);
                button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity, R.color.buttonBackground));
                button.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialogBackground));

                // The width comes from the buttonWidth dimension, in pixels. The top and bottom
                // margins both use buttonMargin, and the button is centred.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int)(activity.getResources().getDimension(R.dimen.buttonWidth)),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        submitResult(requirement.credential.id);
                    }
                });
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMargins(0,
                    (int)activity.getResources().getDimension(R.dimen.buttonMargin),
                    0,
                    (int)activity.getResources().getDimension(R.dimen.buttonMargin)
                );

                button.setLayoutParams(layoutParams);
                button.setText(buttonInput.buton);
                // Appended at the current end of the content, so it sits in requirement order
                // among the other rows.
                linearLayout.addView(button);
                linearLayout.requestLayout();
            }
        } break;
        // Negative and neutral placements use AlertDialog buttons in both legacy and non-legacy
        // mode.
        case DialogNegative: {
            dialogBuilder.setNegativeButton(buttonInput.buton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    submitResult(requirement.credential.id);
                }
            });
        } break;
        case DialogNeutral: {
            dialogBuilder.setNeutralButton(buttonInput.buton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    submitResult(requirement.credential.id);
                }
            });
        } break;
        default:
            break;
        }
    }

    /**
     * Builds the label and the control separately. A combo box is stacked with its label in one
     * vertical container that gets no divider. Other types become two rows, label then control,
     * each followed by a divider unless this is the last content requirement.
     */
    protected void addLabelAndInput(GenericFormsRequirement requirement)
        throws AuthManException {
        View labelView = createInputLabel(requirement);
        View inputView = createInputControl(requirement);

        boolean stackControlBelowLabel =
            (DialogBuilderUtils.inputType(requirement) == DialogBuilderUtils.InputType.ComboBox);
        if (stackControlBelowLabel) {
            LinearLayout container = new LinearLayout(activity);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            container.setOrientation(LinearLayout.VERTICAL);

            container.addView(labelView);
            container.addView(inputView);
            appendView(requirement, false, container);
        } else {
            addRequirementView(requirement, labelView);
            addRequirementView(requirement, inputView);
        }
    }

    /**
     * The credential id, held in href, is passed to setClickableLink as the requirement id, so
     * tapping the text submits the dialog with that id rather than opening a URL.
     */
    protected void addLinkButton(GenericFormsRequirement requirement) throws AuthManException {
        GenericFormsButtonInput buttonInput = (GenericFormsButtonInput)requirement.input;
        String linkText = buttonInput.buton;
        String href = requirement.credential.id;
        View layout = inflateTemplate(TemplateResourceID.LinkButton);
        TextView linkButton = (TextView)layout.findViewById(R.id.linkButtonText);
        linkButton.setTag(AutomationCredentialTypeId.fromRequirement(requirement));
        linkButton.setId(AutomationCredentialTypeId.fromRequirement(requirement).Id);
        setClickableLink(linkButton, linkText, href);

        enabledViews.add(linkButton);
        addRequirementView(requirement, layout);
    }

    protected void addLabel(GenericFormsRequirement requirement) throws AuthManException {
        View labelView = createLabelView(requirement);
        addRequirementView(requirement, labelView);
    }

    /**
     * Routes by kind: buttons first, then inputs, then pure labels. A requirement with none of
     * these adds nothing.
     */
    protected void addRequirement(GenericFormsRequirement requirement) throws AuthManException {
        if (DialogBuilderUtils.isButton(requirement)) {
            addButton(requirement);
        } else if (DialogBuilderUtils.hasInput(requirement)) {
            DialogBuilderUtils.InputType inputType = DialogBuilderUtils.inputType(requirement);
            boolean isImage = DialogBuilderUtils.hasBinaryMedia(requirement);
            boolean isRadio = DialogBuilderUtils.isLongTextResponse(requirement);

            // A plain text input becomes one floating-hint field. A text input that carries binary
            // media or is a long text response falls through to label plus control, so its image
            // or label text gets its own row above the field.
            if ((inputType == DialogBuilderUtils.InputType.TextInput) && (!isImage) && (!isRadio)) {
                addTextInput(requirement);
            } else if (inputType == DialogBuilderUtils.InputType.CheckBox) {
                // A check box shows its label text itself, so no separate label row is created.
                addRequirementView(requirement, createCheckBox(requirement));
            } else {
                addLabelAndInput(requirement);
            }
        } else if (DialogBuilderUtils.hasLabel(requirement)) {
            addLabel(requirement);
        }
    }

    protected void addTextInput(GenericFormsRequirement requirement) throws AuthManException {
        addRequirementView(requirement, createTextInput(requirement));
    }

    protected void addRequirementView(GenericFormsRequirement requirement, View requirementView)
        throws AuthManException {
        appendView(requirement, true, requirementView);
    }

    /**
     * Adds view as a row of contentLayout. A divider follows when needsDivider is true and
     * isLastContentRequirement reports that this is not the last content requirement.
     */
    protected void appendView(GenericFormsRequirement requirement, boolean needsDivider, View view)
        throws AuthManException {
        contentLayout.addView(view);
        if (needsDivider && !DialogBuilderUtils.isLastContentRequirement(requirements, requirement)) {
            contentLayout.addView(inflateTemplate(TemplateResourceID.RootLayoutDivider));
        }
    }

    /**
     * The listener submits the cancel sentinel, the same path the toolbar close control takes.
     */
    protected void addCancelButton(String cancelText) throws AuthManException {
        dialogBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitResult("Unique_Cancel_Button_2945629057");
            }
        });
    }

    protected View createCheckBox(GenericFormsRequirement requirement)
        throws AuthManException {
        // The error template is picked when either the requirement's own label or the label
        // registered for its credential id is an error label.
        TemplateResourceID id = isRequirementInError(requirement) ?
                                TemplateResourceID.CheckBoxError : TemplateResourceID.CheckBox;
        View layout = inflateTemplate(id);
        GenericFormsCheckBoxInput checkBoxInput = (GenericFormsCheckBoxInput)requirement.input;
        final CheckBox checkBox = DialogBuilderUtils.findCheckBox(layout);

        checkBox.setTag(AutomationCredentialTypeId.fromRequirement(requirement));
        checkBox.setId(AutomationCredentialTypeId.fromRequirement(requirement).Id);

        checkBox.setChecked(checkBoxInput.initialValue);
        checkBox.setText(requirement.label.text);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
            }
        });

        ValueGetter getter = new ValueGetter() {
            @Override
            public String getValue() {
                // The values are the strings "true" and "false", not booleans.
                return checkBox.isChecked() ? "true" : "false";
            }
        };
        textGetters.put(requirement.credential.id, getter);

        enabledViews.add(checkBox);
        return layout;
    }

    protected View createComboBox(GenericFormsRequirement requirement) throws AuthManException {
        GenericFormsComboBoxInput comboBoxInput = (GenericFormsComboBoxInput)requirement.input;
        View layout = inflateTemplate(TemplateResourceID.ComboBox);
        Spinner spinner = DialogBuilderUtils.findSpinner(layout);
        bindComboBox(requirement.credential.id,
            comboBoxInput.displayValues,
            comboBoxInput.initialSelection,
            spinner);
        spinner.setTag(AutomationCredentialTypeId.fromRequirement(requirement));
        spinner.setId(AutomationCredentialTypeId.fromRequirement(requirement).Id);
        return layout;
    }

    /**
     * Requires label.binaryMedia to decode as an image; BitmapFactory returns null otherwise, and
     * the getWidth call below would then throw NullPointerException.
     */
    protected View createImageView(GenericFormsRequirement requirement) throws AuthManException {
        View layout = inflateTemplate(TemplateResourceID.ImageLabel);

        byte[] imageData = requirement.label.binaryMedia;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        ImageView imageView = (ImageView)DialogBuilderUtils.findViewOfClass(layout, ImageView.class);
        imageView.setImageBitmap(bitmap);

        /*
         * The image is sized by scaling its pixel dimensions by the display density.
         */

        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        // Example: a 100 by 50 pixel image at density 2.0 gets 200 by 100. Setting min and max to
        // the same values fixes the ImageView at that size, and the int casts drop any fraction.
        float densityFactor = context.getResources().getDisplayMetrics().density;
        int setleWidth = (int)(imgWidth * densityFactor);
        int setleHeight = (int)(imgHeight * densityFactor);

        imageView.setMinimumWidth(setleWidth);
        imageView.setMinimumHeight(setleHeight);

        imageView.setMaxWidth(setleWidth);
        imageView.setMaxHeight(setleHeight);

        return layout;
    }

    protected View createInputControl(GenericFormsRequirement requirement)
        throws AuthManException {
        View result;
        // Button inputs should be handled by addButton, so that case logs and throws. Unhandled
        // types are logged and shown as a text field.
        DialogBuilderUtils.InputType inputType = DialogBuilderUtils.inputType(requirement);
        switch (inputType) {
        case TextInput:
            result = createTextInput(requirement);
            break;
        case CheckBox:
            result = createCheckBox(requirement);
            break;
        case ComboBox:
            result = createComboBox(requirement);
            break;
        case MultiComboBox:
            result = createMultiComboBox(requirement);
            break;
        case RadioButton:
            result = createRadioGroup(requirement);
            break;
        case Button: {
            String message =
                "createInputControlLayoutForRequirement was given a button but it should never "
                    + "manage buttons!? " + requirement;
            Logger2.logError(message);
            throw new RuntimeException("Button requirement wrongly passed to createInputForRequirement");
        }
        default:
            Logger2.logError("Could not create the input control layout because the input type was"
                + " not handled! "
                + requirement);
            result = createFallbackInput(requirement);
            break;
        }
        return result;
    }

    protected View createInputLabel(GenericFormsRequirement requirement)
        throws AuthManException {
        // Image labels take precedence over error state; otherwise the error or plain input-label
        // template shows the label text.
        if (DialogBuilderUtils.hasBinaryMedia(requirement)) {
            return createImageView(requirement);
        } else if (isRequirementInError(requirement)) { // a requirement with an error label
            return createLabelWithText(TemplateResourceID.ErrorInputLabel, requirement);
        } else {
            return createLabelWithText(TemplateResourceID.PlainInputLabel, requirement);
        }
    }

    protected View createLabelView(GenericFormsRequirement requirement)
        throws AuthManException {
        GenericFormsLabel label = requirement.label;
        // this layout id is for a label without an image;
        // an image layout is a special case
        TemplateResourceID layoutId;

        // Image labels skip the text templates. Each other type maps to its template, and
        // unhandled types are logged and fall back to plain.
        DialogBuilderUtils.LabelType labelType = DialogBuilderUtils.labelType(requirement);
        switch (labelType) {
        case Image:
            return createImageView(requirement);
        case Heading:
            layoutId = TemplateResourceID.HeadingLabel;
            break;
        case Heading2:
            layoutId = TemplateResourceID.Heading2Label;
            break;
        case Confirmation:
            layoutId = TemplateResourceID.ConfirmationLabel;
            break;
        case Information:
            layoutId = TemplateResourceID.InformationLabel;
            break;
        case Warning:
            layoutId = TemplateResourceID.WarningLabel;
            break;
        case Error:
            layoutId = TemplateResourceID.ErrorLabel;
            break;
        case Plain:
            layoutId = TemplateResourceID.PlainInputLabel;
            break;
        default: {
            String message =
                "The label type '%s' is Unknown or not handled. Treating label with text "
                    + "as plain.";
            Logger2.logFormattedError(message, label.type);
            layoutId = TemplateResourceID.PlainInputLabel;
            break;
        }
        }
        return createLabelWithText(layoutId, requirement);
    }

    /**
     * Creates a label
     *
     * @param templateId
     *            the template to inflate for the label
     * @param requirement
     *            the requirement whose label text is displayed; an empty text is used when it has no label
     * @return the inflated label view
     */
    protected View createLabelWithText(TemplateResourceID templateId, GenericFormsRequirement requirement)
        throws AuthManException {
        GenericFormsLabel label = requirement.label;
        // A missing label, or a label with no text, gives an empty string rather than an error.
        String text = ((null != label) && (null != label.text)) ? label.text : "";
        View result = inflateTemplate(templateId);
        // Each label template must contain a TextView with id R.id.labelText; a template without
        // one fails here with RuntimeException.
        TextView labelTextView = DialogBuilderUtils.findTextView(result, R.id.labelText);
        if (null == labelTextView) {
            throw new RuntimeException(
                "Could not find a TextView to set the control text for TemplateResourceID: " +
                templateId);
        }

        labelTextView.setText(toSpanned(text));

        // Long text responses get a smaller label in the secondary colour. Their label appears as
        // its own row, while createTextInput disables the field's hint.
        if (DialogBuilderUtils.isLongTextResponse(requirement)) {
            labelTextView.setTextSize(12);
            labelTextView.setTextColor(androidx.core.content.ContextCompat.getColor(
                context, R.color.secondaryText
            ));
        }

        labelTextView.setHighlightColor(0);
        // LinkClickListener receives hrefs from HTML links in the label and opens them through
        // launchLink, whereas setClickableLink submits the dialog.
        labelTextView.setMovementMethod(new LinkClickListener() {
            @Override
            public void onLinkClick(String href) {
                launchLink(href);
            }
        });
        return result;
    }

    protected View createMultiComboBox(GenericFormsRequirement requirement)
        throws AuthManException {

        GenericFormsMultiComboBoxInput comboBoxInput = (GenericFormsMultiComboBoxInput)requirement.input;
        View layout = inflateTemplate(TemplateResourceID.MultiComboBox);
        MultiSelectSpinner spinner = DialogBuilderUtils.findMultiSelectSpinner(layout);
        spinner.setTag(AutomationCredentialTypeId.fromRequirement(requirement));
        spinner.setId(AutomationCredentialTypeId.fromRequirement(requirement).Id);
        String assistiveText = comboBoxInput.assistiveText;
        // The assistive text falls back to the label text, and null becomes an empty string.
        // Example: empty assistiveText with label "Pick roles" gives the spinner dialog the title
        // "Pick roles".
        if (TextUtils.isEmpty(assistiveText)) {
            GenericFormsLabel fallbackLabel = requirement.label;
            if (fallbackLabel != null && !TextUtils.isEmpty(fallbackLabel.text)) {
                assistiveText = requirement.label.text;
            }
        }
        if (TextUtils.isEmpty(assistiveText)) {
            assistiveText = "";
        }
        bindMultiComboBox(spinner, requirement.credential.id,
            assistiveText,
            comboBoxInput.displayValueSelects);
        return layout;
    }

    protected View createRadioGroup(GenericFormsRequirement requirement)
        throws AuthManException {
        // The same RadioButton template is inflated once here for the group and again for each
        // option inside bindRadioGroup.
        TemplateResourceID itemVariantResourceId = TemplateResourceID.RadioButton;
        View layout = inflateTemplate(itemVariantResourceId);
        GenericFormsRadioButtonInput radioButtonInput = (GenericFormsRadioButtonInput)requirement.input;
        bindRadioGroup(requirement,
            itemVariantResourceId,
            radioButtonInput.displayValues,
            radioButtonInput.initialSelection,
            layout);
        return layout;
    }

    protected View createTextInput(GenericFormsRequirement requirement)
        throws AuthManException {
        View view = inflateTemplate(TemplateResourceID.TextCredential);
        // When shown, the hint is the label text floating in the TextInputLayout. For long text
        // responses it is cleared and disabled, because the label appears as its own row.
        TextInputLayout inputLayout = (TextInputLayout)DialogBuilderUtils.findViewOfClass(view, TextInputLayout.class);
        if (null != inputLayout) {
            if (!DialogBuilderUtils.isLongTextResponse(requirement)) {
                inputLayout.setHint(requirement.label.text);
            } else {
                inputLayout.setHint("");
                inputLayout.setHintEnabled(false);
            }

            GenericFormsLabel label = findLabel(requirement);
            // The error text comes from the label registered for this credential id, not from the
            // requirement's own label.
            if (DialogBuilderUtils.isErrorLabel(label)) {
                inputLayout.setError(label.text);
                inputLayout.setErrorEnabled(true);
            }
        }
        EditText editText = DialogBuilderUtils.findEditText(view);

        GenericFormsInput textInput = requirement.input;
        // Inputs that are not GenericFormsTextInput, such as those reaching here through
        // createFallbackInput, get an empty, editable, non-secret field.
        if (textInput instanceof GenericFormsTextInput) {
            GenericFormsTextInput tci = (GenericFormsTextInput)textInput;
            bindTextInput(requirement, editText, tci.initialValue, tci.assistiveText,
                tci.bReadOnly, tci.bSecret, tci.constraint);
        } else {
            bindTextInput(requirement, editText, "", "", false, false, "");
        }
        return view;
    }

    protected View createFallbackInput(GenericFormsRequirement requirement)
        throws AuthManException {
        return createTextInput(requirement);
    }

    /**
     * Disable all input elements so that a result cannot be submitted twice.
     *
     */
    protected void disableInputs() {
        // Sets enabled to false on every view that the bind and add methods registered. Nothing in
        // this class enables them again.
        for (View view : enabledViews) {
            view.setEnabled(false);
        }
    }

    /**
     * Set once in the constructor from the SDK level and read throughout dialog building.
     */
    boolean legacyDialog;
    protected final Context context;
    /**
     * The filtered requirement list for the current dialog, without any leading heading used as
     * the title. The position helpers in DialogBuilderUtils read it.
     */
    protected GenericFormsRequirement[] requirements;
    /**
     * The root layout inside scrollView; every control row is appended here.
     */
    protected ViewGroup contentLayout;
    /**
     * Labels keyed by credential id, used to find error labels for inputs.
     */
    protected Map<String, GenericFormsLabel> labels;
    protected final Map<TemplateResourceID, Integer> templateIds;

    /**
     * Container for getters used to obtain value from input controls.
     *
     */
    protected Map<String, ValueGetter> textGetters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Uses the same case-insensitive keys as textGetters, for controls that return several values.
     */
    protected Map<String, MultiValueGetter> multiGetters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Views that disableInputs turns off after a submit.
     */
    protected ArrayList<View> enabledViews = new ArrayList<>();

    /**
     * Recreated in each createDialog call. Buttons and the custom title are set on it before
     * create().
     */
    protected AlertDialog.Builder dialogBuilder;
    protected Activity activity;
    protected DialogBuilder.DialogCallback callback;
    protected ScrollView scrollView;

    /**
     * Reads one control's current value at submit time. The result can be null for a combo box
     * with no selection.
     */
    protected interface ValueGetter {
        String getValue();
    }

    /**
     * Reads a multi-select control's current values at submit time.
     */
    protected interface MultiValueGetter {
        Set<String> getValue();
    }

    /**
     * Identifies the templates whose resource ids must be associated with each {@link TemplateResourceID TemplateResourceID}.
     *
     */
    public enum TemplateResourceID {
        /**
         * The constructor demands a resource id for every constant, so adding a constant also
         * needs an entry in defaultTemplateIds.
         */
        RootLayout,
        RootLayoutDivider,
        NoDialogTitlePadding,
        Button,
        LinkButton,
        TextCredential,
        ComboBox,
        ComboBoxDropDown,
        MultiComboBox,
        RadioButton,
        CheckBox,
        CheckBoxError,
        PlainInputLabel,
        ErrorInputLabel,
        ImageLabel,
        TitleHeadingLabel,
        HeadingLabel,
        Heading2Label,
        ConfirmationLabel,
        InformationLabel,
        WarningLabel,
        ErrorLabel
    }
}
