/*
 * Adds an optional encryption layer between a downstream consumer and an upstream write stream.
 * Before stream mode, every packet carries a one-byte command header: incoming packets are
 * dispatched on it, and outgoing ones get 0 (plain) or 1 (encrypted) prepended. Peer commands can
 * request the session seed or switch to stream mode, after which headers are dropped and data is
 * XOR-chained only while encryption is on. The read and write directions keep separate chaining
 * bytes, and both start from the same seed-derived value.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.net.ProtocolException;

public final class EncryptProtocolDriver extends ProtocolDriver {
    private static final ProtocolDriverParameters MODULE_PARAMETERS =
            new ProtocolDriverParameters("Encryption", 1, 1, "PDCRYPT1", 11);
    private static final boolean DEFAULT_ENABLED = false;
    private static final int ENCRYPTION_LEVEL = 1;
    /**
     * Set by a successful PermCrypt or OffCrypt handshake; nothing in this class clears it.
     */
    private boolean gbStreamMode = false;
    private boolean gbEncryptOn = false;
    /**
     * These hold the last ciphertext byte seen in each direction, so consecutive packets form one
     * continuous chain rather than restarting at each call.
     */
    private byte lastReadByte;
    private byte lastWrittenByte;
    private byte gSeed;
    
    public EncryptProtocolDriver() {
        super(DEFAULT_ENABLED, MODULE_PARAMETERS);
        byte seed = (byte) HdxUtil.nextRandomInt();
        this.gSeed = seed;
        this.lastReadByte = (byte) (seed | 0x43);
        this.lastWrittenByte = (byte) (seed | 0x43);
    }
    
    private void handleHeaderedPacket(byte[] buffer, int offset, int length) throws Exception {
        // Masking gives 0..255, so a negative byte reaches the default case.
        int cmdByte = buffer[offset] & 0xFF;
        switch(cmdByte) {
            case 0: {
                gConsumer.consumeData(buffer, offset + 1, length - 1);
                return;
            }
            case 1: {
                this.unencrypt(buffer, offset + 1, length - 1);
                gConsumer.consumeData(buffer, offset + 1, length - 1);
                return;
            }
            case 2: {
                // The seed is written straight to gWriteStream, bypassing this class's header and
                // encryption, and only then is encryption switched on.
                this.writeCryptSessionKey();
                this.gbEncryptOn = true;
                return;
            }
            case 3:
            case 4:
            case 5: {
                throw new ProtocolException("unknown cmd byte(" + cmdByte + ")");
            }
            case 6: {
                this.handleCryptStreamMode(false, buffer, offset + 1, length - 1);
                return;
            }
            case 7: {
                this.handleCryptStreamMode(true, buffer, offset + 1, length - 1);
                return;
            }
            default: {
                throw new ProtocolException("unknown cmd byte(" + cmdByte + ")");
            }
        }
    }
    
    private void unencrypt(byte[] buffer, int offset, int length) {
        this.lastReadByte = NativeDecryptor.unencrypt(buffer, offset, length, this.gSeed, this.lastReadByte);
    }
    
    private void writeCryptSessionKey() throws Exception {
        byte[] msg = new byte[3];
        msg[0] = 4;
        msg[1] = 0;
        msg[2] = this.gSeed;
        gWriteStream.writeBytes(msg, 0, msg.length);
    }
    
    private synchronized void handleCryptStreamMode(boolean encrypt, byte[] buffer, int offset, int length) throws Exception {
        this.unencrypt(buffer, offset, length);
        // The last nine decrypted bytes must spell the handshake token; "OffCrypt " has a trailing
        // space to reach nine characters. A failed check throws after lastReadByte has already
        // advanced.
        String token = new String(buffer, offset + length - 9, 9);
        byte[] msg = new byte[length + 1];
        System.arraycopy(buffer, offset, msg, 1, length);
        // The decrypted payload is echoed back, re-encrypted on the write chain, behind a command
        // byte that matches the one received.
        this.encrypt(msg, 1, msg.length - 1);
        if (encrypt) {
            if (!"PermCrypt".equals(token)) {
                throw new ProtocolException("encrypt init failed");
            }
            msg[0] = 7;
            this.gbStreamMode = true;
            this.gbEncryptOn = true;
        }
        else {
            if (!"OffCrypt ".equals(token)) {
                throw new ProtocolException("encrypt init failed");
            }
            msg[0] = 6;
            this.gbStreamMode = true;
            this.gbEncryptOn = false;
        }
        gWriteStream.writeBytes(msg, 0, msg.length);
    }
    
    @Override
    public void consumeData(byte[] buffer, int offset, int length) throws Exception {
        if (this.getEnabled()) {
            if (this.gbStreamMode) {
                if (this.gbEncryptOn) {
                    this.unencrypt(buffer, offset, length);
                }
                gConsumer.consumeData(buffer, offset, length);
            }
            else {
                this.handleHeaderedPacket(buffer, offset, length);
            }
        }
        else {
            gConsumer.consumeData(buffer, offset, length);
        }
    }
    
    @Override
    public synchronized void writeBytes(byte[] buffer, int offset, int length) throws Exception {
        if (this.getEnabled()) {
            if (this.gbStreamMode) {
                if (this.gbEncryptOn) {
                    this.encrypt(buffer, offset, length);
                }
            }
            else {
                // The header needs the slot before offset. With offset 0, the data is copied into
                // a buffer one byte longer; otherwise buffer[offset - 1] is overwritten in place.
                if (offset < 1) {
                    final byte[] newBuffer = new byte[length + 1];
                    System.arraycopy(buffer, offset, newBuffer, 1, length);
                    offset = 1;
                    buffer = newBuffer;
                }
                if (this.gbEncryptOn) {
                    buffer[offset - 1] = 1;
                    this.encrypt(buffer, offset, length);
                }
                else {
                    buffer[offset - 1] = 0;
                }
                // Widen the range to include the header byte, which is never encrypted.
                --offset;
                ++length;
            }
        }
        gWriteStream.writeBytes(buffer, offset, length);
    }
    
    /**
     * Each byte is XORed with the previous ciphertext byte and the seed, and the first byte uses
     * lastWrittenByte. Example: seed 0x10, lastWrittenByte 0x53 and input {0x01, 0x02} give
     * 0x01^0x43=0x42, then 0x02^(0x42^0x10)=0x50, so 0x50 becomes the new lastWrittenByte.
     */
    private void encrypt(byte[] buffer, int offset, final int length) {
        int end = offset + length - 1;
        final byte seed = this.gSeed;
        buffer[offset] ^= (byte)(this.lastWrittenByte ^ seed);
        while (++offset <= end) {
            buffer[offset] = (byte)(buffer[offset] ^ (buffer[offset - 1] ^ seed));
        }
        this.lastWrittenByte = buffer[end];
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only enabling resets both chains to their starting value; disabling leaves them as they
        // are.
        if (enabled) {
            final byte seed = this.gSeed;
            this.lastReadByte = (byte) (seed | 0x43);
            this.lastWrittenByte = (byte) (seed | 0x43);
        }
    }
    
    @Override
    public void addInitResponseData(OffsetPatchStream stream) {
        stream.write(ENCRYPTION_LEVEL);
    }
}
