package com.galrinex.android.pcsclite.client;

import android.content.Context;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

/**
 * 
 * This is the main interface of the library, and the only one intended to be
 * exposed to clients using this library
 */
public class PcscLite extends JniPcscLite implements PcscFunctions {

    static {
        // Loaded after JniPcscLite's static block, since a subclass initializer runs after its
        // superclass, so the base libraries are already present.
        try {
            System.loadLibrary("galrinex_pcsclite_client_jni");
        } catch (UnsatisfiedLinkError ex) {
            try {
                System.loadLibrary("galrinex_pcsclite_client_sam_jni");
            } catch (UnsatisfiedLinkError sex) {
                // Rethrows the first failure so the reported name is the preferred library.
                throw ex;
            }
        }
    }

    /**
     * Creates an instance of PcscLite tying the local C library, wrapped in a
     * java layer, to a remote PC/SC service. Call the bindPcscService() function
     * and wait for the onPcscBound() callback of the PcscStatusCallback passed
     * to register().
     * 
     * @param context
     */
    public PcscLite(Context context) {
        // The base constructor sets up the cache, base native state and remote connection before
        // this class initializes its own native layer.
        super(context);
        // Initialize the local JNI library
        initialize(context.getApplicationContext());
    }


    /**
     * Functions inherited from PcscFunctions
     */
    @Override
    public native int SCardEstablishContext(int dwScope, LPDWORD phContext);

    /**
     * All SCard methods are implemented natively in the library loaded above.
     */
    @Override
    public native int SCardReleaseContext(int hContext);

    @Override
    public native int SCardIsValidContext(int hContext);

    @Override
    public native int SCardConnect(int hContext, String szReader, int dwShareMode, int dwPreferredProtocols, LPDWORD phCard,
            LPDWORD pdwActiveProtocol);

    @Override
    public native int SCardReconnect(int hCard, int dwShareMode, int dwPreferredProtocols, int dwInitialization,
            LPDWORD pdwActiveProtocol);

    @Override
    public native int SCardDisconnect(int hCard, int dwDisposition);

    @Override
    public native int SCardBeginTransaction(int hCard);

    @Override
    public native int SCardEndTransaction(int hCard, int dwDisposition);

    @Override
    public native int SCardStatus(int hCard, BYTE_ARRAY szReaderName, LPDWORD pcchReaderLen, LPDWORD pdwState,
            LPDWORD pdwProtocol, BYTE_ARRAY pbAtr, LPDWORD pcbAtrLen);

    @Override
    public native int SCardGetStatusChange(int hContext, int dwTimeout, SCARD_READERSTATE[] rgReaderStates);

    @Override
    public native int SCardControl(int hCard, int IoctrlCode, BYTE_ARRAY sendBuffer, BYTE_ARRAY recvBuffer);

    @Override
    public native int SCardTransmit(int cardHandle, byte[] sendBuffer,
            BYTE_ARRAY receiveBuffer);

    @Override
    public native int SCardTransmitEx(int hCard, SCARD_IO_REQUEST pioSendPci, byte[] pbSendBuffer,
            SCARD_IO_REQUEST pioRecvPci, BYTE_ARRAY pbRecvBuffer);

    @Override
    public native int SCardSetAttrib(int hCard, int dwAttrId, byte[] pbAttr);

    @Override
    public native int SCardCancel(int hContext);

    @Override
    public native int SCardListReaderGroups(int hContext, BYTE_ARRAY mszGroups, LPDWORD pcchGroups);

    /**
     * Parameter names differ from the interface, but the outputs are the reader multi-string and
     * its length, as in PcscFunctions.
     */
    @Override
    public native int SCardListReaders(int hContext, BYTE_ARRAY mszGroups, LPDWORD pcchGroups);

    @Override
    public native int SCardGetAttrib(int hCard, int dwAttrId, BYTE_ARRAY pbAttr);

    /**
     * Java Native
     */
    public native void test();

    private native void initialize(Context ctx);

    /**
     * Never read here; status callbacks are held by the remote connection.
     */
    private PcscStatusCallback pcscStatusCallback = null;

}
