package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.util.Arrays;

/**
 * Input for a choice between one of several radio buttons.
 */
public class GenericFormsRadioButtonInput extends GenericFormsInput
{
	public static final long serialVersionUID = 8328800184343453334L;

    /**
     * An array of GenericFormsDisplayValue objects. 
     * Each GenericFormsDisplayValue provides the data to display a radio button.
     */
	public GenericFormsDisplayValue[] displayValues;

	/**
	 * A String that specifies which GenericFormsDisplayValue.value is initially selected. 
	 */
	public String initialSelection;
	
    @Override
    public String toString()
    {
    	return AuthUtils.format(
    		"%s: assistiveText(%s) initialSelection(%s) displayValues(%s)",
    		this.getClass().getSimpleName(), 
    		assistiveText, initialSelection, Arrays.toString(displayValues)
    		);
    }
}
