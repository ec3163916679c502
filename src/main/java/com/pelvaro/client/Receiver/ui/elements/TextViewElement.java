/*
 * Holds message text with error and warning flags, and merges a list of such elements into one
 * TextView added to a dialog layout. Each element's text becomes one line. The whole block is
 * coloured red if any element is flagged as an error, otherwise orange if any is flagged as a
 * warning, otherwise black.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.List;

public class TextViewElement extends IElement {

    private String mText;
    /**
     * Flags read by addTextViews to choose the colour of the whole block; the error flag outranks
     * the warning flag.
     */
    private boolean isError;
    private boolean isWarning;

    public TextViewElement(String elementId) {
        super(elementId);
    }

    public static void addTextViews(ViewGroup viewGroup, List<TextViewElement> textViews) {
        if(textViews.isEmpty()) {
            return;
        }
        // Flags are OR-ed across all elements, so a single error colours every line red.
        boolean hasErrors = false;
        boolean hasWarnings = false;
        // Each text is followed by a newline, so the result ends with an extra line break; for
        // example, ["a","b"] gives "a\nb\n".
        final StringBuilder sb = new StringBuilder();
        for (TextViewElement textView: textViews) {
            sb.append(textView.getText());
            sb.append("\n");
            hasErrors |= textView.isErrorFlag();
            hasWarnings |= textView.warningFlag();
        }
        final TextView newTextView = new TextView(viewGroup.getContext());
        newTextView.setText(sb.toString());
        int color = viewGroup.getContext().getResources().getColor(android.R.color.black);
        // Error takes precedence over warning when both are set.
        if(hasErrors) {
            color = viewGroup.getContext().getResources().getColor(android.R.color.holo_red_dark);
        }
        else if(hasWarnings) {
            color = viewGroup.getContext().getResources().getColor(android.R.color.holo_orange_dark);
        }
        newTextView.setTextColor(color);
        newTextView.setGravity(Gravity.CENTER);
        newTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewGroup.getContext().getResources().getDimension(R.dimen.dialog_textview_text_size));

        // Margin is rounded to whole pixels and applied to the left, right and bottom only.
        int margin = Math.round(viewGroup.getContext().getResources().getDimension(R.dimen.dialog_textview_margin));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin,0,margin,margin);

        newTextView.setLayoutParams(layoutParams);

        viewGroup.addView(newTextView);
    }

    private boolean warningFlag() {
        return isWarning;
    }

    public String getText() {
        return mText;
    }

    public boolean isErrorFlag() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UiTextView{");
        sb.append(super.toString());
        sb.append("mText='").append(mText).append('\'');
        sb.append(", isError=").append(isError);
        sb.append(", isWarning=").append(isWarning);
        sb.append('}');
        return sb.toString();
    }
}
