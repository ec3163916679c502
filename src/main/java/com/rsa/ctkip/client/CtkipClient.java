package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.ctkip.crypto.CtKipConstants;
import com.rsa.ctkip.crypto.HexCodec;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * The {@code CtkipClient} class builds and parses CT-KIP messages for a
 * client implementation of the CT-KIP protocol.
 *
 * A provisioning session uses:
 *
 *    buildClientHello
 *    parseServerResponse (ServerHello, then ServerFinished)
 *
 */
public class CtkipClient {
	/* To store the keyId */
	private byte[] keyId = null;
	
	/* The activation key */
	private byte[] activationKey = null;
	
	private String statusText = null;

	/* Token ID, in raw format */
	private byte[] tokenId = null;

	/* The nonce sent by the client */
	private byte[] nonce = new byte[16];

	/* The nonce sent by the server */
	private byte[] serverNonce = new byte[16];

	/* The userId returned from the server response */
	private String userId = null;

	/* Service identifier returned from the server */
	private String serviceId = null;

	/* MAC received in the ServerFinished message */
	private byte[] mac = null;

	/* Key Expiration date */
	private String keyExpiryDate = null;

	/* String with otp code format */
	private String otpFormat = null;

	/* Numeric code for otp mode */
	private int otpMode = 0;

	/* OTP time interval */
	private int timeInterval = 0;

	/* OTP length */
	private int otpLength = 0;

	/* Time window, default 30 */
	private int timeWindow = 30;

	/* Whether the MAC of the ServerHello is checked */
	private boolean macRequired = false;

	/* Extensions flag */
	private boolean extensionsRequired = true;

	/* Certificate check flag */
	private boolean certificateCheck = true;

	/* Server host name */
	private String hostname = null;

	/* Session Data */
	private String sessionData = null;

	/* Result code of the last operation */
	private int resultCode = -2;

	/*
	 * Status of the client:
	 *  -2 -> ERROR
	 *  -1 -> Not started
	 *   0 -> Complete
	 *   1 -> Client Hello built
	 *   2 -> Client Nonce built
	 */
	private int phase = -1;

	/* Service Public Key extracted from ServerHello */
	private BigNumber modulusKey;
	private BigNumber exponentKey;
	private byte[] modulus;
	private byte[] exponent;

	private XmlParser xmlParser;
	private CryptoEngine cryptoEngine;

	/** Constructor
	 *
	 * @param engine CryptoEngine for use by the CtkipClient
	 * @throws InvalidCryptoException if the engine is not available
	 */
	public CtkipClient(CryptoEngine engine) throws InvalidCryptoException {
		this.cryptoEngine = engine;
		if (engine.isAvailable() == false) {
			throw new InvalidCryptoException();
		}
	}

	/** Retrieves a Field in the XML by index
	 *
	 * @param fieldName (String) the name of the field
	 * @param fieldIndex (int) the field index
	 * @return (String) the xml content
	 * @throws Exception invalid Xml Parser
	 */
	private String getXmlField(String fieldName, int fieldIndex) throws Exception {
		if (xmlParser == null){
			throw new Exception("CTKIPClient.getXmlField> Invalid Xml Parser");
		} else {
			/* assuming internal index starts at 0 */
			return xmlParser.getSettingInt(fieldName, fieldIndex - 1);
		}
	}

	/** Retrieves an attribute value
	 *
	 * @param field (String) xml attribute name
	 * @param value (String) xml content
	 * @return (String) attribute value
	 */
	private String getAttribute(String field, String value) {
		String sTemp = null;
		if (xmlParser != null){
			sTemp = xmlParser.encode(field);
		} else {
			int offset = value.indexOf(field);
			if (-1 != offset) {
				int offset2 = value.indexOf("\"", offset);
				int end = value.indexOf("\"", offset2 + 1);
				sTemp = value.substring(offset2 + 1,end);
			}
		}
		return sTemp;
	}

