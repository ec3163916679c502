/*
 * Base text-input element: it wraps an EditText created by addEditTexts, supplies its hint, and
 * checks and reports its value. Subclasses change only the default hint and error resources and
 * override isValid. bindEditText must run before getValue, validate, showError or addWatcher,
 * since they all use the bound view. validateAll and collectValues work over a whole list: the
 * first marks every invalid field, the second copies values by id.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.List;
import java.util.Map;

public class EditTextElement extends IElement {
    private EditText editText;
    /**
     * When not empty, passed as the format argument of the error string.
     */
    private String errorArg;
    private String hint;
    private int defaultHintId;
    private int defaultErrorId;
    private String label;
    /**
     * A required field's value is trimmed before it is checked or collected.
     */
    private final boolean required;

    public EditTextElement(String id, boolean required, int defaultHintId, int defaultErrorId) {
        super(id);
        this.errorArg = "";
        this.defaultHintId = R.string.DefaultEditTextHint;
        this.defaultErrorId = R.string.DefaultEditTextError;
        this.required = required;
        this.defaultHintId = defaultHintId;
        this.defaultErrorId = defaultErrorId;
    }

    public EditTextElement(String id, boolean required, int defaultHintId, int defaultErrorId, String errorArg) {
        super(id);
        this.errorArg = "";
        this.defaultHintId = R.string.DefaultEditTextHint;
        this.defaultErrorId = R.string.DefaultEditTextError;
        this.required = required;
        this.defaultHintId = defaultHintId;
        this.defaultErrorId = defaultErrorId;
        this.errorArg = errorArg;
    }

    /**
     * Creates one EditText per element in list order and adds it to the layout. It uses black text
     * and the dialog's text size, and sets margins on the left, right and bottom but none on top.
     */
    public static void addEditTexts(ViewGroup layout, List<EditTextElement> editTextList) {
        if (editTextList.isEmpty()) {
            return;
        }

        for (EditTextElement editText : editTextList) {
            EditText et = new EditText(layout.getContext());
            editText.bindEditText(et);
            et.setTextColor(layout.getContext().getResources().getColor(android.R.color.black));
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getContext().getResources().getDimension(R.dimen.dialog_edittext_text_size));
            // The margin dimension is rounded to whole pixels, so a margin of 12.6 px becomes 13.
            int d = Math.round(layout.getContext().getResources().getDimension(R.dimen.dialog_edittext_margin));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(d, 0, d, d);
            et.setLayoutParams(layoutParams);
            layout.addView(et);
        }
    }

    /**
     * Maps each element's id to its current value. A repeated id keeps the value of the last
     * element.
     */
    public static void collectValues(List<EditTextElement> list, Map<String, String> outMap) {
        if (list.isEmpty()) {
            return;
        }

        for (EditTextElement txt : list) {
            outMap.put(txt.getId(), txt.getValue());
        }
    }

    /**
     * Returns 0 if every field is valid and -1 otherwise. The loop does not stop at the first
     * failure, so every invalid field shows its error at once.
     */
    public static int validateAll(List<EditTextElement> list) {
        int stat = 0;
        if (list.isEmpty()) {
            return stat;

        }
        for (EditTextElement txt : list) {
            if (!txt.validate()) {
                stat = -1;
                AppLog.info("UiEditText", "EditText Validated false:" + txt.toString());
            }
        }
        return stat;
    }

    public final int getDefaultErrorId() {
        return this.defaultErrorId;
    }

    public final int getDefaultHintId() {
        return this.defaultHintId;
    }

    protected EditText getEditText() {
        return this.editText;
    }

    public String getHint() {
        return this.hint;
    }

    public String getLabel() {
        return this.label;
    }

    public String getValue() {
        return (this.required ? this.editText.getText().toString().trim() : this.editText.getText().toString());
    }

    /**
     * The hint comes from the hint if set, otherwise from the label, and otherwise from the
     * default hint resource.
     */
    public void bindEditText(EditText editText) {
        this.editText = editText;
        if ((this.hint != null) && (!this.hint.isEmpty())) {
            this.editText.setHint(getHint());
        } else if ((this.label != null) && (!this.label.isEmpty())) {
            this.editText.setHint(getLabel());
        } else {
            this.editText.setHint(getDefaultHintId());
        }
        // An empty error marks a highlighted field as soon as it is bound.
        if (isHighlighted()) {
            this.editText.setError("");
        }
        this.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        this.editText.setMaxLines(1);
    }

    protected boolean isValid(String value) {
        return true;
    }

    /**
     * With an errorArg, the default error string is formatted with it. Otherwise the string is
     * used as it is.
     */
    protected void showError() {
        String errorMessage;
        if (TextUtils.isEmpty(this.errorArg)) {
            errorMessage = this.editText.getContext().getResources().getString(getDefaultErrorId());
        } else {
            errorMessage = this.editText.getContext().getResources().getString(getDefaultErrorId(), this.errorArg);
        }
        this.editText.setError(errorMessage);
    }

    /**
     * An empty label falls back to the id, and one trailing colon is removed, so "Domain:" becomes
     * "Domain".
     */
    public void setLabel(String label) {
        if ((label == null) || (label.isEmpty())) {
            label = getId();
        }
        if (label.endsWith(":")) {
            label = label.substring(0, label.length() - 1);
        }
        this.label = label;
    }

    public void addWatcher(TextWatcher watcher) {
        this.editText.addTextChangedListener(watcher);
    }

    public String describe(String prefix) {
        StringBuilder sb = new StringBuilder(prefix + "{UiEditText{");
        sb.append(super.toString());
        sb.append(", mLabel='").append(this.label).append('\'');
        sb.append(", mHint='").append(this.hint).append('\'');
        sb.append(", mDefaultHint='").append(this.defaultHintId).append('\'');
        sb.append(", mDefaultError='").append(this.defaultErrorId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * An empty value always fails, even for a field that is not required, and failure shows the
     * error on the field.
     */
    protected boolean validate() {
        String value = getValue();
        if ((!value.isEmpty()) && (isValid(value))) {
            return true;
        }
        showError();
        return false;
    }

    @Override
    public String toString() {
        return describe("UiEditText");
    }
}
