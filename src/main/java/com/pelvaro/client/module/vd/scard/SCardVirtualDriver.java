/*
 * Reads smart-card virtual channel commands from the virtual stream, wraps each one in a command
 * object inside an SCardFsmEvent, and hands it to a single state machine. driverStart creates and
 * starts that state machine, and driverShutdown stops it and drops it. processCommand relies on it
 * existing, so it only works between those two calls. Transmit and control requests flagged with
 * FLAG_MORE_COMMANDS switch the driver into a substate. In that substate, follow-up chunks of the
 * same command are relabelled as auxiliary commands until a chunk arrives without the flag.
 */
package com.pelvaro.client.module.vd.scard;

import android.content.Context;

import app.logging2.Logger2;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindCommit;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunningCancel;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitRequest;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.IOException;

public final class SCardVirtualDriver extends VirtualDriver
{
    /**
     * Fixed parameters that the constructor passes to the base class, shared by every instance of
     * this driver.
     */
    private static final VirtualDriverParameters SCARD_MODULE_PARAMETERS = new VirtualDriverParameters("SCard", (short) 1,
            (short) 1, "CTXSCRD", 8192, 1, 0);
    private static final String TAG = "SCardVirtualDriver";

    // For extended transmit / control requests (more-data flag set), the command part of the received SCard header
    // is overwritten with the corresponding auxiliary command for the follow-up chunks.

    private FsmActiveFsm _activeFsmPcscImpl;
    /**
     * Set by driverStart and cleared by driverShutdown. They are volatile so that threads other
     * than the caller see the change without locking.
     */
    private volatile boolean _bVirtualDriverRunning = false;
    private volatile boolean _bVirtualDriverShuttingDown = false;
    private Context _context;

    /**
     * Each is true from a request that carries FLAG_MORE_COMMANDS until the first later request of
     * the same kind that lacks it. Only processCommand reads or writes them.
     */
    private boolean _inExtendedCmdTransmitRequestSubstate = false;
    private boolean _inExtendedCmdControlRequestSubstate = false;

    public SCardVirtualDriver() {
        super(SCARD_MODULE_PARAMETERS);
    }

    /**
     * Stops the state machine before dropping it. Once the field is null, a second shutdown throws
     * NullPointerException. A processCommand call made after shutdown fails inside its try block
     * and is only logged.
     */
    @Override
    protected final void driverShutdown() {
        Logger2.debug(TAG, "driverShutdown: executing...");
        _bVirtualDriverRunning = false;
        _bVirtualDriverShuttingDown = true;
        _activeFsmPcscImpl.stop();
        _activeFsmPcscImpl = null;
        Logger2.debug(TAG, "driverShutdown: ending...");
    }
    /**
     * Builds a new state machine on every start and passes this driver to it. Both flags are set
     * before start() runs.
     */
    @Override
    protected final void driverStart() {
        Logger2.debug(TAG, "driverStart: executing...");
        this._bVirtualDriverRunning = true;
        this._bVirtualDriverShuttingDown = false;
        this._activeFsmPcscImpl = new SCardFsmPcscBaiWired(this);
        this._activeFsmPcscImpl.start();
        Logger2.debug(TAG, "driverStart: ending...");
    }

    public Context getContext() {
        return this._context;
    }

    /**
     * Empty; the only state this class needs, the Android Context, arrives through
     * initialize(Context).
     */
    @Override
    public final void initialize(PropertySource propertySource)
    {
    }
    /**
     * Until this is called, getContext returns null.
     */
    public void initialize(Context context) {
        Logger2.debug(TAG, "initialize: executing...");
        this._context = context;
    }

    /**
     * This driver adds nothing to the init response.
     */
    @Override
    public void addInitResponseData(OffsetPatchStream init_response_data) {
        // Intentionally left blank...
    }

