package com.pelvaro.hdx.client.icaprofile;

/**
 * {@link MutableIcaProfile} with fallback {@link PropertySource}.
 * 
 * Create a new {@link MutableIcaProfile} with an {@link PropertySource}. Any changes are
 * updates go to the new profile making it a copy-on-write profile.
 * 
 */
public class FallbackProperties extends MutableIcaProfile {

	private final PropertySource fallback;

	/**
	 * Constructs a new instance of {@link MutableIcaProfile}
	 * 
	 * @param base
	 *            A {@link PropertySource} to use as a fallback in case the key
	 *            is not found in the new instance
	 */
	public FallbackProperties(PropertySource base) {
		this.fallback = base;
	}

	/**
	 * Local entries shadow the fallback. A lookup reaches the fallback only when the local value
	 * is null.
	 */
	@Override
	public String getProperty(String key) {
		String value = super.getProperty(key);
		return value == null ? fallback.getProperty(key) : value;
	}
}
