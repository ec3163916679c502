/*
 * Models one dialog button parsed from a form, together with static helpers that map a list of
 * such buttons onto a BaseDialog and track which one was clicked. apply picks at most one positive
 * and one negative button and tags each with the matching DialogInterface constant. The dialog's
 * click id is later fed to setPressedById, and findPressedButton or updateMap reads the result.
 * setLabel replaces a label that contains a known action word with that word and marks the button
 * positive.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.content.Context;
import android.content.DialogInterface;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ButtonElement extends IElement
{
    private final Context context;
    /**
     * These are the labels that count as positive. Their resource text is matched in lower case as
     * a substring of a button's label.
     */
    private final int[] defaultLabelIds = { android.R.string.ok, R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL, R.string.Confirm, R.string.Submit };
    private String label;
    private int buttonId;
    private boolean pressed = false;
    private boolean positive = false;

    public ButtonElement(String id, Context context)
    {
        super(id);
        this.context = context;
    }

    /**
     * An empty list gets a default OK button. A single button is always positive. With more
     * buttons, one positive and one negative are set, and any further buttons get no dialog
     * button.
     */
    public static void apply(BaseDialog dialog, List<ButtonElement> buttons)
    {
        if (buttons.isEmpty()) {
            setDefaultButton(dialog);
            return;
        }

        if (buttons.size() == 1)
        {
            ButtonElement onlyButton = buttons.get(0);
            onlyButton.setPositive(true);
            setPositiveButton(dialog, onlyButton);
            return;
        }

        // The first button flagged positive, or the first in the list if none is flagged.
        ButtonElement positiveButton = findPositiveButton(buttons);
        setPositiveButton(dialog, positiveButton);
        if (positiveButton != null)
        {
            // The negative button is the first one whose label differs from the positive button's
            // label. If every label is the same, there is none.
            ButtonElement otherButton = findOtherButton(positiveButton, buttons);
            if (otherButton != null) {
                setNegativeButton(dialog, otherButton);
            }
        }
    }

    /**
     * A null button makes setPositiveButton use the platform OK text.
     */
    private static void setDefaultButton(BaseDialog dialog)
    {
        setPositiveButton(dialog, null);
    }

    private static void setNegativeButton(BaseDialog dialog, ButtonElement button)
    {
        // An empty label falls back to the id. A null button gets the platform cancel text.
        String label;
        if (button != null)
        {
            label = button.getLabel();
            if ((label == null) || (label.isEmpty())) {
                label = button.getId();
            }
            // setPressedById matches click ids against this value.
            button.setButtonId(DialogInterface.BUTTON_NEGATIVE);
        }
        else
        {
            label = dialog.getContext().getResources().getString(android.R.string.cancel);
        }
        dialog.setNegativeButton(label);
    }

    private static void setPositiveButton(BaseDialog dialog, ButtonElement button)
    {
        String label;
        if (button != null)
        {
            label = button.getLabel();
            if ((label == null) || (label.isEmpty())) {
                label = button.getId();
            }
            // Matched in setPressedById.
            button.setButtonId(DialogInterface.BUTTON_POSITIVE);
        }
        else
        {
            label = dialog.getContext().getResources().getString(android.R.string.ok);
        }
        dialog.setPositiveButton(label);
    }

    private int getButtonId()
    {
        return this.buttonId;
    }

    /**
     * Returns the resource text of the first default label found inside the text, ignoring case,
     * or null if none is found. For example, "Press OK" contains "ok", so in an English locale it
     * returns "OK".
     */
    private String matchLabel(String text)
    {
        String lowerCaseText = text.toLowerCase();
        int[] labelIds = this.defaultLabelIds;
        int i = labelIds.length;
        for (int j = 0; ; j++)
        {
            if (j >= i) {
                return null;
            }
            text = this.context.getResources().getString(labelIds[j]);
            if (lowerCaseText.contains(text.toLowerCase())) {
                break;
            }
        }
        return text;
    }

    /**
     * A list with no flagged button still yields the first button, so null comes back only for an
     * empty list.
     */
    private static ButtonElement findPositiveButton(List<ButtonElement> buttons)
    {
        if (buttons.isEmpty()) {
            return null;
        }
        Iterator<ButtonElement> iterator = buttons.iterator();
        while (iterator.hasNext())
        {
            ButtonElement button = iterator.next();
            if (button.isPositive()) {
                return button;
            }
        }
        return buttons.get(0);
    }

    /**
     * The first pass only counts and logs pressed buttons; the second returns the first pressed
     * one. If several are pressed, the earlier one in the list wins.
     */
    public static ButtonElement findPressedButton(List<ButtonElement> buttons)
    {
        ButtonElement btn;
        if (buttons.isEmpty()) {
            return null;
        }
        Iterator<ButtonElement> btnIterator = buttons.iterator();
        int btnCount = 0;
        while (btnIterator.hasNext())
        {
            btn = btnIterator.next();
            if (btn.isPressed())
            {
                btnCount++;
                AppLog.info("UiButton", btn.toString());
            }
        }
        if (btnCount > 1) {
            AppLog.warn("UiButton", "More than one buttons were pressed");
        }
        btnIterator = buttons.iterator();
        while (btnIterator.hasNext())
        {
            btn = btnIterator.next();
            if (btn.isPressed()) {
                return btn;
            }
        }
        return null;
    }

    /**
     * The comparison is by label, not by identity: the loop skips every button whose label equals
     * the given one and returns the first that differs.
     */
    private static ButtonElement findOtherButton(ButtonElement given, List<ButtonElement> buttons)
    {
        if (buttons.isEmpty()) {
            return null;
        }
        Iterator<ButtonElement> iterator = buttons.iterator();
        ButtonElement button;
        do
        {
            if (!iterator.hasNext()) {
                return null;
            }
            button = iterator.next();
        } while (given.getLabel().equals(button.getLabel()));
        return button;
    }

    private boolean isLabelValid()
    {
        return (this.label != null) && (matchLabel(this.label) != null);
    }

    private boolean isPressed()
    {
        return this.pressed;
    }

    /**
     * Records the click for submission: the other button's id is removed from the map and the
     * pressed button's id is mapped to itself. Nothing changes if no button is pressed.
     */
    public static void updateMap(List<ButtonElement> buttons, Map<String, String> idMap)
    {
        if (buttons.isEmpty()) {
            return;
        }
        ButtonElement pressedButton = findPressedButton(buttons);
        if (pressedButton == null) {
            return;
        }
        IElement otherButton = findOtherButton(pressedButton, buttons);
        if (otherButton != null) {
            idMap.remove(otherButton.getId());
        }
        idMap.put(pressedButton.getId(), pressedButton.getId());
    }

    private void setButtonId(int buttonId)
    {
        this.buttonId = buttonId;
    }

    /**
     * Matches against the ids set by apply. Buttons that apply never assigned keep 0, which
     * matches neither BUTTON_POSITIVE nor BUTTON_NEGATIVE.
     */
    public static void setPressedById(List<ButtonElement> buttons, int buttonId, boolean pressed)
    {
        if (buttons.isEmpty()) {
            return;
        }
        Iterator<ButtonElement> iterator = buttons.iterator();
        while (iterator.hasNext())
        {
            ButtonElement button = iterator.next();
            if (button.getButtonId() == buttonId) {
                button.setPressed(pressed);
            }
        }
    }

    private void setPressed(boolean pressed)
    {
        this.pressed = pressed;
    }

    public String getLabel()
    {
        return this.label;
    }

    public boolean isPositive()
    {
        return this.positive;
    }

    /**
     * An empty label falls back to the id. A label containing a default word is replaced by that
     * word's text, for example "Press OK" becomes "OK", and any other label is kept as given.
     */
    public void setLabel(String label)
    {
        if ((label == null) || (label.isEmpty())) {
            label = getId();
        }
        String matchedLabel = matchLabel(label);
        this.label = matchedLabel;
        if (matchedLabel == null) {
            this.label = label;
        }
        // isLabelValid matches again, so positive is true exactly when a default word was found.
        // This overwrites any earlier setPositive.
        this.positive = isLabelValid();
    }

    public void setPositive(boolean positive)
    {
        this.positive = positive;
    }

    @Override
    public String toString()
    {
        return "UiButton{" + super.toString() + "mLabel='" + this.label + '\'' + ", mButtonId=" + this.buttonId + ", isPressed=" + this.pressed + ", isPositive=" + this.positive + '}';
    }
}
