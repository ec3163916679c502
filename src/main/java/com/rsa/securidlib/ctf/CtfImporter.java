package com.rsa.securidlib.ctf;

import com.rsa.securidlib.android.TokenValidator;
import com.rsa.securidlib.android.crypto.TokenCodec;
import com.rsa.securidlib.android.device.AndroidStorage;
import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.crypto.engine.CryptoManager;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.digest.Digest;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.ImportedToken;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Imports a token from its compressed text form (CTF): decimal digits (dashes and spaces are
 * ignored) whose last four are a typing checksum over the rest. The rest is a number whose bytes
 * are: format 1, serial (length and ASCII), expiry (UTC ms, 8 bytes), digits, interval, PIN type,
 * OTP mode, the seed encrypted (AES, TokenCodec) with the digest of password and serial, two bytes
 * of the digest of key and seed to tell a wrong password, and the device binding (UTF-8, to the end).
 */
public class CtfImporter {
    private final TokenCodec cipher;
    private final TokenValidator validator;

    /** The device's binding is checked by the validator, which reads the device's IDs itself. */
    public CtfImporter(AndroidStorage device, TokenCodec cipher, TokenValidator validator) {
        this.cipher = cipher;
        this.validator = validator;
    }

    /** The typing checksum of a digit string: its digits weighted by position, modulo 9973. */
    static int checksum(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            sum = (sum + (digits.charAt(i) - '0') * (i + 1)) % 9973;
        }
        return sum;
    }

    public ImportedToken importToken(String ctf, SecretBuffer password) throws SecurIDLibException {
        String text = ctf.replace("-", "").replace(" ", "").trim();
        if (text.length() < 10 || !text.matches("[0-9]+")) {
            throw new InvalidCtfFormatException();
        }
        String body = text.substring(0, text.length() - 4);
        if (Integer.parseInt(text.substring(text.length() - 4)) != checksum(body)) {
            throw new CtfTypoChecksumException();
        }
        byte[] payload = new BigInteger(body).toByteArray();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            if (in.readUnsignedByte() != 1) {
                throw new InvalidCtfFormatException();
            }
            byte[] serial = new byte[in.readUnsignedByte()];
            in.readFully(serial);
            long expiry = in.readLong();
            int digits = in.readUnsignedByte();
            int interval = in.readUnsignedByte();
            int pinType = in.readUnsignedByte();
            int mode = in.readUnsignedByte();
            byte[] encryptedSeed = new byte[in.readUnsignedByte()];
            in.readFully(encryptedSeed);
            byte[] check = new byte[2];
            in.readFully(check);
            byte[] binding = new byte[in.available()];
            in.readFully(binding);

            byte[] pass = password.decrypt();
            byte[] keyInput = new byte[(pass == null ? 0 : pass.length) + serial.length];
            if (pass != null) {
                System.arraycopy(pass, 0, keyInput, 0, pass.length);
                SecretBuffer.wipe(pass);
            }
            System.arraycopy(serial, 0, keyInput, keyInput.length - serial.length, serial.length);
            byte[] key = new Digest().digest(keyInput);
            SecretBuffer.wipe(keyInput);
            byte[] seed;
            try {
                seed = cipher.decrypt(encryptedSeed, key);
            } catch (DecryptFailException e) {
                throw new CtfPasswordIncorrectException();
            }
            byte[] both = new byte[key.length + seed.length];
            System.arraycopy(key, 0, both, 0, key.length);
            System.arraycopy(seed, 0, both, key.length, seed.length);
            boolean match = Arrays.equals(check, Arrays.copyOf(new Digest().digest(both), 2));
            SecretBuffer.wipe(both);
            SecretBuffer.wipe(key);
            if (!match) {
                SecretBuffer.wipe(seed);
                throw new CtfPasswordIncorrectException();
            }
            if (!CryptoManager.getInstance().isEngineSet()) {
                CryptoManager.getInstance().setEngine(cipher);
            }
            SecretBuffer secret = new SecretBuffer(seed);
            SecretBuffer.wipe(seed);
            ImportedToken token = new ImportedToken(secret, "", new String(serial, "US-ASCII"), expiry, digits,
                    interval, mode, pinType, new String(binding, "UTF-8"));
            validator.validate(token);
            return token;
        } catch (IOException e) {
            throw new InvalidCtfFormatException();
        }
    }
}
