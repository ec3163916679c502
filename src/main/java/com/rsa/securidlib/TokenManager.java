package com.rsa.securidlib;

import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.StorageInitializationException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.otp.OtpGenerator;
import com.rsa.securidlib.otp.OtpState;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.ImportedToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

import java.util.Enumeration;

/**
 * Singleton class for managing tokens.  Allows for adding, removing, listing, updating and
 * renaming tokens, and generating OTPs.
 */
public final class TokenManager {

    private static TokenManager instance;
    private TokenStorage storage = null;
    private CryptoEngine entropy = null;
    private OtpState otpState = new OtpState();

    private TokenManager() {

    }

    /**
     * Checks String for null or 0-length.
     *
     * @param str String to check
     * @throws InvalidParameterException if str is null or 0-length
     */
    private void requireNonEmpty(final String str) throws InvalidParameterException {
        if (str != null && str.length() != 0) {
            return;
        }
        throw new InvalidParameterException();
    }

    /**
     * Tests each byte to see if it is alphanumeric, either digits or letters.
     *
     * @param pin to be checked
     * @return true if alphanumeric, false if not alphanumeric
     */
    private boolean isAlphanumeric(final byte[] pin) {
        for (int i = 0; i < pin.length; i++) {
            if ((pin[i] < '0' || pin[i] > '9') && (pin[i] < 'a' || pin[i] > 'z') && (pin[i] < 'A' || pin[i] > 'Z')) {
                return false;
            }
        }
        return true;
    }

    private int secondsUntilNextInterval(final long time, final int interval) throws InvalidParameterException {
        if (interval <= 0) {
            throw new InvalidParameterException();
        }

        // Seconds since midnight UTC modulo the interval, counted down; with interval 60 and time
        // 90,500 ms the result is 60 - 30 = 30, and an exact boundary gives the full interval
        // rather than 0.
        return interval - (int) ((time % (86400L * 1000L) / 1000) % interval);
    }

    /**
     * Singleton instance accessor.
     *
     * @return Singleton instance if successful.
     */
    public synchronized static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    private String generateOtpDigits(final SecretBuffer protectedSeedBuffer, final TokenMetadata metadata,
                                   final SecretBuffer protectedPin, final int pinmode, final long time)
            throws InvalidParameterException, DecryptFailException, EncryptFailException {
        if (protectedSeedBuffer == null || metadata == null || protectedPin == null) {
            throw new InvalidParameterException();
        }

        OtpGenerator otpGen = new OtpGenerator();
        int tokenLength = metadata.getLength();
        int[] fullOtpDigits = new int[tokenLength];
        otpGen.setDigits(tokenLength);
        byte[] pin = protectedPin.decrypt();
        byte[] trimmedPin;

        // chop pin if numeric
        if (pin.length > tokenLength && metadata.getType() == 33) {
            trimmedPin = new byte[tokenLength];
            System.arraycopy(pin, pin.length - tokenLength, trimmedPin, 0, tokenLength);
        } else {
            trimmedPin = new byte[pin.length];
            System.arraycopy(pin, 0, trimmedPin, 0, pin.length);
        }

        // The decrypted PIN is wiped as soon as the trimmed copy exists; the trimmed copy is wiped
        // only after the digits are combined below.
        SecretBuffer.wipe(pin);
        otpGen.setInterval(metadata.getInterval());
        otpGen.setSeed(new SecretBuffer(trimmedPin));
        otpGen.setOffset(0);
        otpState.setTime(time);
        otpState.setInterval(metadata.getInterval());
        otpGen.setState(otpState);
        otpGen.setVersion(1);
        otpGen.setExtended(true);
        otpGen.setSerial(metadata.getSerialNumber());
        byte[] bytes = protectedSeedBuffer.decrypt();
        otpGen.setKey(bytes);
        // The key is wiped right after it is handed to the generator.
        SecretBuffer.wipe(bytes);
        byte[] digitCharArray = otpGen.generate(pinmode).getBytes();
        // Assumes generate returns exactly tokenLength ASCII digits; more would overflow
        // fullOtpDigits.
        for (int i = 0; i < digitCharArray.length; i++){
            fullOtpDigits[i] = digitCharArray[i] - '0';
        }
        StringBuffer fullOtp = new StringBuffer();

        // Add digits
        if (metadata.getType() == 33) {
            addDigits(trimmedPin, fullOtpDigits);
        } else if (metadata.getType() == 31) {
            boolean nonzero = false;
            for (int i = 0; i < trimmedPin.length; i++) {
                if (trimmedPin[i] != (byte) '0') {
                    nonzero = true;
                    break;
                }
            }

            // Add PIN to beginning of OTP
            if (nonzero == true) {
                fullOtp.append(new String(trimmedPin));
            }
        }

        SecretBuffer.wipe(trimmedPin);

        for (int i = 0; i < tokenLength; i++) {
            fullOtp.append(fullOtpDigits[i]);
        }

        return fullOtp.toString();
    }

    /**
     * Adds PIN digits to the code's rightmost digits modulo 10 without carry; for example code 999
     * with PIN 12 gives 901. The PIN must be no longer than the code, which the trimming above
     * ensures for type 33.
     */
    private void addDigits(final byte[] pin, final int[] fullOtpDigits) {
        if (pin.length > 0) {
            for (int pind = pin.length - 1, fotpd = fullOtpDigits.length - 1; pind >= 0;
                 pind--, fotpd--) {
                int pinDigit = (char) pin[pind] - 48;
                fullOtpDigits[fotpd] = (byte) ((fullOtpDigits[fotpd] + pinDigit) % 10);
            }
        }
    }

