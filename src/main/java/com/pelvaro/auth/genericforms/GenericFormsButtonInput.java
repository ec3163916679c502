/*
 * Form input holding one button string beside the inherited assistive text.
 */
package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

public class GenericFormsButtonInput extends GenericFormsInput
{
	public static final long serialVersionUID = 304445956770630050L;
		
	public String buton;
	
    @Override
    public String toString()
    {
    	// Uses the runtime class name, so a subclass logs under its own name.
    	return AuthUtils.format(
    		"%s: assistiveText(%s) buton(%s)",
    		this.getClass().getSimpleName(), 
    		assistiveText, buton
    		);
    }
}
