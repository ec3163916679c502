package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

/**
 * This class is a simple data structure that packages AutoPost credential input.
 */
public class GenericFormsAutoPostCredential extends GenericFormsCredential
{
	public static final long serialVersionUID = -4762538350079789964L;
	
	/**
	 * The credential value.
	 */
    public String value;

    /**
     * Includes the credential value in plain text, so this string ends up in any log that prints
     * the object.
     */
    @Override
    public String toString()
    {
    	return AuthUtils.format(
    		"%s: id(%s) type(%s) saveId(%s) value(%s)",
    		this.getClass().getSimpleName(), 
    		id, type, saveId, value
    		);
    }
}
