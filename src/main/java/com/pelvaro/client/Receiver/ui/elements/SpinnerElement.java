/*
 * Models a drop-down choice whose list is prefixed with a "Select …" prompt, and builds Spinner
 * views for a list of such elements inside a dialog. addSpinners creates and binds one Spinner per
 * element. Binding inserts the prompt and wires an adapter and a listener that records the chosen
 * string. validateSpinners and collectValues then read that recorded string: an element still
 * showing the prompt is invalid, and collectValues stores whatever string is selected, prompt
 * included, keyed by element id.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpinnerElement extends IElement {

    private String mLabel;
    private Spinner mSpinner;
    /**
     * Choice strings; after binding, index 0 holds the prompt label.
     */
    private ArrayList<String> mItems = new ArrayList<>();
    private String mSelectedValue;
    private String mInitialValue;

    public SpinnerElement(String elementId) {
        super(elementId);
    }

    public static void addSpinners(ViewGroup viewGroup, List<SpinnerElement> spinners) {
        if(spinners.isEmpty()) {
            return;
        }
        for (SpinnerElement spinner: spinners) {
            final Spinner spinnerView = new Spinner(viewGroup.getContext());
            spinner.bindSpinner(spinnerView);
            // Margin is rounded to whole pixels and has no top part, so stacked spinners are
            // separated only by the bottom margin.
            int margin = Math.round(viewGroup.getContext().getResources().getDimension(R.dimen.dialog_spinner_margin));
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin,0,margin,margin);
            spinnerView.setLayoutParams(layoutParams);
            viewGroup.addView(spinnerView);
        }
    }

    /**
     * Prompt text; for example, id "country" with no label gives "Select country".
     */
    private String defaultLabel() {
        return (mLabel == null || mLabel.isEmpty()) ?
                "Select " + getId() :
                "Select " + mLabel;
    }

    public static void collectValues(List<SpinnerElement> elements, Map<String,String> valueStore) {
        if(elements.isEmpty()) {
            return;
        }
        for (SpinnerElement spinner: elements) {
            valueStore.put(spinner.getId(), spinner.getValue());
        }
    }

    /**
     * Puts the prompt first so the spinner initially shows it; for example, items [A, B] become
     * [Select x, A, B]. The selection starts at the prompt, so the element is invalid until the
     * user picks another item.
     */
    private void initItems() {
        final String defaultLabel = defaultLabel();
        if(mItems.isEmpty()) {
            mItems.add(defaultLabel);
        }
        else {
            ArrayList<String> items = new ArrayList<>(mItems.size() + 1);
            items.add(defaultLabel);
            items.addAll(mItems);
            mItems = items;
        }
        mSelectedValue = defaultLabel;
    }

    /**
     * Returns 0 when all elements are valid or the list is empty, and -1 if any element is
     * invalid; the loop does not stop early, so every element is checked.
     */
    public static int validateSpinners(List<SpinnerElement> elements) {
        if(elements.isEmpty()) {
            return 0;
        }
        int status = 0;
        for (SpinnerElement spinner: elements) {
            if(!spinner.isValid()) {
                status = -1;
            }
        }
        return status;
    }

    public String getValue() {
        return mSelectedValue;
    }

    public void bindSpinner(Spinner spinner) {
        mSpinner = spinner;
        initItems();
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                spinner.getContext(),
                R.layout.simple_spinner_item,
                mItems);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.info("UiSpinner", "User selected spinner item" + parent.getSelectedItem().toString());
                mSelectedValue = (String) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Reverting to the prompt makes isValid false again.
                mSelectedValue = defaultLabel();
            }
        });
        if(mInitialValue == null || mInitialValue.isEmpty()) {
            return ;
        }
        // Preselects mInitialValue by its position in mItems, which now includes the prompt at
        // index 0.
        mSpinner.setSelection(mItems.indexOf(mInitialValue));
    }

    /**
     * Valid only when the recorded selection differs from the prompt text; bindSpinner must have
     * run first so that mSelectedValue is set.
     */
    public boolean isValid() {
        return !mSelectedValue.equals(defaultLabel());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UiSpinner{");
        sb.append(", mLabel='").append(mLabel).append('\n');
        for (String item: mItems) {
            sb.append(item);
            sb.append("\n");
        }
        sb.append('}');
        return sb.toString();
    }
}
