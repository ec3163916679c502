/*
 * Holds the TLS/DTLS connection policy for the socket layer: a bitmask of enabled protocol
 * versions kept in Java, plus settings pushed straight into a native policy. Protocol names and
 * bits are mapped in both directions through the parallel CTX_SUPPORTED_PROTOS and CTX_PROTO_MASKS
 * arrays, by parseProtocols and getEnabledProtos. The constructor creates the native policy before
 * anything else is set. The enum setters hand each constant's ordinal to native code, so the order
 * of the enum constants is part of that interface. Java passes the stored bitmask to native code
 * only in setPolicyAndRemotePeerForContext.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;
import org.bouncycastle.util.Strings;

import java.util.ArrayList;

public class CCKConfig implements Cloneable {
	/**
	 * Each version owns one bit, so sets of versions combine with OR: TLS10=1, TLS11=2, TLS12=4,
	 * TLS13=8, DTLS10=16, DTLS12=32.
	 */
	public static final int SSL_PROTOCOL_VERSION_TLS10 = 1;

	public static final int SSL_PROTOCOL_VERSION_TLS11 = SSL_PROTOCOL_VERSION_TLS10 << 1;

	public static final int SSL_PROTOCOL_VERSION_TLS12 = SSL_PROTOCOL_VERSION_TLS10 << 2;

	public static final int SSL_PROTOCOL_VERSION_TLS13 = SSL_PROTOCOL_VERSION_TLS10 << 3;

	/**
	 * Evaluates to 15, which covers the four TLS bits and leaves out both DTLS bits.
	 */
	public static final int SSL_PROTOCOL_VERSION_TLS_ALL = SSL_PROTOCOL_VERSION_TLS10 | SSL_PROTOCOL_VERSION_TLS11
			| SSL_PROTOCOL_VERSION_TLS12 | SSL_PROTOCOL_VERSION_TLS13;
	public static final int SSL_PROTOCOL_VERSION_DTLS10 = SSL_PROTOCOL_VERSION_TLS10 << 4;

	public static final int SSL_PROTOCOL_VERSION_DTLS12 = SSL_PROTOCOL_VERSION_TLS10 << 5;

	/**
	 * Entry i here pairs with entry i of CTX_PROTO_MASKS, so adding or moving a protocol means
	 * changing both arrays at the same position.
	 */
	static final String[] CTX_SUPPORTED_PROTOS = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3", "DTLSv1.0",
			"DTLSv1.2" };
	static final int[] CTX_PROTO_MASKS = new int[] { SSL_PROTOCOL_VERSION_TLS10, SSL_PROTOCOL_VERSION_TLS11,
			SSL_PROTOCOL_VERSION_TLS12, SSL_PROTOCOL_VERSION_TLS13, SSL_PROTOCOL_VERSION_DTLS10,
			SSL_PROTOCOL_VERSION_DTLS12 };

	public static final String[] CTX_SUPPORTED_CIPHERSUITES = new String[] {
			"TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"
	};

	/**
	 * The native setters receive the ordinal of these constants, so reordering or inserting
	 * constants in any of these enums changes what native code is told.
	 */
	public static enum CipherSuites
	{
		CIPHER_COM,
		CIPHER_GOV,
		CIPHER_ALL
	}

	public static enum ChainBuildingPolicy
	{
		CHAIN_BUILD_SERVER,
		CHAIN_BUILD_OS,
		CHAIN_BUILD_SERVER_OR_OS
	}

	public static enum RevocationPolicy
	{
		NO_CHECK,
		NO_NETWORK_ACCESS,
		CHECK,
		MUST_CHECK,
		MUST_CHECK_ALL
	}

	public static enum ComplianceMode
	{
		SSLSDK_OPEN,
		SSLSDK_SP_800_52
	}


	native void nativePolicyAddCA(byte[] iCAData);

	/**
	 * Sets the default root CAs into the policy.
	 * 
	 * @return status code
	 */
	native int nativePolicySetDefaultRootCAs();

	private native int nativePolicyCreate();

	private native int nativePolicySet2ForContext(long context, int iVersion, byte[] address, int port);

	private native int nativePolicySetClientCertificateSelector(ClientCertificateSelector iSelector);

	private native int nativePolicySetCommonName(String iName);

	private native void nativeSetChainBuildingPolicy(int policy);

	private native void nativeSetCipherSuites(int suites);

	private native void nativeSetRevocation(int policy);

	private static native int nativeGetProtocolMaxByteOverhead(int protocolVersionMask);

	/**
	 * Linear search for an exact, case-sensitive match that returns the array index, or -1 if none
	 * matches; "TLSv1.2" gives 2, while "tlsv1.2" gives -1.
	 */
	private static int findSupportedProtocol(String nameToFind) {
		for (int supportedCount = 0; supportedCount < CTX_SUPPORTED_PROTOS.length; supportedCount++) {
			if (CTX_SUPPORTED_PROTOS[supportedCount].compareTo(nameToFind) == 0) {
				return supportedCount;
			}
		}

		return -1;
	}

	private String clientCertificateHandle;

	private String peerCommonName;

	private long policy;

	private int protocolVersion;

	/**
	 * The native policy is created and its status checked first, so a failure throws before any
	 * field is set; the versions bitmask is stored without validation.
	 */
	CCKConfig(int versions) throws CitrixSSLException {
		int result = nativePolicyCreate();
		CitrixSSLException.checkStatus(result);
		
		protocolVersion = versions;
		this.clientCertificateHandle = null;
	}

	/**
	 * Splits the jdk.tls.client.protocols property on commas and trims each name, then drops
	 * unknown names silently; "TLSv1.2, TLSv1.3" gives 4|8 = 12. If the property is set but every
	 * name is unknown, the result is 0, not the default.
	 */
	public static int getDefaultProtocols() {
		String protos = System.getProperty("jdk.tls.client.protocols");
		String[] protoList = null;
		if (null != protos) {
			protoList = Strings.split(protos, ',');
			for (int i = 0; i < protoList.length; i++) {
				protoList[i] = protoList[i].trim();
			}
			return CCKConfig.parseProtocols(protoList, false);
		}

		// With the property unset, all TLS versions (15) are enabled, and no DTLS version is.
		return CCKConfig.SSL_PROTOCOL_VERSION_TLS_ALL;
	}

	/**
	 * Returns the maximum protocol overhead, in bytes, of SSL records. This is the
	 * amount of bytes that need to be added to the plaintext to yield an encrypted
	 * SSL record.
	 * 
	 * @param protoFlags
	 *            the allowed protocols
	 * @return the maximum protocol overhead, in bytes
	 */
	public static int getMaxProtocolOverhead(int protoFlags) {
		return CCKConfig.nativeGetProtocolMaxByteOverhead(protoFlags);
	}

	/**
	 * ORs together the mask of each known name, so duplicates are harmless and an empty array
	 * gives 0. With failOnBadNames true, the first unknown name throws; otherwise it is skipped,
	 * so {"TLSv1","foo"} gives 1.
	 */
	static int parseProtocols(String[] names, boolean failOnBadNames) {
		int bitmask = 0;
		for (String currentName : names) {
			int index;
			if (CCK.isDebugEnabled()) {
				Debug.logd("client trying to enable protocol [%s]", currentName);
			}
			index = CCKConfig.findSupportedProtocol(currentName);
			if (index < 0) {
				if (failOnBadNames) {
					throw new IllegalArgumentException("Unsupported protocol " + currentName);
				}
			}
			else {
				bitmask |= CCKConfig.CTX_PROTO_MASKS[index];
			}
		}
		return bitmask;
	}

	private void setClientCertificateHandle(String options) {
		this.clientCertificateHandle = options;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	String getClientCertificateHandle() {
		return this.clientCertificateHandle;
	}

	/**
	 * Walks the arrays in order and includes a name only when its whole mask bit is set;
	 * protocolVersion 12 yields {"TLSv1.2","TLSv1.3"}, and bits outside the six masks are ignored.
	 */
	String[] getEnabledProtos() {
		ArrayList<String> protos = new ArrayList<String>(4);
		for (int i = 0; i < CTX_SUPPORTED_PROTOS.length; i++) {
			if ((this.protocolVersion & CTX_PROTO_MASKS[i]) == CTX_PROTO_MASKS[i]) {
				protos.add(CTX_SUPPORTED_PROTOS[i]);
			}
		}

		return protos.toArray(new String[protos.size()]);
	}

	String getPeerCommonName() {
		return peerCommonName;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Allows or disallows legacy ClientHello messages.
	 * 
	 * @param flag
	 *            boolean indicating whether legacy ClientHellos are allowed
	 */
	public void setAllowLegacyHelloMessages(boolean flag) {
		// No status is returned or checked for this setting.
		nativeAllowLegacyHelloMessages(flag);
	}

	/**
	 * Set the chain building policy
	 */

	void setChainBuildingPolicy(ChainBuildingPolicy chainBuild) {
		// The ordinal passed is 0 for CHAIN_BUILD_SERVER, 1 for CHAIN_BUILD_OS and 2 for
		// CHAIN_BUILD_SERVER_OR_OS.
		nativeSetChainBuildingPolicy(chainBuild.ordinal());
	}

	void setCipherSuites(CipherSuites ciphers) {
		nativeSetCipherSuites(ciphers.ordinal());
	}

	void setClientCertificateSelector(ClientCertificateSelector iSelector) throws CitrixSSLException {
		int result = nativePolicySetClientCertificateSelector(iSelector);
		CitrixSSLException.checkStatus(result);
	}

	/**
	 * common name policy settings
	 * 
	 * @param iName
	 *            common name
	 */
	public void setCommonName(String iName) throws CitrixSSLException {
		// The Java field is updated before the native call, so if checkStatus throws,
		// peerCommonName already holds the new name.
		peerCommonName = iName;
		int result = nativePolicySetCommonName(iName);
		CitrixSSLException.checkStatus(result);
	}

	/**
	 * Sets the protocol versions that are enabled for use on SSL connections.
	 * 
	 * @param protocols
	 *            the protocol versions to enable
	 * @throws IllegalArgumentException
	 *             when a bad protocol versions are specified
	 */
	void setEnabledProtos(String[] protocols) throws IllegalArgumentException {
		// An unknown name throws inside parseProtocols before the assignment, which leaves the
		// previous bitmask in place.
		this.protocolVersion = parseProtocols(protocols, true);
	}

	public void setPeerCommonName(String iName) throws CitrixSSLException {
		peerCommonName = iName;
		int result = nativePolicySetCommonName(iName);
		CitrixSSLException.checkStatus(result);
	}

	void setPolicyAndRemotePeerForContext(long context, byte[] ipAddress, int port) throws CitrixSSLException {
		// The address is logged only when it is non-null and the port is non-zero, but the native
		// call receives both values either way, including a null address.
		if (ipAddress != null && port != 0) {
			if (CCK.isDebugEnabled()) {
				Debug.logd("address is " + CCK.prettyDecBytes(ipAddress) + " port " + port);
			}
		}
		int result = nativePolicySet2ForContext(context, protocolVersion, ipAddress, port);
		CitrixSSLException.checkStatus(result);
	}

	/**
	 * Set the revocation policy for this context.
	 */

	void setRevocationPolicy(RevocationPolicy revocation) {
		// The ordinal runs from 0 for NO_CHECK to 4 for MUST_CHECK_ALL.
		nativeSetRevocation(revocation.ordinal());
	}

	private native void nativeAllowLegacyHelloMessages(boolean flag);

}