	/** Searches for a substring and extracts the nearest xml element
	 *
	 * @param name (String) xml element name
	 * @param field (String) xml content
	 * @return (String) the element name, with its prefix
	 */
	private String getElementName(String name, String field) {
		String elementName = null;
		int offset = field.indexOf(name);
		if (offset != -1){
			elementName = field.substring(field.lastIndexOf('<', offset) + 1,
					name.length() + offset);
		}
		return elementName;
	}

	/** Build the Client Hello XML message
	 *
	 * @return (String) The prepared ClientHello message
	 */
	public String buildClientHello() {
		String xmlMessage;

		macRequired = false;

		// Initial Client Hello message with the supported algorithms
		xmlMessage = "<ClientHello "
				+ "xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " Version=\"1.0\"> "
				+ "<SupportedKeyTypes xmlns=\"\">"
				+ " <Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</Algorithm>"
				+ " </SupportedKeyTypes>"
				+ " <SupportedEncryptionAlgorithms xmlns=\"\">"
				+ " <Algorithm xsi:type=\"xsd:anyURI\">http://www.w3.org/2001/04/xmlenc#rsa-1_5</Algorithm>"
				+ " </SupportedEncryptionAlgorithms>"
				+ " <SupportedMACAlgorithms xmlns=\"\">"
				+ " <Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes</Algorithm>"
				+ " </SupportedMACAlgorithms>"
				+ " </ClientHello> ";
		
		resultCode = 0;
		phase = 1;
		return xmlMessage;
	}

	/**
	 * Sets the server host name
	 *
	 * @param  h  (String) server host name
	 * @throws CTKIPException if the session is not complete
	 */
	public void setHostname(String h) throws CTKIPException {
		if (phase != 0){
			throw new CTKIPException();
		}else{
			hostname = h;
		}
	}

	/**
	 * Sets the certificate check flag
	 *
	 * @param  c (boolean) the flag value
	 * @throws CTKIPException if the session is not complete
     */
	public void setCertificateCheck(boolean c) throws CTKIPException {
		if (phase != 0){
			throw new CTKIPException();
		}
		else{
			certificateCheck = c;
		}
	}

	/** getHexField()
	 *
	 * @param tag (String) xml tag identifier
	 * @param xml (String)
	 * @return (byte[]) the decoded hex content, or null if the tag is missing
	 */
	protected byte[] getHexField(String tag, String xml) {
		byte[] hex=null;
		String sElement = findXmlField(tag, xml);
		if (sElement!=null)
			hex = HexCodec.decode(sElement);
		return hex;
	}

	/** Returns the current session data
	 *
	 * @return (String) session data
	 * @throws CTKIPException
	 */
	public String getSessionData() throws CTKIPException {
		if (phase != 0){
			throw new CTKIPException();
		}
		return sessionData;
	}

