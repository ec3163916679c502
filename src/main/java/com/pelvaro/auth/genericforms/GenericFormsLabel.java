package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;
import java.util.Arrays;

public class GenericFormsLabel implements Serializable
{
	public static final long serialVersionUID = 4096686091889620616L;

	/**
	 * This specifies the text that should be displayed associated with the input.
	 */
	public String text;

	/**
	 * This specifies the type of this label.
	 */
	public String type;

	/**
	 * This specifies one or more highlight fields that should be emphasized in the label.
	 */
	public String[] highlightFields;

	/**
	 * Binary media attached to the label.
	 */
	public byte[] binaryMedia;

	/**
	 * This specifies the MIME type of the binaryMedia data.
	 */
	public String binaryMediaType;

    @Override
    public String toString()
    {
    	// Only the length of the binary media is printed, and 0 is shown when it is null, so the
    	// bytes never reach the log.
    	return AuthUtils.format(
    		"%s: text(%s) type(%s) highlightFields(%s) binaryMediaType(%s) binaryLength(%s)",
    		this.getClass().getSimpleName(), 
    		text, type, Arrays.toString(highlightFields), binaryMediaType, (binaryMedia != null) ? binaryMedia.length : 0
    		);
    }
}
