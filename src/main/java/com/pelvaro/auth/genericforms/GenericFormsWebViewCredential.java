package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

/**
 * Credential filled in through a web view.
 */
public class GenericFormsWebViewCredential extends GenericFormsCredential
{
	public static final long serialVersionUID = -3899750556485671878L;

	/**
	 * The URL that is the start of the webview.
	 */
	public String startUrl;
	
	/**
	 * Form data to post.
	 */
	public String postData;	

    /**
     * postData is left out of this string, so form contents are not logged.
     */
    @Override
    public String toString()
    {
    	return AuthUtils.format(
    		"%s: id(%s) type(%s) saveId(%s), startUrl(%s)",
    		this.getClass().getSimpleName(), 
    		id, type, saveId, startUrl
    		);
    }
}