	/**
	 * Parses an XML message returned by the server.
	 * <p>
	 * For a ServerHello it reads the server key and nonce and returns the
     * ClientNonce message to send next.
	 * For a ServerFinished it reads the token data, checks the MAC and
     * returns null.
	 *
	 * @param  response (String) XML-formatted message from the provisioning
     * server during a provisioning session
	 *
	 * @throws CTKIPException if the message is not recognised, its status
     * is rejected or a MAC check fails
	 * 
	 * @return The ClientNonce message for a ServerHello, null for a
     * ServerFinished.
	 */
	protected String parseServerResponse(String response) throws CTKIPException, InvalidParameterException, EncryptFailException {
		String macAlgorithm = CtKipConstants.macAlgorithm;

		/* phase 1 - Getting the ServerHello */
		if (response.indexOf("ServerHello") >= 0) {
			String status = getAttribute("Status", response);
			if (status == null || (!status.equals("Continue") && !status.equals("Success")))
				throw new CTKIPException();

			String version = getAttribute("Version", response);
			String sessionID = getAttribute("SessionID", response);
			exponent = getHexField("ds:Exponent", response);
			modulus = getHexField("ds:Modulus", response);
			if (exponent == null || modulus == null)
				throw new CTKIPException();
			modulusKey = new BigNumber(1, modulus);
			exponentKey = new BigNumber(1, exponent);
			serverNonce = getHexField("Nonce", response);
			if (serverNonce == null)
				throw new CTKIPException();

			String extensions;
			try {
				extensions = extractElement(response, "Extensions", 1);
			} catch (Exception e) {
				throw new CTKIPException();
			}

			if (macRequired == true) {
				String mac;
				try {
					mac = extractElement(response, "Mac", 1);
				} catch (Exception e) {
					throw new CTKIPException();
				}
				byte[] sentMac = HexCodec.decode(mac);
				byte[] computedMac = CryptoUtil.computeMacWithKey(nonce,
						serverNonce, activationKey, 16, macAlgorithm);

				boolean macMatches = sentMac != null && sentMac.length >= 16;
				for (int i = 0; macMatches && i < 16; i++) {
					if (computedMac[i]!=sentMac[i]) {
						macMatches = false;
					}
				}
				if (macMatches==false){
					throw new CTKIPException();
				}
					
			}

			try {
				cryptoEngine.initialize(nonce);
				byte[] buffer = cryptoEngine.encryptWithKeys(nonce, this.modulusKey, this.exponentKey);

				String encryptedNonce = buildHexElement("EncryptedNonce","xmlns=\"\"", buffer);

				String extensionsElm =buildXmlElement("Extensions","xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",extensions);
				
				String Mac = encryptedNonce+extensionsElm;
				String clientNonceMessage = 
					"<ClientNonce "
					+ "xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\""
					+ version + "\" SessionID=\"" + sessionID + "\">" + Mac
					+ "</ClientNonce>";

				resultCode = 0;
				phase = 2;
				return clientNonceMessage;
			} catch (CryptoInitializationException e) {
				throw new EncryptFailException();
			}
		}

		/* Phase 2 - Getting the ServerFinished */
		if (response.indexOf("ServerFinished") >= 0) {
			String status2 = getAttribute("Status", response);
			if (status2 == null || (!status2.equals("Continue") && !status2.equals("Success")))
				throw new CTKIPException();

			mac = getHexField("Mac", response);			
			tokenId = getHexField("TokenID", response);
			keyId = getHexField("KeyID", response);
			keyExpiryDate = findXmlField("KeyExpiryDate", response);
			serviceId = findXmlField("ServiceID", response);
			userId = findXmlField("UserID", response);
			otpFormat = findXmlField(getElementName("OTPFormat", response),	response);
			String otpLengthFormat = findXmlField(getElementName("OTPLength",response), response);
			if (otpLengthFormat != null) {
				try {
					otpLength = Integer.parseInt(otpLengthFormat);
				} catch (NumberFormatException e) {
					throw new CTKIPException();
				}
			}
			String otpModeSouceXmlSnippet = findXmlField(getElementName("OTPMode", response), response);
			if (otpModeSouceXmlSnippet == null)
				throw new CTKIPException();

			int timeIntervalPos = otpModeSouceXmlSnippet.indexOf("TimeInterval");
			if (timeIntervalPos == -1)
				otpMode = 1;
			else {
				/* skip the attribute name, '=' and the opening quote */
				timeIntervalPos += 12 + 2;
				if (timeIntervalPos > otpModeSouceXmlSnippet.length())
					throw new CTKIPException();
				int endQuote = otpModeSouceXmlSnippet.indexOf("\"", timeIntervalPos);
				if (endQuote < 0)
					throw new CTKIPException();
				try {
					timeInterval = Integer.parseInt(otpModeSouceXmlSnippet.substring(timeIntervalPos, endQuote));
				} catch (NumberFormatException e) {
					throw new CTKIPException();
				}
			}

			/* In case we wanted to check the validity of the MAC */
			mac = getHexField("Mac", response);

			/* CALCULATE THE IPK */
			activationKey = CryptoUtil.deriveKey(nonce, serverNonce, modulus, 16, macAlgorithm);
			/* Compute the expected Mac */
			byte[] computedMac = CryptoUtil.computeMac(nonce, activationKey, 16, macAlgorithm);

			boolean macMatches = mac != null && mac.length >= 16;
			for (int i = 0; macMatches && i < 16; i++) {
				if (computedMac[i]!=mac[i]) {
					macMatches = false;
					break;
				}
			}

			if (macMatches==false){
				phase = -2;
				resultCode = -5;
				activationKey = null;
				throw new CTKIPException();
			}

			resultCode = 0;
			phase = 0;
			return null;
		}

		phase = -2;
		resultCode = -4;
		throw new CTKIPException();
	}

