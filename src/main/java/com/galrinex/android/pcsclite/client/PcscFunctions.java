/*
 * Declares the PC/SC calls available to a client, one method per function of the standard PC/SC
 * API, each returning an int status code.
 */
package com.galrinex.android.pcsclite.client;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

/**
 * This interface describes all of the methods available to a PCSC/Lite client.
 * 
 */
public interface PcscFunctions {
    /**
     * Handles, scopes and modes are passed as plain ints, and results such as the new context
     * handle come back through the LPDWORD holder argument.
     */
    public int SCardEstablishContext(int dwScope, LPDWORD phContext);

    public int SCardReleaseContext(int hContext);

    public int SCardIsValidContext(int hContext);

    /**
     * As in PC/SC, hContext comes from SCardEstablishContext, and on success the card handle and
     * the active protocol are written to phCard and pdwActiveProtocol.
     */
    public int SCardConnect(int hContext, String szReader, int dwShareMode, int dwPreferredProtocols, LPDWORD phCard, LPDWORD pdwActiveProtocol);

    public int SCardReconnect(int hCard, int dwShareMode, int dwPreferredProtocols, int dwInitialization,
            LPDWORD pdwActiveProtocol);

    public int SCardDisconnect(int hCard, int dwDisposition);

    public int SCardBeginTransaction(int hCard);

    public int SCardEndTransaction(int hCard, int dwDisposition);

    public int SCardStatus(int hCard, BYTE_ARRAY mszReaderName, LPDWORD pcchReaderLen, LPDWORD pdwState,
            LPDWORD pdwProtocol, BYTE_ARRAY pbAtr, LPDWORD pcbAtrLen);

    /**
     * As in PC/SC, this waits until a listed reader's state differs from the state given in
     * rgReaderStates or until dwTimeout elapses, and SCardCancel on the same context ends the wait
     * early.
     */
    public int SCardGetStatusChange(int hContext, int dwTimeout, SCARD_READERSTATE[] rgReaderStates);

    public int SCardControl(int hCard, int IoctrlCode, BYTE_ARRAY sendBuffer, BYTE_ARRAY recvBuffer);

    /**
     * Transmits an APDU without explicit protocol control information.
     * 
     * @param cardHandle
     * @param sendBuffer
     * @param receiveBuffer
     */
    public int SCardTransmit(int cardHandle, byte[] sendBuffer,
            BYTE_ARRAY receiveBuffer);

    /**
     * Unlike SCardTransmit, this takes explicit protocol control structures for both the send side
     * and the receive side.
     */
    public int SCardTransmitEx(int cardHandle, SCARD_IO_REQUEST sendPci,
            byte[] sendBuffer, SCARD_IO_REQUEST recvPci, BYTE_ARRAY receiveBuffer);

    public int SCardSetAttrib(int hCard, int dwAttrId, byte[] pbAttr);

    public int SCardCancel(int hContext);

    public int SCardListReaderGroups(int hContext, BYTE_ARRAY mszGroups, LPDWORD pcchGroups);

    /**
     * As in PC/SC, mszReaders receives the reader names and pcchReaders receives their length.
     */
    public int SCardListReaders(int hContext, BYTE_ARRAY mszReaders, LPDWORD pcchReaders);

    public int SCardGetAttrib(int hCard, int dwAttrId, BYTE_ARRAY pbAttr);
}
