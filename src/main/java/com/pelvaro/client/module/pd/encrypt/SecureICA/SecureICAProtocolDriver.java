/*
 * Sits in the ICA stream and, when enabled, reads a one-byte header on every incoming packet and
 * prefixes one on every outgoing write. A header-2 packet from the server carries its key-exchange
 * offer; the driver checks its strength against the parameters read in initialize, sends its own
 * Diffie-Hellman public value, derives the shared secret and builds the RC5 ciphers. From then on,
 * incoming header-0 (plain) packets are rejected and writes are encrypted under header 1. Header-4
 * and header-5 packets are mode changes; each is verified against the shared secret and
 * acknowledged, and then installs new IVs. initialize must run before addInitResponseData or any
 * packet handling, because requestedCrypto is only assigned there.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.net.ProtocolException;

/**
 * Protocol driver that negotiates a Diffie-Hellman key exchange with the
 * server and then RC5-encrypts and decrypts the ICA stream.
 */
public final class SecureICAProtocolDriver extends ProtocolDriver {

    private static final boolean DEFAULT_ENABLED = false;
    public static final int NONE = 0;
    /** Not a constant, so that reading it loads and initializes this class (see CanLoad). */
    public static final int INIT_MARKER;

    static {
        INIT_MARKER = 0;
    }
    private static final ProtocolDriverParameters MODULE_PARAMETERS = new ProtocolDriverParameters(
            "SecureICA", 1, 1, "PDCRYPT2", 0x0B);
    private static int numInvocations = 0;
    /**
     * These four stay null until a header-2 packet runs handlePublicKeyPacket; the handling of
     * header 1, 4 and 5 packets assumes that has happened.
     */
    private DiffieHellmanServerParameters serverParameters;
    private DH dhExchange;
    private DiffieHellmanValues diffieHellmanValues;
    private RC5 rc5;

    /** The encryption properties which the user has requested */
    private DiffieHellmanRC5Parameters requestedCrypto;

    /** if true, data received from the server may legitimately be
     * unencrypted */
    private boolean dataCanBeUnencrypted = true;

    private Object lock = new Object();

    /**
     * Set by setUpCrypto; it selects the encrypting branch of writeBytes.
     */
    private boolean encryptOn = false;

    /** the global RNG. Created in the constructor; stays null if that
     * throws a CryptoException */
    private RNG rng;


    // with zero-bit keys the mode is switched and the ciphers reset before
    // the mode change command is decrypted
    private boolean aberrantBehaviourInCaseOfZeroBitKeys() {
        // Only encryption level 10 takes the early mode switch in changeMode.
        return requestedCrypto.getEncryptionLevel() == 10;
    }

    private synchronized void changeMode(byte mode, byte[] buffer, int offset,
            int length) throws Exception {
        // On this path the mode is set and the ciphers are rebuilt before decrypting, so the
        // command is decrypted under the new mode's keys. Otherwise the current ciphers decrypt
        // it, and the mode changes later in toggleKeysAndIVs.
        if (aberrantBehaviourInCaseOfZeroBitKeys()) {
            diffieHellmanValues.setMode(mode);
            rc5.initCiphers(diffieHellmanValues);
        }
        buffer = rc5.decrypt(buffer, offset, length);
        processSrvModeChangeBuf(mode, buffer);
    }

    private static boolean checkCommand(byte[] secret, byte[] setByServer,
            byte[] wantedCommand) {
        // Matches only if all three arrays have the wanted length and every byte satisfies a XOR b
        // == wanted. For example, bytes 0x0F and 0xF0 give 0xFF. XOR is symmetric, so the order of
        // the first two arguments does not matter.
        int length = wantedCommand.length;

        if ((secret.length != length) || (setByServer.length != length)) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if ((secret[i] ^ setByServer[i]) != wantedCommand[i]) {
                return false;
            }
        }

