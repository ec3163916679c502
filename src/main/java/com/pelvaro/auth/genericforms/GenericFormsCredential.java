package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 *
 * This base class is a data structure that packages a filled-in credential for the caller to examine.
 * This class is extended by all filled-in credential types.
 *
 */
public class GenericFormsCredential implements Serializable
{
	public static final long serialVersionUID = 5627963199687142460L;

	/**
	 * Identifier for this type of credential.
     */
	public String id;
	
	/**
	 * Credential type string.
	 */
	public String type;
	
	/**
	 * Controls whether the caller should save the filled-in credential on its end.
	 */
	public String saveId;

	/**
	 * Subclasses override this so that their added fields also appear.
	 */
	@Override
	public String toString()
	{
		return AuthUtils.format(
			"%s: id(%s) type(%s) saveId(%s)",
			this.getClass().getSimpleName(), 
			id, type, saveId
			);
	}
}
