package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

/**
 * Used in the MultiComboBox input for the list data structure. 
 * This is the same as GenericFormsDisplayValue except that it 
 * contains an extra boolean to indicate if this option is selected. 
 */
public class GenericFormsDisplayValueSelect extends GenericFormsDisplayValue
{
	public static final long serialVersionUID = 5788592424950309610L;

	/**
	 * True or False indicating this select-able option is selected
	 */
	public boolean select;

    /**
     * Repeats the parent's fields instead of calling super.toString, so any field added to the
     * parent has to be added here as well.
     */
    @Override
    public String toString()
    {
    	return AuthUtils.format(
    		"%s: display(%s) value(%s) select(%s)",
    		this.getClass().getSimpleName(), 
    		display, value, select
    		);
    }
}
