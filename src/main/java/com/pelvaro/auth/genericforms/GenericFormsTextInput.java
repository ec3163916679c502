package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

public class GenericFormsTextInput extends GenericFormsInput
{
	public static final long serialVersionUID = 2788643089946460535L;

	/**
	 * Default text to prefill in the input.
	 */
	public String initialValue;

	/**
	 * Optional constraint for validation of the response.
	 */
	public String constraint;
	
	/**
	 * Whether the input is secret.
	 */
	public boolean bSecret;
	
	/**
	 * Whether the input is read-only.
	 */
	public boolean bReadOnly;
	
	
	/**
	 * The initialValue is masked when bSecret is true.
	 */
	@Override
	public String toString()
	{
		return AuthUtils.format(
				"%s: assistiveText(%s) bSecret(%s) bReadOnly(%s) initialValue(%s) constraint(%s)",
				this.getClass().getSimpleName(), 
				assistiveText, bSecret, bReadOnly, (bSecret && initialValue != null) ? "****" : initialValue, constraint
				);
	}
}
