package com.pelvaro.cck.jsse.ssl;

public enum CCKFeature {
	/**
	 * Feature flags with no behaviour in this class.
	 */
	FEATURE_RSA_KEYSIZE_1536,

	/**
	 * Enables TLS 1.3 in FIPS mode.
	 */
	FEATURE_TLS13_IN_FIPS,

}
