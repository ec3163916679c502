/*
 * Base of all form elements, holding the id that keys collected values and a highlight flag;
 * UIType lists the element kinds.
 */
package com.pelvaro.client.Receiver.ui.elements;

public abstract class IElement
{
    /**
     * When true, EditTextElement marks its field with an empty error on binding.
     */
    private boolean highlighted = false;
    private final String id;

    public IElement(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }

    public boolean isHighlighted()
    {
        return this.highlighted;
    }

    @Override
    public String toString()
    {
        return "IElement{mId='" + this.id + '\'' + ", isHighlighted=" + this.highlighted + '}';
    }

    public static enum UIType
    {
        HEADER, BUTTON, TEXTVIEW, EDITTEXT, USERNAME, FIRST_NAME, LAST_NAME, EMAIL_ADDR, CONFIRM_EMAIL_ADDR, PASSWORD, PASSCODE, DOMAIN, PIN, SPINNER, CHECKBOX
    }
}
