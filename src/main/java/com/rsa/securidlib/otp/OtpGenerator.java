/*
 * Builds one time-based code per call to generate, after the setters have filled in the fields.
 * The key, state and serial must be set first, and generate wipes and clears the key when it ends,
 * so each call needs a fresh setKey. The step from the OtpState is packed with the settings into a
 * time block, which is encrypted, XORed with the serial block and encrypted again. The last block
 * is then cut down to a decimal code.
 */
package com.rsa.securidlib.otp;

import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based tokencode generator. The token's root seed is the AES key; the code is a CBC-MAC over
 * two blocks: the time block (interval step, version, digits, interval) and the serial number block,
 * into which the PIN (the generator's "seed") is mixed in extended mode. Mode 1 makes the next
 * interval's code. The MAC is cut down to the token's number of decimal digits.
 */
public class OtpGenerator {
    private static final int BLOCK = 16;

    private int digits;
    private int interval;
    /**
     * Read only in extended mode, where its decrypted bytes are mixed into the serial block.
     */
    private SecretBuffer seed;
    private int offset;
    private OtpState state;
    private int version;
    private boolean extended;
    private String serial;
    private byte[] key;

    public void setDigits(int digits) {
        this.digits = digits;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setSeed(SecretBuffer seed) {
        this.seed = seed;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setState(OtpState state) {
        this.state = state;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /** The key is copied; the caller may wipe its array at once. */
    public void setKey(byte[] key) {
        this.key = key == null ? null : key.clone();
    }

    public String generate(int mode) throws InvalidParameterException, DecryptFailException, EncryptFailException {
        // The state's interval must be positive because getStep divides by it, while the
        // generator's own interval only goes into the time block. A second call without a new
        // setKey fails here, because the key is cleared at the end of each call.
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32) || state == null
                || serial == null || interval <= 0 || state.getInterval() <= 0 || digits <= 0 || digits > 9 || (mode != 0 && mode != 1)) {
            throw new InvalidParameterException();
        }
        // Example: a state time of 90000 ms, interval 30 and offset 0 give step 3, and mode 1
        // makes it 4.
        long step = state.getStep(offset) + mode;

        byte[] timeBlock = new byte[BLOCK];
        for (int i = 0; i < 8; i++) {
            timeBlock[i] = (byte) (step >>> (56 - 8 * i));
        }
        timeBlock[8] = (byte) version;
        timeBlock[9] = (byte) digits;
        timeBlock[10] = (byte) (interval >>> 8);
        timeBlock[11] = (byte) interval;

        byte[] serialBlock = new byte[BLOCK];
        // getBytes uses the platform default charset. Bytes past the sixteenth are dropped, and a
        // shorter serial leaves zeros after it.
        byte[] serialBytes = serial.getBytes();
        System.arraycopy(serialBytes, 0, serialBlock, 0, Math.min(serialBytes.length, BLOCK));
        if (extended && seed != null) {
            byte[] pin = seed.decrypt();
            if (pin != null) {
                for (int i = 0; i < pin.length; i++) {
                    // The PIN wraps round the block: a 20-byte PIN XORs its last four bytes into
                    // bytes 0 to 3 again.
                    serialBlock[i % BLOCK] ^= pin[i];
                }
                SecretBuffer.wipe(pin);
            }
        }

        byte[] mac;
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            mac = aes.doFinal(timeBlock);
            for (int i = 0; i < BLOCK; i++) {
                mac[i] ^= serialBlock[i];
            }
            mac = aes.doFinal(mac);
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        } finally {
            SecretBuffer.wipe(serialBlock);
            // Runs on success and on failure alike, so the key lasts for one call only.
            SecretBuffer.wipe(key);
            key = null;
        }

        // The low nibble of the last byte picks where to read. It is capped at 12 so that four
        // bytes fit, and the top bit is masked off to keep a 31-bit value.
        int at = mac[BLOCK - 1] & 0x0f;
        if (at > BLOCK - 4) {
            at = BLOCK - 4;
        }
        long value = ((mac[at] & 0x7fL) << 24) | ((mac[at + 1] & 0xffL) << 16)
                | ((mac[at + 2] & 0xffL) << 8) | (mac[at + 3] & 0xffL);
        long modulus = 1;
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        // With 6 digits the modulus is 1000000: 1234567890 becomes 567890, and 42 is padded to
        // 000042.
        StringBuilder code = new StringBuilder(Long.toString(value % modulus));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }
}
