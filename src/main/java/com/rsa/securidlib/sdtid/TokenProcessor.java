package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

/**
 * Manages token file parsing and signature verification.
 */
public class TokenProcessor {

    // Static keys used in the key derivations (placeholder values).
    private static final byte[] headerKey = new byte[16];
    private static final byte[] batchKey = new byte[16];
    private static final byte[] encryptKey = new byte[16];
    private static final byte[] tokenMacKey = new byte[16];

    private byte[] tokenKey = null;

    private String certificate="MIICeTCCAWGgAwIBAgIQM0NFNTU4NTMzMDlGODEzMDANBgkqhkiG9w0BAQQFADBB"+
		"MT8wPQYDVQQDEzZTZWN1cml0eSBEeW5hbWljcyBUZWNobm9sb2dpZXMsIEluYy4g"+
		"UHJpbWFyeSBDQSBSb290IDEwHhcNMDIwNTE3MTkyMTU1WhcNMjIwNTEyMTkyMTU1"+
		"WjA0MTIwMAYDVQQDEylTZWN1cml0eSBEeW5hbWljcyBUZWNobm9sb2dpZXMgQUNF"+
		"L1NlcnZlcjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA1np1DIf3HOHAK2ah"+
		"cRzZCJsqIC1QMEqtsdanKSEn5CGtLCdLv9LbLUYo6cQxKSJtwvigpeDgBAb/UYcU"+
		"NXy/7dY7rA5WpYlsaA9h5C9qzPMBHxVGSIe5k61uUbAwdFhCMfLh776wR//VZ7cu"+
		"ypo5d3cCbvgHGwqw4ZuECbKvONMCAwEAATANBgkqhkiG9w0BAQQFAAOCAQEAq8MM"+
		"Js1SczwpfcZqn9loM+2RhFmN1IZiXyevz1VvGD9GUrlLalm/Et989zR/dVhciGXm"+
		"AAxYnV/MoZmshjXozmJgjRmfqqHLS46UJ9nLZ2BuEVcrHnn6f9meIjeMWm+Dvh+8"+
		"Vi9KJOLozYbDoaUMm+5F7ywKsUuBPRSJ1ykGJG6dOCBZlJGmM3kbZ54lRAK2TYcu"+
		"2JM21i7BKdeE9xItyabJzEk3QCsX0erY7h3V//okIfKWLh8LieoWbV4+VtrQEoiU"+
    "wyqdYswwgMOyRiKuGTkk3DhHdoqhG8SqHSxkPto42hEnpOx9j2rqcsOWosvNyfm9"+
	"nwkqJfhuJClLwOzw5Q==";

    private TokenFileReader tokenReader;
    private CryptoSuite cryptoSuite;

    public TokenProcessor(TokenFileReader tokenReader, CryptoSuite cryptoSuite) throws InvalidParameterException  {
        if ((tokenReader == null) || (cryptoSuite == null)) {
            throw new InvalidParameterException();
        }

        this.tokenReader = tokenReader;
        this.cryptoSuite = cryptoSuite;
    }

    // Verify the TokenMAC matches the mac in the token file, using macKey
    // as the MAC key and tokenMacKey as the initial chaining value.
    private void checkTokenMac(byte[] macKey, byte[] tokenMacKey)
            throws DecryptFailException, EncryptFailException, InvalidParameterException {
        if (macKey == null || tokenMacKey == null ||
                macKey.length == 0 || tokenMacKey.length == 0) {
            throw new InvalidParameterException();
        }
        verifyMac(macKey, tokenMacKey, "TKN", "TokenMAC");
    }

    // Return the token key, computing it if necessary
    private byte[] getTokenKey(SecretBuffer sb) throws DecryptFailException {
        if (tokenKey == null) {
            tokenKey = deriveTokenKey(tokenReader.getBatchId(), tokenReader.getDefaultPassword(),
                    tokenReader.getBatchGuide(), tokenReader.getEncryptedTokenKey(), sb);
        }
        return tokenKey;
    }