	/** findXmlField()
	 *
	 * @param field (String)
	 * @param xml (String) XML message
	 * @return XML value, or null if not found
	 */
	protected String findXmlField(String field, String xml){
		String sElement = null;
		try {
			sElement = extractElement(xml,field,1);
		} catch (Exception e) {
			sElement = null;
		}
		return sElement;
	}

	/** Extract the XML Element
	 *
	 * @param xml (String) XML message
	 * @param name (String) Field name
	 * @param index (int) Index
	 * @return value
	 * @throws Exception
	 */
	public String extractElement(String xml, String name,
			int index) throws Exception {
		String out = null;

		if (xmlParser != null) {
			out = getXmlField(name, index);
		} else {
			int offset = 0;
			String startTag = "<" + name;
			String endTag = "</" + name + ">";
			offset = 0;
			while (index > 0) {
				offset = xml.indexOf(startTag, offset);
				if (offset < 0)
					throw new Exception("ERR_FORMAT");
				else if (xml.substring(offset + startTag.length(), offset
						+ startTag.length() + 1).compareTo(" ") == 0
						|| xml.substring(offset + startTag.length(),
								offset + startTag.length() + 1).compareTo(">") == 0)
					index--;
				offset += startTag.length();
			}
			offset = xml.indexOf(">", offset);
			if (offset < 0)
				throw new Exception("ERR_FORMAT");
			int end = xml.indexOf(endTag, offset);
			if (end < 0)
				throw new Exception("ERR_FORMAT");
			offset += 1;
			out = xml.substring(offset, end);
		}
		return out;
	}

	/** buildXmlElement()
	 *
	 * @param name Tag name
	 * @param attributes Attributes
	 * @param value The XML content
	 * @return XML content
	 */
	protected String buildXmlElement(String name, String attributes,
			String value) {
		StringBuffer b = new StringBuffer("<");
		b.append(name);
		if (attributes.length()!=0)
		{
			b.append(" ");
			b.append(attributes);
		}
		b.append(">").append(value).append("</").append(name).append(">");
		return b.toString();
	}

	/** buildHexElement() */
	protected String buildHexElement(String name, String attributes,
			byte[] value) {
		return buildXmlElement(name, attributes, HexCodec.encode(value, 8));
	}

    public void setTimeWindow(int window) throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        timeWindow = window;
    }

    public void setExtensionsRequired(boolean required) throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        extensionsRequired = required;
    }

    public byte[] getActivationKey() {
        return activationKey;
    }
    
    public int getOtpMode() throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        return otpMode;
    }

    public int getTimeWindow() throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        return timeWindow;
    }

    public int getOtpLength() throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        return otpLength;
    }

    public String getHostname() throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        return hostname;
    }

    public String getKeyExpiryDate() throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        return keyExpiryDate;
    }

    public void setSessionData(String data) throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        sessionData = data;
    }

    public String getKeyId() throws CTKIPException{
    	if (phase != 0){
    		throw new CTKIPException();
    	}
    	return new String(keyId); 
    }
    
    public byte[] getTokenId() throws CTKIPException {
        if (phase != 0 || tokenId == null) {
            throw new CTKIPException();
        }
        return tokenId;
    }

    public String getOtpFormat() throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        return otpFormat;
    }

    public int getTimeInterval() throws CTKIPException {
        if (phase != 0) {
            throw new CTKIPException();
        }
        return timeInterval;
    }

}
