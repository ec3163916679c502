package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

public class GenericFormsCheckBoxInput extends GenericFormsInput
{
	public static final long serialVersionUID = -1295555525307051715L;
	
	/**
     * The initial value that the check box should come up with.
     */
    public boolean initialValue;
	
    /**
     * The initial state goes into the string because the current state is not stored on this
     * class.
     */
    @Override
    public String toString()
    {
    	return AuthUtils.format(
    		"%s: assistiveText(%s) initialValue(%s)",
    		this.getClass().getSimpleName(), 
    		assistiveText, initialValue
    		);
    }
}