    // Compute the batchMac key
    private byte[] batchMac(byte[] derivedKey) throws DecryptFailException {
        String batchID = tokenReader.getBatchId();
        byte[] result = new byte[cryptoSuite.getBlockSize()];
        deriveKey(result, "BatchMAC", batchID, derivedKey, batchKey);
        return result;
    }

    // Feed one "prefix.element value" line into the MAC.
    private void feedLine (String prefix, String elementName, String value, CbcMac cmac)
            throws EncryptFailException, InvalidParameterException {
        if (prefix == null || elementName == null || cmac == null) {
            throw new InvalidParameterException();
        }
        StringBuffer line = new StringBuffer("");
        if (prefix.length() > 0) {
            line.append(prefix);
            line.append(".");
        }
        line.append(elementName).append(" ").append(value).append('\n');
        try {
                String encoding = tokenReader.getEncoding();
                byte[] bytes = line.toString().getBytes(encoding);
                if (encoding.equals("ISO-8859-1")) {
                    // Copy of the encoded bytes; the cast leaves each value as it was.
                    int len = bytes.length;
                    byte[] newBytes = new byte[len];
                    for (int i = 0; i < bytes.length; i++) {
                        newBytes[i] = bytes[i] < 0 ? (byte) (bytes[i] + 256) : bytes[i];
                    }
                    cmac.update(newBytes, len);
                } else {
                    cmac.update(bytes, bytes.length);
                }
        }
        catch (UnsupportedEncodingException e) {
                throw new EncryptFailException();
        }
    }