    /**
     * Exposes the base-class stream so that other code can use the same channel this driver reads
     * from.
     */
    public VirtualStream getVirtualStream() {
        return this.vStream;
    }
    /**
     * Reads the header first and gives both the header and the stream to the command object. An
     * IOException from reading the header happens outside the try block, so it propagates to the
     * caller. Anything thrown during dispatch is logged and swallowed.
     */
    @Override
    protected final void processCommand() throws IOException {
        Logger2.debug(TAG, "processCommand: executing...");

        SCardVdHeader scardHeader = SCardVdHeader.createFromStream(this.vStream);
        Logger2.debug(TAG, scardHeader.toString());
        byte command = scardHeader.getCommand();
        try {
            // If a different command arrives while a substate is open, the substate is dropped
            // first. That command is then handled normally, and a later transmit request starts a
            // fresh sequence.
            if (_inExtendedCmdTransmitRequestSubstate && command != SCardConstants.CMD_TRANSMIT_REQUEST) {
                Logger2.verbose(TAG, "processCommand: leave Extended CmdTransmitRequest substate unexpectedly => SCard VC ProtocolError (!)");
                _inExtendedCmdTransmitRequestSubstate = false;
            }
            if (_inExtendedCmdControlRequestSubstate && command != SCardConstants.CMD_CONTROL_REQUEST) {
                Logger2.verbose(TAG, "processCommand: leave Extended CmdControlRequest substate unexpectedly => SCard VC ProtocolError (!)");
                _inExtendedCmdControlRequestSubstate = false;
            }

            switch ((short) command) {
                case SCardConstants.CMD_BIND_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdBindRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_BIND_COMMIT:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdBindCommit(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdResourceManagerQueryRunning(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING_CANCEL:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdResourceManagerQueryRunningCancel(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_ESTABLISH_CONTEXT_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdEstablishContextRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_RELEASE_CONTEXT_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdReleaseContextRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_LIST_READER_GROUPS_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdListReaderGroupsRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_LIST_READERS_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdListReadersRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_CONNECT_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdConnectRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_RECONNECT_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdReconnectRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_DISCONNECT_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdDisconnectRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_STATUS_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdStatusRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_BEGIN_TRANSACTION_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdBeginTransactionRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_END_TRANSACTION_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdEndTransactionRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_TRANSMIT_REQUEST:
                    // For example, three transmit chunks with flags set, set, clear are handled as
                    // follows: the first goes out as SCardCmdTransmitRequest and opens the
                    // substate. The second and third go out as auxiliary requests, and the third
                    // closes the substate.
                    if (_inExtendedCmdTransmitRequestSubstate) {
                        // flag 2: more data follows
                        if ((scardHeader.getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) == 0) {
                            _inExtendedCmdTransmitRequestSubstate = false;
                        } // else, stays inside the substate.

                        // consider the processed scardHeader as an auxiliary transmit command.
                        scardHeader.forceOverrideCommand((byte) SCardConstants.CMD_INTERNAL_AUXILIARY_TRANSMIT_REQUEST);
                        _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdAuxiliaryTransmitRequest(scardHeader, vStream)));

                    } else {
                        // The first chunk is always dispatched as a plain transmit request, even
                        // when it opens the substate.
                        if ((scardHeader.getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
                            Logger2.verbose(TAG, "processCommand: enter Extended CmdTransmitRequest substate...");
                            _inExtendedCmdTransmitRequestSubstate = true;
                        }
                        _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdTransmitRequest(scardHeader, vStream)));
                    }

                    break;

                // Follows the same rules as the transmit branch, using its own flag and the
                // auxiliary control command.
                case SCardConstants.CMD_CONTROL_REQUEST:
                    if (_inExtendedCmdControlRequestSubstate) {
                        if ((scardHeader.getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) == 0) {
                            Logger2.verbose(TAG, "processCommand: leave Extended CmdControlRequest substate...");
                            _inExtendedCmdControlRequestSubstate = false;
                        } // else, stays inside the substate.

                        // consider the processed scardHeader as an auxiliary control command.
                        scardHeader.forceOverrideCommand((byte) SCardConstants.CMD_INTERNAL_AUXILIARY_CONTROL_REQUEST);
                        _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdAuxiliaryControlRequest(scardHeader, vStream)));

                    } else {
                        if ((scardHeader.getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
                            Logger2.verbose(TAG, "processCommand: enter Extended CmdControlRequest substate...");
                            _inExtendedCmdControlRequestSubstate = true;
                        }
                        _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdControlRequest(scardHeader, vStream)));
                    }

                    break;

                case SCardConstants.CMD_GET_READER_CAPABILITIES_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdGetReaderCapabilitiesRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_SET_READER_CAPABILITIES_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdSetReaderCapabilitiesRequest(scardHeader, vStream)));
                    break;

                case SCardConstants.CMD_IS_VALID_RM_CONTEXT_REQUEST:
                    _activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdIsValidContextRequest(scardHeader, vStream)));
                    break;

                // No command object is built, so nothing past the header is read here.
                default:
                    Logger2.verbose(TAG, "processCommand: unknown command: " + command);
                    break;
            }
        } catch(InterruptedException ex) {
            // Only logged; processing of this command simply ends.
            Logger2.warn(TAG, "processCommand: exception: " + ex.toString());
        }
         catch (Exception ex) {
            // Logs the exception and then each stack frame as a separate debug line.
            Logger2.warn(TAG, ex.toString());
            StackTraceElement[] arrSTE = ex.getStackTrace();
            for (int i = 0; i < arrSTE.length; i++) {
                Logger2.debug(TAG,arrSTE[i].toString());
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void setStack(IcaSessionStack icaSessionStack) {
        super.setStack(icaSessionStack);
    }
}