        return true;
    }

    private void checkMode(byte mode) throws ProtocolException {
        if ((mode != 4)
                && (mode != 5)) {
            throw new ProtocolException("Bad SecureICA mode: " + mode);
        }
    }

    private boolean cryptoStrengthOK(byte[] buffer, int offset, int length) {
        DiffieHellmanRC5Parameters parameters = new DiffieHellmanRC5Parameters(
                buffer, offset, length);
        // The offer is rejected when it exceeds the requested parameters, which
        // handlePublicKeyPacket reports as too weak.
        return !(parameters.exceeds(requestedCrypto));
    }

    private void extractServerParameters(byte[] buffer, int offset, int length) {
        serverParameters = new DiffieHellmanServerParameters(buffer, offset, length);
    }

    private void generateAndSendPublicValue() throws Exception {
        // The DH object is built from the server's public key and prime and is kept in dhExchange,
        // because setUpCrypto needs it afterwards to compute the shared secret.
        dhExchange = new DH(new byte[][] { serverParameters
                .getPublicKey() }, serverParameters.getPrime(), rng);

        /*
         * Assemble generate key packet (must be sent unencrypted)
         */
        byte cmdGenLen[] = new byte[] { 3 };
        byte dhPublicKey[] = dhExchange.generatePublicKey();

        // Layout: command byte 3, three little-endian 16-bit lengths (1, 6 and the key length),
        // then the key. A 64-byte key gives 1 + 6 + 64 = 71 bytes.
        int cmdLen = cmdGenLen.length + 6 + dhPublicKey.length;
        byte[] cmd = new byte[cmdLen];

        int offset = 0;
        cmd[offset] = cmdGenLen[0];
        offset += 1;
        offset = LittleEndianCodec.writeInt16At(cmd, offset, 1); // rc5Key length
        offset = LittleEndianCodec.writeInt16At(cmd, offset, 6); // rc5IV length
        offset = LittleEndianCodec.writeInt16At(cmd, offset,
                dhPublicKey.length); // DH public key length
        System.arraycopy(dhPublicKey, 0, cmd, offset, dhPublicKey.length);

        // This writes straight to gWriteStream, bypassing writeBytes, so no extra header byte is
        // added and nothing is encrypted.
        gWriteStream.writeBytes(cmd, 0, cmdLen);
    }

    private void handleAuthPacket(byte[] buffer, int offset, int length)
            throws Exception {
        changeMode((byte) 4, buffer, offset,
                length);
    }

    private void handleDataPacket(byte[] buffer, int offset, int length)
            throws Exception {
        changeMode((byte) 5, buffer, offset,
                length);
    }

    private void handleEncryptedPacket(byte[] buffer, int offset, int length)
            throws Exception {
        buffer = rc5.decrypt(buffer, offset, length);
        // The whole array returned by decrypt is forwarded, starting at index 0.
        gConsumer.consumeData(buffer, 0, buffer.length);
    }

    private void handleNotEncryptedPacket(byte[] buffer, int offset, int length)
            throws Exception {
        // Becomes false once setUpCrypto has run, and true again after reset.
        if (!dataCanBeUnencrypted) {
            throw new ProtocolException("Data should be encrypted");
        }
        gConsumer.consumeData(buffer, offset, length);
    }

    private void handlePacket(byte[] buffer, int offset, int length)
            throws Exception {
        // The first byte picks the handler, and the rest is passed on as the payload. The buffer
        // must hold at least one byte at offset.
        byte header = buffer[offset];
        offset++;
        length--;

        switch (header) {
        case 2:
            handlePublicKeyPacket(buffer, offset, length);
            break;
        case 1:
            handleEncryptedPacket(buffer, offset, length);
            break;
        case 0:
            handleNotEncryptedPacket(buffer, offset, length);
            break;
        case 4:
            handleAuthPacket(buffer, offset, length);
            break;
        case 5:
            handleDataPacket(buffer, offset, length);
            break;
        default:
            throw new ProtocolException("Unrecognised SecureICA header: "
                    + header);
        }
    }

    private synchronized void handlePublicKeyPacket(byte[] buffer, int offset,
            int length) throws Exception {
        // The offer is parsed twice from the same bytes: once for the strength check, then as
        // server parameters.
        if (!cryptoStrengthOK(buffer, offset, length)) {
            throw new ProtocolException("Crypto offered by server is too weak");
        }

        extractServerParameters(buffer, offset, length);

        // Must precede setUpCrypto, which reads the dhExchange created here. The method is
        // synchronized with writeBytes, so no write can interleave while encryptOn flips.
        generateAndSendPublicValue();

        setUpCrypto();
    }

    private void processSrvModeChangeBuf(byte mode, byte[] buffer)
            throws Exception {
        checkMode(mode);

        // The decrypted buffer must hold at least 33 bytes. Byte 0 is skipped, then come 8 bytes
        // each of decrypt IV, encrypt IV, given command and wanted command.
        byte[] dir1 = new byte[8];
        byte[] dir0 = new byte[8];
        byte[] givenCommand = new byte[8];
        byte[] wantedCommand = new byte[8];

        System.arraycopy(buffer, 1, dir1, 0, 8);
        System.arraycopy(buffer, 9, dir0, 0, 8);
        System.arraycopy(buffer, 17, givenCommand, 0, 8);
        System.arraycopy(buffer, 25, wantedCommand, 0, 8);

        if (!checkCommand(givenCommand, diffieHellmanValues.getSecret(),
                wantedCommand)) {
            throw new ProtocolException("Invalid mode change command");
        }

        // The acknowledgement is a single raw byte equal to the mode. It goes out unencrypted and
        // before the new IVs take effect.
        sendAcknowledgement(mode);

        toggleKeysAndIVs(mode, dir0, dir1);
    }

    private void sendAcknowledgement(byte mode) throws Exception {
        byte[] packet = new byte[1];
        packet[0] = mode;
        gWriteStream.writeBytes(packet, 0, packet.length);
    }

    private void setUpCrypto() throws CryptoException {
        byte[] sharedSecret = dhExchange.computeSharedSecret();
        // requestedCrypto is passed along, so the derived values depend on both the shared secret
        // and the user's requested parameters.
        diffieHellmanValues = new DiffieHellmanValues(sharedSecret,
                requestedCrypto);
        rc5 = new RC5(diffieHellmanValues, rng);

        /*
         * Note that we have "switched on" the encryption, i.e. future Writedata
         * calls will be encrypted
         */
        dataCanBeUnencrypted = false;
        encryptOn = true;
    }

    private void toggleKeysAndIVs(byte mode, byte[] dir0, byte[] dir1)
            throws Exception {
        // dir0 becomes the encrypt IV and dir1 the decrypt IV, and then both ciphers are rebuilt
        // from the updated values.
        diffieHellmanValues.setMode(mode);
        diffieHellmanValues.setEncryptInitVector(dir0);
        diffieHellmanValues.setDecryptInitVector(dir1);

        rc5.initCiphers(diffieHellmanValues);
    }

    public SecureICAProtocolDriver() {
        super(DEFAULT_ENABLED, MODULE_PARAMETERS);
        try {
            rng = new RNG();
        } catch (CryptoException e) {
        }
    }

    public void addInitResponseData(OffsetPatchStream initRespDataStream) {
        // Throws if initialize has not yet assigned requestedCrypto.
        requestedCrypto.writeParameters(initRespDataStream);
    }

    public void consumeData(byte[] buffer, int offset, int length)
            throws Exception {
        // When disabled, data passes through unchanged without any header parsing.
        if (getEnabled()) {
            handlePacket(buffer, offset, length);
        } else {
            gConsumer.consumeData(buffer, offset, length);
        }
    }

    public void initialize(PropertySource ps) throws ModuleException {
        try {
            requestedCrypto = new DiffieHellmanRC5Parameters(ps);
        } catch (CryptoException e) {
            // A crypto failure while reading the properties is treated as fatal for the module.
            throw new FatalModuleException(e, this);
        }
    }

    public void reset() {
        super.reset();
        if (diffieHellmanValues != null) {
            // Unencrypted incoming data is allowed again and the ciphers are rebuilt from the
            // current values. encryptOn is left set, so outgoing writes stay encrypted, and a
            // CryptoException while rebuilding is ignored.
            diffieHellmanValues.markDisconnected();
        }
        dataCanBeUnencrypted = true;

        try {
            if (rc5 != null && diffieHellmanValues != null) {
                rc5.initCiphers(diffieHellmanValues);
            }
        } catch (CryptoException e) {
        }
    }

    public synchronized void writeBytes(byte[] data, int offset, int length)
            throws Exception {
        if (!(getEnabled())) {
            gWriteStream.writeBytes(data, offset, length);
        } else {
            if (encryptOn) {
                // We encrypted the incoming data, so use the buffer it gave us
                // and write the
                // packet header into byte 0, so we don't have to create a new
                // buffer

                byte[] returnedBuffer = rc5.encrypt(data, offset, length, 1);
                // Header 1 matches case 1 in handlePacket on the receiving side.
                returnedBuffer[0] = 1;
                gWriteStream.writeBytes(returnedBuffer, 0,
                        returnedBuffer.length);
            } else {
                // Without a spare byte before offset, the data is copied. For example, offset 0
                // and length 5 give a 6-byte buffer with the data at indices 1 to 5 and offset set
                // to 1.
                if (offset < 1) {
                    byte[] buff = new byte[length + 1];
                    System.arraycopy(data, offset, buff, 1, length);
                    data = buff;
                    offset = 1;
                }
                // When offset is at least 1, the caller's byte at offset - 1 is overwritten with
                // header 0 to avoid a copy.
                data[offset - 1] = 0;
                gWriteStream.writeBytes(data, offset - 1, length + 1);
            }
        }
    }
};
