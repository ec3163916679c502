package com.rsa.securidlib.sdtid;

/*
 * An enum class that represents the padding modes supported by an encryption implementation.
 */
public enum PaddingMode {
	
	/** No padding */
	NoPadding,
}
