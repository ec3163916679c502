package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.DeviceInfoProvider;
import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.crypto.engine.CryptoManager;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.ImportedToken;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The {@code TokenImporter} class imports a token through a CT-KIP
 * provisioning session and stores it.
 *
 */
public class TokenImporter {

    private CryptoEngine crypto;
    private XmlParser xmlParser;
    private ClientConfig clientConfig;
    private com.rsa.securidlib.crypto.engine.CryptoEngine cryptoParams;
    private DeviceInfoProvider tokenSettings;
    private TokenStore tokenStorage;

    /**
     * Instantiates a token importer using a client configuration, and a crypto
     * library and token storage provided by the Client environment.
     *
     */
    public TokenImporter(CryptoEngine crypto, XmlParser xmlParser,
            ClientConfig clientConfig, com.rsa.securidlib.crypto.engine.CryptoEngine cryptoParams,
            DeviceInfoProvider tokenSettings, TokenStore tokenStore)
            throws InvalidParameterException {
        if (crypto == null || xmlParser == null || clientConfig == null
                || cryptoParams == null || tokenSettings == null
                || tokenStore == null) {
            throw new InvalidParameterException();
        }

        this.crypto = crypto;
        this.xmlParser = xmlParser;
        this.clientConfig = clientConfig;
        this.cryptoParams = cryptoParams;
        this.tokenSettings = tokenSettings;
        this.tokenStorage = tokenStore;
    }

    /**
     * The sequence for importing a token starting with an activation code
     * and expecting to return a Token on completion of the final
     * message in the sequence:
     *
     * ClientHello to ServerHello to ClientNonce to ServerFinished.
     *
     * @param  ctKipUrl (String) CT-KIP or provisioning URL
     * @param  activationCode (String) activation code for importing the token
     * @return (ImportedToken) imported Token
     * @throws InvalidParameterException
     * @throws CtkipInvalidActivationCodeLengthException
     * @throws CtkipInvalidUrlLengthException
     * @throws CtkipServerErrorException
     * @throws CtkipCommunicationException
     * @throws CtkipUntrustedCertException
     * @throws DeviceIDInaccessibleException
     * @throws InvalidDeviceBindingException
     * @throws ExpiredTokenException
     * @throws UnsupportedTokenFormatException
     * @throws CTKIPException
     * @throws TokenImportFailureException
     */
    public ImportedToken importToken(String ctKipUrl, String activationCode)
            throws InvalidParameterException,
            CtkipInvalidActivationCodeLengthException,
            CtkipInvalidUrlLengthException, CtkipServerErrorException,
            CtkipCommunicationException, CtkipUntrustedCertException,
            DeviceIDInaccessibleException, InvalidDeviceBindingException,
            ExpiredTokenException, UnsupportedTokenFormatException,
            CTKIPException, TokenImportFailureException {
        if (ctKipUrl == null || activationCode == null) {
            throw new InvalidParameterException();
        }
        if (activationCode.length() == 0) {
            throw new CtkipInvalidActivationCodeLengthException();
        }
        if (ctKipUrl.length() == 0) {
            throw new CtkipInvalidUrlLengthException();
        }

        ActivationRequest activationRequest = new ActivationRequest(this,
                tokenSettings);
        ProvisioningSession provisioningSession;
        try {
            provisioningSession = new ProvisioningSession(this.clientConfig,
                    this.crypto, this.xmlParser);
        } catch (InvalidCryptoException e) {
            throw new InvalidParameterException();
        }

        try {
            provisioningSession.start(ctKipUrl, escapeXml(activationCode),
                    activationRequest.toString());

            String serialNumber = provisioningSession.getTokenId();
            if (serialNumber == null) {
                serialNumber = "";
            }
            String guid = provisioningSession.getKeyId();
            int numDigits = provisioningSession.getOtpLength();
            int expiration = provisioningSession.getTimeWindow();
            int timeInterval = provisioningSession.getTimeInterval();
            int timeSync = provisioningSession.getOtpMode();
            String otpFormat = provisioningSession.getOtpFormat();
            if (otpFormat == null) {
                otpFormat = "";
            }
            String issuedon;
            issuedon = provisioningSession.getKeyExpiryDate();
            long expires = 0;
            if (issuedon != null && issuedon.length() >= 10) {
                // Assuming ISO 8601 format...only get the portion of the string we
                // need.
                String formatted = issuedon.substring(0, 10);
                TimeZone gmt = TimeZone.getTimeZone("GMT-0");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setTimeZone(gmt);

                java.util.Date expiresDate = df.parse(formatted);
                expires = expiresDate.getTime();
            }
            byte[] seed = provisioningSession.getSecret();

            /* Make sure the crypto manager has an engine */
            CryptoManager mgr = CryptoManager.getInstance();

            if (mgr.isEngineSet() == false) {
                try {
                    mgr.setEngine(cryptoParams);
                } catch (CryptoInitializationException e) {
                    throw new InvalidParameterException();
                }
            }

            /* Create a Secret Buffer out of the decoded seed */
            SecretBuffer secret = new SecretBuffer(seed);
            SecretBuffer.wipe(seed);

            /* Limit the serial number to 32 characters if larger */
            String trimmedSerial = serialNumber;
            if (serialNumber.length() > 32) {
                trimmedSerial = serialNumber.substring(0, 32);
            }

            ImportedToken importedToken = new ImportedToken(secret, guid,
                    trimmedSerial, expires, numDigits, timeInterval, timeSync, 0,
                    "");
            tokenStorage.validate(importedToken);

            return importedToken;
        } catch (EncryptFailException e) {
            throw new TokenImportFailureException();
        } catch (ParseException e) {
            throw new CTKIPException();
        }
    }

    private String escapeXml(String input) {
        // unescape existing entities first, then escape everything
        String output = input.replaceAll("&lt;", "<");
        output = output.replaceAll("&gt;", ">");
        output = output.replaceAll("&quot;", "\"");
        output = output.replaceAll("&apos;", "'");
        output = output.replaceAll("&amp;", "&");
        output = output.replace("&", "&amp;");
        output = output.replace("<", "&lt;");
        output = output.replace(">", "&gt;");
        output = output.replace("\"", "&quot;");
        output = output.replace("'", "&apos;");
        return output;
    }

}