    private boolean isNumeric(final byte[] pin) {
        for (int i = 0; i < pin.length; i++) {
            if (pin[i] < '0' || pin[i] > '9') {
                return false;
            }
        }
        return true;
    }

    private ImportedToken findToken(final String serial)
            throws InvalidParameterException, DatabaseException, TokenNotFoundException,
            EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
        ensureOpen();
        requireNonEmpty(serial);
        return storage.getToken(serial);
    }

    /**
     * Checks to see if the storage has been initialized.
     */
    private void ensureOpen() throws DatabaseException {
        if (storage == null) {
            throw new DatabaseException();
        }
    }

    /**
     * Lists all of the tokens in the storage.
     *
     * @return a list of all imported tokens in the form of an Enumeration.
     */
    public Enumeration listTokens()
            throws DatabaseException, InvalidParameterException, EncryptFailException,
            DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
        ensureOpen();
        return storage.getTokens();
    }

    /**
     * Updates a token that is already in storage.
     *
     * @param token to update
     */
    public void updateToken(final ImportedToken token)
            throws DecryptFailException, InvalidParameterException, DatabaseException,
            EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
        if (storage == null) {
            throw new DatabaseException();
        }

        if (token == null) {
            throw new InvalidParameterException();
        }

        storage.replaceAllTokens(token);
    }

    /**
     * Generates an OTP Code based on specified time
     *
     * @param serial id of token to generate code
     * @param pin user-entered PIN or password
     * @param time Time in milliseconds
     * @return OTP for time
     */
    public Otp generateOtp(final String serial, final SecretBuffer pin, final long time, boolean testMode)
            throws InvalidParameterException, DecryptFailException,
            DatabaseException, TokenNotFoundException, EncryptFailException,
            InvalidPinException, InvalidPinLengthException, CryptoInitializationException,
            DeviceIDInaccessibleException {
        // Check inputs valid
        if (serial == null || pin == null || time < 0) {
            throw new InvalidParameterException();
        }

        // Check pin length
        byte[] pinBytes = pin.decrypt();
        // An empty PIN is allowed; otherwise the length must be 4 to 8.
        if (pinBytes == null || pinBytes.length > 8 || (pinBytes.length > 0 && pinBytes.length < 4)) {
            throw new InvalidPinLengthException();
        }

        // Find token
        ImportedToken importedToken = findToken(serial);
        if (importedToken == null) {
            throw new TokenNotFoundException();
        }

        // Check pin characters valid
        TokenMetadata metadata = importedToken.getMetadata();
        int pinType = metadata.getType();
        if (pinType == 33) { // numeric PIN
            if (!isNumeric(pinBytes)) {
                // The decrypted PIN is wiped on every exit path, including the rejections.
                SecretBuffer.wipe(pinBytes);
                throw new InvalidPinException();
            }
        } else if (pinType == 31) { // alphanumeric PIN
            if (!isAlphanumeric(pinBytes)) {
                SecretBuffer.wipe(pinBytes);
                throw new InvalidPinException();
            }
        }

        SecretBuffer.wipe(pinBytes);

        // Calculate time remaining
        int timeRemaining = secondsUntilNextInterval(time, metadata.getInterval());

        // Generate OTP
        SecretBuffer protectedSeedBuffer = importedToken.decrypt();
        // The SecretBuffer pin is passed in its encrypted form and decrypted again inside
        // generateOtpDigits.
        String otp = generateOtpDigits(protectedSeedBuffer, metadata, pin, testMode? 1 : 0, time);
        // The decrypted seed is only destroyed on success; an exception in generateOtpDigits skips
        // this call.
        protectedSeedBuffer.destroy();

        return new Otp(otp, timeRemaining);
    }

    /**
     * Storage can be set only once; a later different non-null storage is silently ignored, and
     * passing the current storage throws.
     */
    public void setStorage(final TokenStorage storage) throws InvalidParameterException, StorageInitializationException {
        if (storage == this.storage) {
            throw new StorageInitializationException();
        }
        if (storage == null) {
            throw new InvalidParameterException();
        }
        if (this.storage == null) {
            this.storage = storage;
        }
    }

    /**
     * Adds new token to storage.
     *
     * @param token token to be imported.
     */
    public void addToken(final ImportedToken token)
            throws DecryptFailException, InvalidParameterException, DatabaseException,
            EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
        if (this.storage == null) {
            throw new DatabaseException();
        }
        if (token == null) {
            throw new InvalidParameterException();
        }
        this.storage.addToken(token);
    }

    /**
     * Removes token from storage, via serial id
     *
     * @param serial id of token to remove
     */
    public void removeToken(final String serial) throws InvalidParameterException,
            DatabaseException, TokenNotFoundException {
        ensureOpen();
        requireNonEmpty(serial);
        storage.removeToken(serial);
    }

    /**
     * Renames token in storage via serial id
     *
     * @param serial id of token to be renamed
     * @param newNickname token nickname
     */
    public void renameToken(final String serial, final String newNickname)
            throws InvalidParameterException, DatabaseException, TokenNotFoundException,
            EncryptFailException, DecryptFailException, CryptoInitializationException,
            DeviceIDInaccessibleException {
        // Arguments are checked before the storage, so bad input reports InvalidParameterException
        // even when no storage is set.
        requireNonEmpty(serial);
        if (newNickname == null) {
            throw new InvalidParameterException();
        }

        ensureOpen();
        ImportedToken importedToken = findToken(serial);
        if (importedToken == null) {
            throw new TokenNotFoundException();
        }

        // The nickname is changed on the fetched object, then passed to storage to persist under
        // the same serial.
        importedToken.getMetadata().setNickname(newNickname);
        storage.updateToken(serial, importedToken);
    }
}
