package com.pelvaro.auth.genericforms;

import java.io.Serializable;

public abstract class GenericFormsInput implements Serializable
{
	public static final long serialVersionUID = 7293337624025782259L;

	/**
     * Text that can be used by the client as a hint to the user on 
     * how to interact with this input.
	 */
	public String assistiveText;
	
	/**
	 * A public no-argument constructor for the subclasses; there is no other constructor.
	 */
	public GenericFormsInput()
	{
	}
}
