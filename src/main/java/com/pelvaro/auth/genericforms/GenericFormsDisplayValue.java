package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * One option: display is what the UI shows and value is what gets matched against
 * initialSelection.
 */
public class GenericFormsDisplayValue implements Serializable
{
	public static final long serialVersionUID = -878414106243376724L;
	
	/**
	 * Text to display in the UI that describes the select-able option
	 */
	public String display;
	/**
	 * The value of the select-able option
	 */
	public String value;	
	
    @Override
    public String toString()
    {
    	return AuthUtils.format(
    		"%s: display(%s) value(%s)",
    		this.getClass().getSimpleName(), 
    		display, value
    		);
    }
}
