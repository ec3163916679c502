/*
 * Shared CT-KIP strings: a MAC algorithm URI, a namespace, element names and a protocol version,
 * held in non-final static fields.
 */
package com.rsa.ctkip.crypto;

public class CtKipConstants {

	/**
	 * CtkipClient passes this to CryptoUtil for key derivation and both MAC checks.
	 */
	public static String macAlgorithm = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#ct-kip-prf-aes";
	public static String namespace = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#";
	public static String tokenPlatformInfo = "TokenPlatformInfo";
	public static String serverContextInfo = "ServerContextInfo";
	public static String initializationTrigger = "InitializationTrigger";
	public static String clientContextInfo = "ClientContextInfo";
	public static String protocolVersion = "1.0";
	public static String ctKipTrigger="CT-KIPTrigger";

 

}
