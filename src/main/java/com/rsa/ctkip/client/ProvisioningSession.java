/*
 * Runs a two-round CT-KIP exchange over HTTP POST. start takes the ClientHello from CtkipClient
 * and splices the trigger XML in before its closing tag. It posts that, parses the reply, and
 * posts the message the parse returns; the second reply must yield nothing more. The getters read
 * token parameters and the seed from the same CtkipClient, so they depend on start having
 * finished. One connection object serves both posts and is disconnected after each.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.crypto.CtKipConstants;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLException;

/**
 * One CT-KIP provisioning run against a server: posts the ClientHello (with the activation code
 * as the initialization trigger and the device's platform info), answers the ServerHello with the
 * ClientNonce, and reads the token from the ServerFinished. The token's seed is the key both sides
 * derive from the nonces.
 */
class ProvisioningSession {
    private final ClientConfig connection;
    private final CtkipClient client;
    private String tokenId;

    ProvisioningSession(ClientConfig connection, CryptoEngine crypto, XmlParser xmlParser) throws InvalidCryptoException {
        this.connection = connection;
        this.client = new CtkipClient(crypto);
    }

    /**
     * Sends one UTF-8 XML body and returns the whole response as text. A status other than 200
     * fails as a server error, an SSLException as an untrusted certificate, and other I/O errors
     * as a communication error. The finally block disconnects in every case and swallows a
     * disconnect failure, so it does not hide the first exception.
     */
    private String post(String url, String message) throws CTKIPException {
        try {
            connection.open(url);
            connection.setPostMethod();
            connection.setHeader("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = connection.openOutputStream();
            out.write(message.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new CtkipServerErrorException();
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads 4096-byte chunks until read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (SSLException e) {
            throw new CtkipUntrustedCertException();
        } catch (IOException e) {
            throw new CtkipCommunicationException();
        } finally {
            try {
                connection.disconnect();
            } catch (IOException ignored) {
                // nothing was opened
            }
        }
    }

    void start(String url, String activationCode, String activationRequest)
            throws CTKIPException, InvalidParameterException, EncryptFailException {
        String hello = client.buildClientHello();
        String trigger = "<" + CtKipConstants.ctKipTrigger + " xmlns=\"\"><" + CtKipConstants.initializationTrigger + ">"
                + activationCode + "</" + CtKipConstants.initializationTrigger + ">" + activationRequest
                + "</" + CtKipConstants.ctKipTrigger + ">";
        // Inserts the trigger just before the last closing ClientHello tag, so it becomes the
        // hello's final child. The activation code and request go in verbatim.
        hello = hello.substring(0, hello.lastIndexOf("</ClientHello>")) + trigger + "</ClientHello>";
        // The parse of the first reply returns the next message to post, and that message is sent
        // as the second request.
        String clientNonce = client.parseServerResponse(post(url, hello));
        // After the ServerFinished the exchange must be over. Any further message from the second
        // parse is treated as failure.
        if (client.parseServerResponse(post(url, clientNonce)) != null) {
            throw new CTKIPException();
        }
        // new String decodes the token ID bytes with the platform default charset.
        tokenId = new String(client.getTokenId());
    }

    String getTokenId() {
        return tokenId;
    }

    String getKeyId() throws CTKIPException {
        return client.getKeyId();
    }

    int getOtpLength() throws CTKIPException {
        return client.getOtpLength();
    }

    int getTimeWindow() throws CTKIPException {
        return client.getTimeWindow();
    }

    int getTimeInterval() throws CTKIPException {
        return client.getTimeInterval();
    }

    int getOtpMode() throws CTKIPException {
        return client.getOtpMode();
    }

    String getOtpFormat() throws CTKIPException {
        return client.getOtpFormat();
    }

    String getKeyExpiryDate() throws CTKIPException {
        return client.getKeyExpiryDate();
    }

    byte[] getSecret() {
        return client.getActivationKey();
    }
}
