package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;

import java.util.ArrayList;

/**
 * Configuration settings for the native SSL SDK.
 */
public class SslsdkConfig implements Cloneable {
	/**
	 * Each protocol version is a distinct bit, so a set of enabled versions is the bitwise OR of
	 * these flags, e.g. TLS11 | TLS12 = 0x0C.
	 */
	public static final int SSL_PROTOCOL_VERSION_SSL30 = 0x01;
	public static final int SSL_PROTOCOL_VERSION_TLS10 = 0x02;
	public static final int SSL_PROTOCOL_VERSION_TLS11 = 0x04;
	public static final int SSL_PROTOCOL_VERSION_TLS12 = 0x08;
	public static final int SSL_PROTOCOL_VERSION_DTLS10= 0x10;
	public static final int SSL_PROTOCOL_VERSION_DTLS12= 0x20;
	/** This flag value can be combined with the protocol version flags
	 * to enable support for SSL version 3. */
	public static final int SSL_FORCE_SSLV3_SUPPORT    = 0x80;
	
	static final String[] PROTOCOL_NAMES    = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };
	/**
	 * Entries match PROTOCOL_NAMES by index; SSLv3 needs both its version bit and the force bit,
	 * so it is listed only when both are set.
	 */
	static final int[]    PROTOCOL_FLAGS    = {  SSL_PROTOCOL_VERSION_SSL30 | SSL_FORCE_SSLV3_SUPPORT
			                                   , SSL_PROTOCOL_VERSION_TLS10
			                                   , SSL_PROTOCOL_VERSION_TLS11
			                                   , SSL_PROTOCOL_VERSION_TLS12
	                                          };
 
	private String commonName;
	private int protocols;
	private String peerName;

	public enum ComplianceMode {
		SSLSDK_OPEN,
		SSLSDK_SP_800_52
	}
	
	public enum CipherSuites {
		CIPHER_COM,
		CIPHER_GOV,
		CIPHER_ALL
	}

	public static enum RevocationPolicy {
		NO_CHECK,
		NO_NETWORK_ACCESS,
		CHECK,
		MUST_CHECK,
		MUST_CHECK_ALL
	}

	public static enum ChainBuildingPolicy {
		CHAIN_BUILD_SERVER,
		CHAIN_BUILD_OS,
		CHAIN_BUILD_SERVER_OR_OS
	}

	/**
	 * The force bit selects the native policy flag (1 or 0) and is kept in the stored mask,
	 * e.g. 0x89 creates with flag 1 and keeps 0x89.
	 */
	SslsdkConfig(int protos) throws CitrixSSLException {
		CitrixSSLException.checkStatus(nativePolicyCreate((protos & SSL_FORCE_SSLV3_SUPPORT) != 0 ? 1 : 0));
		this.protocols = protos;
		this.peerName = null;
	}

	/**
	 * Returns the maximum number of bytes the given protocol adds to sent data.
	 * 
	 * @param protocolId the protocol to query
	 * @return The maximum overhead for data sent with that protocol.
	 */
	public static int getMaxProtocolOverhead(int protocolId) {
		return nativeGetProtocolMaxByteOverhead(protocolId);
	}

	private static native int nativeGetProtocolMaxByteOverhead(int protId);

	private native int nativePolicyCreate(int policyFlags);
	native void nativePolicyAddCA(byte[] rootDER);
	private native int nativePolicySetCommonName(String commonName);
	private native int nativePolicySet2ForContext(long policy, int protocol, byte[] address, int port);
	private native int nativePolicySetClientCertificateSelector(ClientCertificateSelector selector);
	private native void nativeAllowLegacyHelloMessages(boolean permission);
	private native void nativeSetChainBuildingPolicy(int policy);
	private native void nativeSetCipherSuites(int policy);
	private native void nativeSetRevocation(int policy);

	String getPeerName() {
		return this.peerName;
	}

	void setPolicyAddress(long policy, byte[] address, int port) throws CitrixSSLException {
		if (address != null && port != 0 && Debug.isON){
            Debug.logd("address is " + Debug.prettyDecBytes(address) + " port " + port);
        }
		// Passes the mask stored by the constructor without the force bit.
		CitrixSSLException.checkStatus(nativePolicySet2ForContext(policy, this.protocols & ~SSL_FORCE_SSLV3_SUPPORT, address, port));
	}
	void setClientCertificateSelector(ClientCertificateSelector selector)
			throws CitrixSSLException {
		CitrixSSLException.checkStatus(nativePolicySetClientCertificateSelector(selector));
	}

	void setChainBuildingPolicy(SslsdkConfig.ChainBuildingPolicy policy) {
		// Native code receives the enum ordinal, so reordering or inserting constants changes the
		// value sent.
		nativeSetChainBuildingPolicy(policy.ordinal());
	}
	
	void setCipherSuites(SslsdkConfig.CipherSuites policy) {
		// Sends the ordinal, so the constant order must stay as it is.
		nativeSetCipherSuites(policy.ordinal());
	}

	void setRevocation(SslsdkConfig.RevocationPolicy policy) {
		// Sends the ordinal; NO_CHECK is 0 and MUST_CHECK_ALL is 4.
		nativeSetRevocation(policy.ordinal());
	}

	/**
	 * Maps the stored mask to names in PROTOCOL_NAMES order, e.g. 0x0C gives TLSv1.1 and TLSv1.2;
	 * SSLv3 appears only when both its version bit and the force bit are set.
	 */
	String[] getProtocols() {
		ArrayList<String> protocols = new ArrayList<String>(PROTOCOL_NAMES.length);
		for(int i=0; i < PROTOCOL_NAMES.length; i++){
			// Every bit of the flag must be present, not just any one of them.
			if((this.protocols & PROTOCOL_FLAGS[i]) == PROTOCOL_FLAGS[i]) {
				protocols.add(PROTOCOL_NAMES[i]);
			}
		}
		return protocols.toArray(new String[protocols.size()]);
	}

	String getCommonName() {
		return this.commonName;
	}

	public void setAllowLegacyHelloMessages(boolean permission) {
		nativeAllowLegacyHelloMessages(permission);
	}

	public void setCommonName(String commonName) throws CitrixSSLException {
		// The field is set before the native call, so it keeps the new name even when checkStatus
		// throws.
		this.commonName = commonName;
		CitrixSSLException.checkStatus(nativePolicySetCommonName(commonName));
	}

	/**
	 * Does the same as setCommonName.
	 */
	public void setPeerCommonName(String commonName) throws CitrixSSLException {
		this.commonName = commonName;
		CitrixSSLException.checkStatus(nativePolicySetCommonName(commonName));
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
