package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.util.Arrays;

/**
 * Input that lets the user pick zero or more options from the DisplayValueSelect array.
 */
public class GenericFormsMultiComboBoxInput extends GenericFormsInput
{
	public static final long serialVersionUID = -7403278726920050447L;

	/**
     * An array of GenericFormsDisplayValueSelect objects. 
     * Each GenericFormsDisplayValueSelect provides the data to display an option and its current selection state.
	 */
	public GenericFormsDisplayValueSelect[] displayValueSelects;
	
    @Override
    public String toString()
    {
    	return AuthUtils.format(
    		"%s: assistiveText(%s) displayValueSelects(%s)",
    		this.getClass().getSimpleName(), 
    		assistiveText, Arrays.toString(displayValueSelects)
    		);
    }
}