    // Feed one "prefix.element value" line into the signature check.
    private void signLine (String prefix, String elementName, String value, Signature sig)
            throws EncryptFailException, InvalidParameterException {
        if (prefix == null || elementName == null || value == null|| sig == null) {
            throw new InvalidParameterException();
        }

        StringBuffer line = new StringBuffer("");
        if (prefix.length() > 0) {
            line.append(prefix);
            line.append(".");
        }

        line.append(elementName).append(" ").append(value).append('\n');
        try {
            String encoding = tokenReader.getEncoding();
            byte[] bytes = line.toString().getBytes(encoding);
            if (encoding.equals("ISO-8859-1")) {
                // Copy of the encoded bytes; the cast leaves each value as it was.
                int len = bytes.length;
                byte[] newBytes = new byte[len];
                for (int i = 0; i < bytes.length; i++) {
                    newBytes[i] = bytes[i] < 0 ? (byte) (bytes[i] + 256) : bytes[i];
                }
                sig.update(newBytes, 0, len);
            } else {
                sig.update(bytes, 0,bytes.length);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new EncryptFailException();
        }
        catch (SignatureException e) {
            throw new EncryptFailException();
        }
    }

    /**
     * @param result - output of this function.
     * @param action - label placed in the first two blocks
     * @param prefix - value placed in the last two blocks
     * @param key
     * @param staticKey
     * @throws DecryptFailException
     */
    private void deriveKey(byte [] result, String action, String prefix, byte [] key, byte [] staticKey)
            throws DecryptFailException {
        // Create our string array.
        int blockSize = cryptoSuite.getBlockSize();
        // The data takes 4 blocks: 2 for the action and 2 for the prefix.
        int size = 4 * blockSize;
        int len = 0;
        byte[] data = new byte[size];

        // Set the array to 0.
        for (int i=0; i < size; i++) {
            data[i] = 0;
        }

        len = action.length();
        int newLen = 2 * blockSize;
        if (len > newLen) {
            len = newLen;
        }
        System.arraycopy(action.getBytes(), 0, data, 0, len);

        len = prefix.length();
        if (len > newLen) {
            len = newLen;
        }
        System.arraycopy(prefix.getBytes(), 0, data, newLen, len);

        /*
         * Now, compute our keys.
         */
        try {
            KeyedCipher cipher = cryptoSuite.createEncryptCipher(key, staticKey);
            byte[] currentKey = cipher.encrypt(data);

            // Take the last encrypted block.
            System.arraycopy(currentKey, 3 * blockSize, result, 0, blockSize);
        } catch (Exception e) {
			throw new DecryptFailException();
		}
    }

    // Verify the HeaderMAC of the token file.
    private void verifyMac(byte[] key, byte[] macKey) throws DecryptFailException, EncryptFailException, InvalidParameterException {
        if (key == null || macKey == null || key.length == 0 || macKey.length == 0) {
            throw new InvalidParameterException();
        }
        verifyMac(key, macKey, "TKNHeader", "HeaderMAC");
    }

    private void verifyMac(byte[] key, byte[] macKey, String prefix, String action)
            throws EncryptFailException, DecryptFailException, InvalidParameterException {
        if (key == null || macKey == null || prefix == null|| action == null || key.length == 0 || macKey.length == 0) {
            throw new InvalidParameterException();
        }
        if (!action.equals("HeaderMAC") && !action.equals("TokenMAC")) {
            throw new InvalidParameterException();
        }

        // Accumulate the MAC, then compare it with the value stored in the file.
        int len = cryptoSuite.getBlockSize();
        byte[] overKey = new byte[len];

        CbcMac mac = new CbcMac(cryptoSuite);
        mac.init(key, macKey);

        byte[] accumulate = accumulateMac("", prefix, mac);
        String encryptedString = ((action.equals("HeaderMAC")) ? tokenReader.getHeaderMac() : tokenReader.getTokenMac());
        byte[] encrypted;
        try {
            encrypted = encryptedString.getBytes(tokenReader.getEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new DecryptFailException();
        }
        byte[] decrypted;
        decrypted = codec.Base64Codec.decode(encrypted);
        for(int i = 0; i < len; i++) {
            if (decrypted[i] != accumulate[i]) {
                throw new DecryptFailException();
            }
        }
    }

    // Check for a matching certificate.
    // Return true if the certificate matches our known certificate.
    private boolean matchesCertificate(String xmlSignature)
    {
        return ((xmlSignature != null) &&
                (xmlSignature.compareTo(certificate) == 0));
    }

    // Generate the TokenKey.
    private byte[] deriveTokenKey(String batchID, String serialNumber,
                                  String batchGuide, String seedDeliveryParameters, SecretBuffer tokenPassword)
            throws DecryptFailException {
        int blockSize = cryptoSuite.getBlockSize();
        int wordSize = cryptoSuite.getBlockSize();
        byte[] key = new byte[blockSize];
        byte[] data = new byte[wordSize * 5];
        byte[] arr1 = new byte[blockSize];

        try {
            int i, y, z;
            int len;

            /*
             * Create our static key.
             */
            y = 0;
            byte[] batchBytes = new byte[blockSize];
            System.arraycopy(batchID.getBytes(), y, batchBytes, 0, batchID.length());

            byte[] batchBytes1 = new byte[blockSize];
            System.arraycopy(batchBytes, 0, batchBytes1, 0, blockSize);

            byte[] ivec = new byte[wordSize];
            CbcMac cbcMac = new CbcMac(cryptoSuite);
            cbcMac.init(batchBytes1, ivec);
            byte[] pWord = tokenPassword.decrypt();
            // Without a password, the second value is used in its place.
            if (pWord == null || pWord.length == 0) {
                z = 0;
                len = serialNumber.length();
                if (len > 32) {
                    len = 32;
                }
                System.arraycopy(serialNumber.getBytes(), z, data, 0, len);
            } else {
                len = pWord.length;
                if (len > 32) {
                    len = 32;
                }
                System.arraycopy(pWord, 0, data, 0, len);
                // Clear the array!
                SecretBuffer.wipe(pWord);
            }
            z = 32; // offset 32
            len = batchGuide.length();
            if (len > 32) {
                len = 32;
            }
            System.arraycopy(batchGuide.getBytes(), y, data, z, len);

            // The body section
            int k;
            int tkLocOfsSegLo = 0;
            int tkLocOfsAddr = 0;

            for (i = 0; i < 1000; i++) {
                // A 16-bit counter in bytes 78 and 79 of the data.
                data[79] = (byte) tkLocOfsAddr;
                data[78] = (byte) tkLocOfsSegLo;
                tkLocOfsAddr += 1;
                if (tkLocOfsAddr == 256) {
                    tkLocOfsAddr = 0;
                    tkLocOfsSegLo += 1;
                }

                // Reset
                cbcMac.reset();
                // MAC the whole data array.
                cbcMac.update(data, data.length);
                byte[] hashedBlock = cbcMac.finish();

                // Xor the MAC into the key.
                for (k = 0; k < blockSize; k++) {
                    key[k] ^= hashedBlock[k];
                }
            }
            /*
             * At this point, we have the static key.
             */

            /*
             * Initialize our data array with the key derivation action
             */
            byte[] wData = new byte[wordSize];

            // Get the actual token id
            byte[] tknData = codec.Base64Codec.decode(seedDeliveryParameters.getBytes());

            /*
             * Initialize our data array
             */
            byte[] seedData = new byte[wordSize];

            // Then "secret" string
            byte[] secretWord = new byte[]{0x23, 0x53, 0x1B, 0x6A, 0x34, 0x58, 0x70, 0x5D};

            // Set the array to 0.
            for (i = 0; i < wordSize; i++) {
                seedData[i] = 0;
            }

            System.arraycopy(secretWord, 0, seedData, 0, wordSize / 2);

            int tlen = (batchID.length() < 8 ? batchID.length() : 8);
            System.arraycopy(batchID.getBytes(), 0, seedData, wordSize / 2, tlen);

            // Using the static key, decrypt the token key data.
            KeyedCipher wcbc = cryptoSuite.createDecryptCipher(key, seedData);
            byte[] worker = wcbc.decrypt(tknData);

            wData = worker;

            return wData;
        }
        catch (Exception e) {
            throw new DecryptFailException();
        } finally {
            try {
                SecretBuffer.wipe(data);
            } catch (InvalidParameterException e) {
                throw new DecryptFailException();
            } catch (EncryptFailException e) {
                throw new DecryptFailException();
            }
        }
    }

    // Decrypts the base64 seed (after its first character) with the given key.
    // The IV is half a block of the second value followed by "Seed".
    private byte[] decryptSeedWithKey(String serial, String base64Seed, byte[] tokenKey) throws DecryptFailException {
        int blockSize = cryptoSuite.getBlockSize();
        int wordSize = cryptoSuite.getBlockSize();
        byte[] data = new byte[wordSize];

        try {
            byte[] arr = codec.Base64Codec.decode(serial.substring(1).getBytes());

            /*
             * Initialize our data array
             */
            byte[] extData = new byte[wordSize];

            // Then "Seed" string
            byte[] secret = new byte[] {0x53, 0x65, 0x65, 0x64, 0x0, 0x0, 0x0, 0x0};

            // Set the array to 0.
            for (int i = 0; i < wordSize; i++) {
                extData[i] = 0;
            }
            // Half a block of the second value, then the string "Seed".
            System.arraycopy(base64Seed.getBytes(), 0, extData, 0, wordSize / 2);
            System.arraycopy(secret, 0, extData, wordSize / 2, wordSize / 2);

            // Decrypt the seed with the given key.
            KeyedCipher topCbc;
            topCbc = cryptoSuite.createDecryptCipher(tokenKey, extData);
            byte[] result = new byte[blockSize];
            result = topCbc.decrypt(arr);

            return result;
        }
        catch (Exception e) {
            throw new DecryptFailException();
        }
    }

    // Derive the TokenEncrypt key from the token key.
    private byte[] encryptToken(byte[] batchMac) throws DecryptFailException {
        byte[] result = new byte[cryptoSuite.getKeySize()];
        String seedDela = tokenReader.getTokenId();

        deriveKey(result, "TokenEncrypt", seedDela, batchMac, encryptKey);
        return result;
    }

    // Derive the TokenMAC key from the token key.
    private byte[] tokenMac(byte[] batchMac) throws DecryptFailException {
        String seedDelivParams = tokenReader.getTokenId();
        byte[] result = new byte[cryptoSuite.getKeySize()];

        deriveKey(result, "TokenMAC", seedDelivParams, batchMac, tokenMacKey);
        return result;
    }

    // Verify the file's signature, unless the file carries the built-in certificate.
    public void verifySignatures()
            throws DecryptFailException, EncryptFailException, InvalidParameterException {
        String certificate = tokenReader.getCertificate();
        if (certificate == null) {
            throw new DecryptFailException();
        }
        boolean match = matchesCertificate(certificate);
        try {
            if (!match) {
                byte[] tempcert = codec.Base64Codec.decode(certificate);
                ByteArrayInputStream bais = new ByteArrayInputStream(tempcert);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate cer = cf.generateCertificate(bais);
                Signature sig= Signature.getInstance("SHA1withRSA");
                sig.initVerify(cer);
                Vector newRecs = null;
                String[] attribs;

                attribs = new String[2];
                attribs[0] = "TKNHeader";
                attribs[1] = "TKN";
                newRecs = tokenReader.getRecords("", attribs, true);
                for (int i = 0; i < newRecs.size(); i++) {
                    TokenRecord sys = (TokenRecord)newRecs.get(i);
                    signLine(sys.getPrefix(), sys.getName(), sys.getValue(), sig);
                }

                String sigb64 = tokenReader.getSignature();
                if (sigb64 == null) {
                    throw new DecryptFailException();
                }
                byte[] signature = codec.Base64Codec.decode(sigb64);
                if (!sig.verify(signature,0,signature.length)) {
                    throw new DecryptFailException();
                }
            }
        }
        catch (SignatureException e) {
            throw new DecryptFailException();
        }
        catch (CertificateException e) {
            throw new DecryptFailException();
        }
        catch (InvalidKeyException e) {
            throw new DecryptFailException();
        }
        catch (NoSuchAlgorithmException e) {
            throw new DecryptFailException();
        }
    }

    public void verifyToken(SecretBuffer sb) throws DecryptFailException,
            EncryptFailException, InvalidParameterException {
        byte[] batchkey = new byte[cryptoSuite.getBlockSize()];
        byte[] derivedKey = getTokenKey(sb);

        // Use the BatchMAC key to check the header.
        verifyMac(batchMac(derivedKey), batchKey);

        // Use the TokenMAC key to check the token.
        checkTokenMac(tokenMac(derivedKey), tokenMacKey);

    }

    // Decrypt the seed with the TokenEncrypt key derived from the token key.
    public byte[] decryptSeed(String serial, String base64Seed, SecretBuffer sb) throws DecryptFailException {
        byte[] tokenKey = getTokenKey(sb);
        byte[] batchMacKey = encryptToken(tokenKey);
        return decryptSeedWithKey(serial, base64Seed, batchMacKey);
    }

    public byte[] accumulateMac(String prefix, String action, CbcMac cmac)
            throws InvalidParameterException, EncryptFailException {
        if (action == null){
            throw new InvalidParameterException();
        }
        Vector newRecs;
        String[] attribs;

        attribs = new String[1];
        attribs[0] = action;
        newRecs = tokenReader.getRecords(prefix, attribs, false);
        for (int i = 0; i < newRecs.size(); i++) {
            TokenRecord sys = (TokenRecord)newRecs.get(i);
            feedLine(sys.getPrefix(), sys.getName(), sys.getValue(), cmac);
        }
        int len = cryptoSuite.getBlockSize();
        byte[] n = new byte[len];
        return cmac.finish();
    }


}
