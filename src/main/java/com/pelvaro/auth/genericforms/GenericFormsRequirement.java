package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * A set of items (label, input and credential) that are required 
 * for an authentication to complete.
 */
public class GenericFormsRequirement implements Serializable
{
	public static final long serialVersionUID = 3962672052136633893L;

	/**
	 * Returns a deep copy of this requirement, or null if copying fails.
	 */
	public GenericFormsRequirement copy()
	{
		try
		{
			return (GenericFormsRequirement) AuthUtils.deepCopy(this);
		}
		catch (Exception e)
		{
			AuthUtils.logFormattedInfo("GenericFormsRequirement copy() failed!? %s", e.getMessage());
			return null;
		}
	}
	
	
	/**
	 * Label describing the input.
	 */
	public GenericFormsLabel label;
	
	/**
	 * The input item.
	 */
	public GenericFormsInput input;
	
	/**
	 * The credential to be filled in by the caller.
	 */
	public GenericFormsCredential credential;
	
	/**
	 * True if the input is a read-only text input.
	 */
	public boolean isReadOnly()
	{
		// Only text inputs can be read-only; any other input type, or a null input, reports false.
		boolean b = false;
		if (input instanceof GenericFormsTextInput)
		{
			b = ((GenericFormsTextInput) input).bReadOnly;
		}
		return b;
	}
	
	
	/**
	 * Set if this requirement is to be fulfilled automatically.
	 */
	public boolean m_AutoFulfill = false;


    /**
     * Dumps the fields to a string for logging.
     */
    @Override
    public String toString() {
    	// Labels, inputs and credentials are printed with their own toString, so any credential
    	// value they hold appears here as well.
    	return AuthUtils.format(
    		"%s:\n Credential(%s)\n Label(%s)\n Input(%s)\n AutoFulfill(%s)\n ReadOnly(%s)",
    		this.getClass().getSimpleName(), 
    		credential, label, input, m_AutoFulfill, isReadOnly()
    		);
    }
}
