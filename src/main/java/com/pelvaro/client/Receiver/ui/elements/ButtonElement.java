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
     * With no buttons a default OK is shown; a single button is always treated as positive;
     * otherwise one positive and at most one negative are shown, and any more buttons are not
     * shown.
     */
    public static void apply(BaseDialog paramBaseDialog, List<ButtonElement> paramList)
    {
        if (paramList.isEmpty()) {
            setDefaultButton(paramBaseDialog);
            return;
        }

        if (paramList.size() == 1)
        {
            ButtonElement onlyButton = paramList.get(0);
            onlyButton.setPositive(true);
            setPositiveButton(paramBaseDialog, onlyButton);
            return;
        }

        ButtonElement positiveButton = findPositiveButton(paramList);
        setPositiveButton(paramBaseDialog, positiveButton);
        if (positiveButton != null)
        {
            ButtonElement otherButton = findOtherButton(positiveButton, paramList);
            if (otherButton != null) {
                setNegativeButton(paramBaseDialog, otherButton);
            }
        }
    }

    private static void setDefaultButton(BaseDialog paramBaseDialog)
    {
        setPositiveButton(paramBaseDialog, null);
    }

    private static void setNegativeButton(BaseDialog paramBaseDialog, ButtonElement paramButtonElement)
    {
        String str;
        if (paramButtonElement != null)
        {
            str = paramButtonElement.getLabel();
            if ((str == null) || (str.isEmpty())) {
                str = paramButtonElement.getId();
            }
            // setPressedById matches click ids against this value.
            paramButtonElement.setButtonId(DialogInterface.BUTTON_NEGATIVE);
        }
        else
        {
            str = paramBaseDialog.getContext().getResources().getString(android.R.string.cancel);
        }
        paramBaseDialog.setNegativeButton(str);
    }

    private static void setPositiveButton(BaseDialog paramBaseDialog, ButtonElement paramButtonElement)
    {
        String str;
        if (paramButtonElement != null)
        {
            str = paramButtonElement.getLabel();
            if ((str == null) || (str.isEmpty())) {
                str = paramButtonElement.getId();
            }
            // Matched in setPressedById.
            paramButtonElement.setButtonId(DialogInterface.BUTTON_POSITIVE);
        }
        else
        {
            str = paramBaseDialog.getContext().getResources().getString(android.R.string.ok);
        }
        paramBaseDialog.setPositiveButton(str);
    }

    private int getButtonId()
    {
        return this.buttonId;
    }

    /**
     * Returns the localized default label (OK, Log On, Confirm, Submit) contained in the text,
     * ignoring case, or null if none matches; for example "Submit Form" gives "Submit".
     */
    private String matchLabel(String paramString)
    {
        String lowerCaseText = paramString.toLowerCase();
        int[] labelIds = this.defaultLabelIds;
        int i = labelIds.length;
        for (int j = 0; ; j++)
        {
            if (j >= i) {
                return null;
            }
            paramString = this.context.getResources().getString(labelIds[j]);
            if (lowerCaseText.contains(paramString.toLowerCase())) {
                break;
            }
        }
        return paramString;
    }

    /**
     * Falls back to the first button when none is marked positive.
     */
    private static ButtonElement findPositiveButton(List<ButtonElement> paramList)
    {
        if (paramList.isEmpty()) {
            return null;
        }
        Iterator<ButtonElement> iterator = paramList.iterator();
        while (iterator.hasNext())
        {
            ButtonElement button = iterator.next();
            if (button.isPositive()) {
                return button;
            }
        }
        return paramList.get(0);
    }

    /**
     * Logs a warning if more than one button is pressed, then returns the first pressed one.
     */
    public static ButtonElement findPressedButton(List<ButtonElement> paramList)
    {
        ButtonElement btn;
        if (paramList.isEmpty()) {
            return null;
        }
        Iterator<ButtonElement> btnIterator = paramList.iterator();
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
        btnIterator = paramList.iterator();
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
     * Returns the first button whose label differs from the given one; buttons with the same label
     * are skipped as the same button. getLabel on the given button must not be null.
     */
    private static ButtonElement findOtherButton(ButtonElement paramButtonElement, List<ButtonElement> paramList)
    {
        if (paramList.isEmpty()) {
            return null;
        }
        Iterator<ButtonElement> iterator = paramList.iterator();
        ButtonElement button;
        do
        {
            if (!iterator.hasNext()) {
                return null;
            }
            button = iterator.next();
        } while (paramButtonElement.getLabel().equals(button.getLabel()));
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
     * Puts the pressed button's id under its own id and removes the other button's entry, so the
     * map holds only the pressed button.
     */
    public static void updateMap(List<ButtonElement> paramList, Map<String, String> paramMap)
    {
        if (paramList.isEmpty()) {
            return;
        }
        ButtonElement pressedButton = findPressedButton(paramList);
        if (pressedButton == null) {
            return;
        }
        IElement otherButton = findOtherButton(pressedButton, paramList);
        if (otherButton != null) {
            paramMap.remove(otherButton.getId());
        }
        paramMap.put(pressedButton.getId(), pressedButton.getId());
    }

    private void setButtonId(int buttonId)
    {
        this.buttonId = buttonId;
    }

    /**
     * The id is a DialogInterface button constant, the same one assigned when the button was
     * placed.
     */
    public static void setPressedById(List<ButtonElement> paramList, int buttonId, boolean pressed)
    {
        if (paramList.isEmpty()) {
            return;
        }
        Iterator<ButtonElement> iterator = paramList.iterator();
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
     * An empty or null label falls back to the id; a label containing a known default label is
     * replaced by that default, and only then does the button count as positive.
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
