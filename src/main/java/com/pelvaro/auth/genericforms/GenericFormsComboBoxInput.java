package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.util.Arrays;

public class GenericFormsComboBoxInput extends GenericFormsInput
{
	public static final long serialVersionUID = 4585641166521180894L;
	
	/**
     * A String that specifies which GenericFormsDisplayValue.value is initially selected. 
     */
    public String initialSelection;
    
    /**
     * An array of GenericFormsDisplayValue objects, one per selectable option.
     */
    public GenericFormsDisplayValue[] displayValues;
	
    /**
     * Arrays.toString prints "null" for a null array, so an unset list does not throw here.
     */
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
