/*
 * Connects smart-card commands that arrive on the driver's virtual stream to a PC/SC service
 * reached through a Bluetooth card reader, using a finite state machine. start() binds the
 * Bluetooth reader service. Bluetooth and PC/SC callbacks are wrapped as events and handed to
 * processEvent, which walks through the states BtReaderUnbound, BtReaderBound,
 * BtReaderDisconnected, PcscUninitialized, VcUninitialized and Uncommitted on the way to Active. A
 * bind request that arrives too early is stored and replayed after PC/SC binds. A reader-state
 * update that arrives before the commit is held and sent when the bind is committed. In Active,
 * each command maps to one PC/SC call whose result goes back as a reply, while ReaderMonitorThread
 * feeds reader changes back into the machine.
 */
package com.pelvaro.client.module.vd.scard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.BtReader;
import com.galrinex.android.pcsclite.client.BtStatusCallback;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.pelvaro.client.module.vd.scard.caps.SCardCapExtendedCommandSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapNativeOsSCardSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapStringEncoding;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindResponse;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReaderStatesUpdate;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReadersStatus;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardReaderState;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

import app.logging2.Logger2;

/**
 * Implements both callback interfaces so that the Bluetooth reader and the PC/SC service report to
 * this object. Each callback only wraps its notice in an event and passes it to processEvent,
 * dropping any exception. Every state change therefore comes from the index a transition's execute
 * returns.
 */
public class SCardFsmPcscBai extends FsmActiveFsm implements PcscStatusCallback, BtStatusCallback {
    private final String TAG = "SCardFsmPcscBai";

    /**
     * Static, so one receive buffer is shared by every instance and every handler. The transmit,
     * control and get-attribute handlers each wrap it in a BYTE_ARRAY as the output area for their
     * PC/SC call.
     */
    private static byte[] _recvBuffer = new byte[2048];
    /**
     * State indices are passed to FsmState in initializeStates and returned by transitions, so
     * each value must name a state that initializeStates registers.
     */
    private static final int STATE_INDEX_BT_READER_UNBOUND = 0;
    private static final int STATE_INDEX_BT_READER_BOUND = 1;
    private static final int STATE_INDEX_BT_READER_DISCONNECTED = 2;
    private static final int STATE_INDEX_PCSC_UNINITIALIZED = 3;
    private static final int STATE_INDEX_VC_UNINITIALIZED = 4;
    private static final int STATE_INDEX_UNCOMMITTED = 5;
    private static final int STATE_INDEX_ACTIVE = 6;

    /**
     * Internal event ids are used as transition keys next to the SCardConstants command ids in the
     * same FsmState tables, so they must not equal any of those ids.
     */
    private static final int EVENT_ID_BT_STATUS_BOUND = 0xF0000003;
    private static final int EVENT_ID_BT_STATUS_UNBOUND = 0xF0000004;
    private static final int EVENT_ID_BT_READER_CONNECTED = 0xF0000005;
    private static final int EVENT_ID_BT_READER_CONNECTION_PROGRESS = 0xF0000006;
    private static final int EVENT_ID_BT_READER_DISCONNECTED = 0xF0000007;
    private static final int EVENT_ID_BT_READER_FAILED_TO_CONNECT = 0xF0000008;
    private static final int EVENT_ID_PCSC_BOUND = 0xF0000009;
    private static final int EVENT_ID_PCSC_UNBOUND = 0xF000000A;

    private SCardVirtualDriver _virtualDriver;
    private BtReader _btReader = null;
    private PcscLite _pcsc = null;
    /**
     * Created once with the object but only started in onPcscBound, after PC/SC is bound, because
     * its run loop calls _pcsc straight away.
     */
    private ReaderMonitorThread _readerMonitorThread = new ReaderMonitorThread();
    /**
     * Holds the most recent bind request received before PC/SC was ready. Each pre-Active state
     * overwrites it, so only the latest request is replayed. It is volatile because the replay
     * reads and clears it on a thread started in PcscUninitialized_OnPcscBound.
     */
    private volatile FsmEvent _earlyCmdBindRequestEvent = null;
    /**
     * Holds a reader-state update that arrived before the bind was committed. The condition
     * variable below is opened when this is set, and Uncommitted_OnCmdBindCommit waits on it
     * before it sends the held update.
     */
    private volatile FsmEvent _earlyCmdReaderStatesUpdateEvent = null;
    private ConditionVariable _earlyCmdReaderStatesUpdateEventReady = new ConditionVariable();
    /**
     * Hold a transmit or control request whose header has FLAG_MORE_COMMANDS set. Auxiliary
     * requests append data to it until one arrives without the flag, and that one sends the
     * assembled request and clears the field.
     */
    private SCardCmdTransmitRequest _pendingExtendedCmdTransmitRequest = null;
    private SCardCmdControlRequest _pendingExtendedCmdControlRequest = null;

    /**
     * The driver supplies both the Context, which must be an Activity for the casts in start and
     * bindPcscService, and the VirtualStream that every reply is sent on.
     */
    public SCardFsmPcscBai(SCardVirtualDriver smartCardVirtualDriver) {
        super("SCardFsmPcscBai");
        _virtualDriver = smartCardVirtualDriver;
    }

    /**
     * Builds a new PcscLite on each call and registers this object for callbacks, so completion
     * arrives later through onPcscBound. It is called from the two transitions that handle a
     * connected Bluetooth reader, both of which then move to PcscUninitialized.
     */
    private void bindPcscService() {
        _pcsc = new PcscLite(getContext());
        _pcsc.register(this, (Activity) getContext());
        _pcsc.bindPcscService();
    }

    /**
     * Looks up the paired reader address on the calling thread, then runs the blocking connect on
     * a new thread so the transition can return at once. Any connect exception is swallowed, and
     * the outcome is learned only from the Bluetooth callbacks. connect is called even when no
     * paired device matched.
     */
    private void connectBtReader() {
        final String btAddress = new GalriNexBtReader().findPairedReaderAddress();
        new Thread(
                () -> {
                    try {
                        _btReader.connect(btAddress);
                    } catch (Exception ex) {}
                }
        ).start();
    }

    private Context getContext() {
        return _virtualDriver.getContext();
    }

    private VirtualStream getVirtualStream() {
        return _virtualDriver.getVirtualStream();
    }

    /**
     * Each state maps event ids to transitions. An id a state does not list goes to
     * DefaultTransition, which keeps the current state and sends nothing, so any command outside
     * Active gets no reply.
     */
    @Override
    protected void initializeStates() {
        FsmState state0 = new FsmState(this, STATE_INDEX_BT_READER_UNBOUND, "BtReaderUnbound");
        state0.addTransition(EVENT_ID_BT_STATUS_BOUND, new BtReaderUnbound_OnBtStatusBound());
        // Before Active, every state listed here that receives a bind request stores it in
        // _earlyCmdBindRequestEvent instead of answering it.
        state0.addTransition(SCardConstants.CMD_BIND_REQUEST, new BtReaderUnbound_OnCmdBindRequest());
        state0.setDefaultTransition(new DefaultTransition());
        addState(state0);

        // Only reached from BtReaderUnbound once the Bluetooth service is bound. It has no
        // transition for the connection-progress event, so a progress notice here is dropped.
        FsmState state1 = new FsmState(this, STATE_INDEX_BT_READER_BOUND, "BtReaderBound");
        state1.addTransition(EVENT_ID_BT_READER_DISCONNECTED, new BtReaderBound_OnBtReaderDisconnected());
        state1.addTransition(EVENT_ID_BT_READER_CONNECTED, new BtReaderBound_OnBtReaderConnected());
        state1.addTransition(SCardConstants.CMD_BIND_REQUEST, new BtReaderBound_OnCmdBindRequest());
        state1.setDefaultTransition(new DefaultTransition());
        addState(state1);

        // Entered after a disconnect. Failures trigger a delayed reconnect, and a successful
        // connection starts the PC/SC bind.
        FsmState state2 = new FsmState(this, STATE_INDEX_BT_READER_DISCONNECTED, "BtReaderDisconnected");
        state2.addTransition(EVENT_ID_BT_READER_CONNECTED, new BtReaderDisconnected_OnBtReaderConnected());
        state2.addTransition(EVENT_ID_BT_READER_CONNECTION_PROGRESS, new BtReaderDisconnected_OnBtReaderConnectionProgress());
        state2.addTransition(EVENT_ID_BT_READER_FAILED_TO_CONNECT, new BtReaderDisconnected_OnBtReaderFailedToConnect());
        state2.addTransition(SCardConstants.CMD_BIND_REQUEST, new BtReaderDisconnected_OnCmdBindRequest());
        state2.setDefaultTransition(new DefaultTransition());
        addState(state2);

        // Waits for onPcscBound. Reader-state updates have no transition here, so any that arrive
        // in this state fall to DefaultTransition and are lost.
        FsmState state3 = new FsmState(this, STATE_INDEX_PCSC_UNINITIALIZED, "PcscUninitialized");
        state3.addTransition(EVENT_ID_PCSC_BOUND, new PcscUninitialized_OnPcscBound());
        state3.addTransition(SCardConstants.CMD_BIND_REQUEST, new PcscUninitialized_OnCmdBindRequest());
        state3.setDefaultTransition(new DefaultTransition());
        addState(state3);

        // PC/SC is bound but the virtual channel has not yet answered the bind. This state answers
        // the bind request and keeps any early reader-state update.
        FsmState state4 = new FsmState(this, STATE_INDEX_VC_UNINITIALIZED, "VcUninitialized");
        state4.addTransition(SCardConstants.CMD_BIND_REQUEST, new VcUninitialized_OnCmdBindRequest());
        state4.addTransition(SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE, new VcUninitialized_OnCmdReaderStatesUpdate());
        state4.setDefaultTransition(new DefaultTransition());
        addState(state4);

        // The bind response has been sent. The machine waits for the commit before it forwards
        // reader states and accepts commands.
        FsmState state5 = new FsmState(this, STATE_INDEX_UNCOMMITTED, "Uncommitted");
        state5.addTransition(SCardConstants.CMD_BIND_COMMIT, new Uncommitted_OnCmdBindCommit());
        state5.addTransition(SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE, new Uncommitted_OnCmdReaderStatesUpdate());
        state5.setDefaultTransition(new DefaultTransition());
        addState(state5);

        // In Active, Bluetooth events never change the state. A disconnect or failure only
        // triggers a reconnect, and the PC/SC binding is kept.
        FsmState state6 = new FsmState(this, STATE_INDEX_ACTIVE, "Active");
        state6.addTransition(EVENT_ID_BT_READER_DISCONNECTED, new Active_OnBtReaderDisconnected());
        state6.addTransition(EVENT_ID_BT_READER_FAILED_TO_CONNECT, new Active_OnBtReaderFailedToConnect());
        state6.addTransition(EVENT_ID_BT_READER_CONNECTED, new Active_OnBtReaderConnected());
        state6.addTransition(EVENT_ID_BT_READER_CONNECTION_PROGRESS, new Active_OnBtReaderConnectionProgress());

        // Each command handler below returns STATE_INDEX_ACTIVE, so no command moves the machine
        // out of Active.
        state6.addTransition(SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING, new Active_OnCmdResourceManagerQueryRunning());
        state6.addTransition(SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING_CANCEL, new Active_OnCmdResourceManagerQueryRunningCancel());
        state6.addTransition(SCardConstants.CMD_ESTABLISH_CONTEXT_REQUEST, new Active_OnCmdEstablishContextRequest());
        state6.addTransition(SCardConstants.CMD_RELEASE_CONTEXT_REQUEST, new Active_OnCmdReleaseContextRequest());
        state6.addTransition(SCardConstants.CMD_IS_VALID_RM_CONTEXT_REQUEST, new Active_OnCmdIsValidContextRequest());
        state6.addTransition(SCardConstants.CMD_LIST_READERS_REQUEST, new Active_OnCmdListReadersRequest());
        state6.addTransition(SCardConstants.CMD_CONNECT_REQUEST, new Active_OnCmdConnectRequest());
        state6.addTransition(SCardConstants.CMD_DISCONNECT_REQUEST, new Active_OnCmdDisconnectRequest());
        state6.addTransition(SCardConstants.CMD_RECONNECT_REQUEST, new Active_OnCmdReconnectRequest());
        state6.addTransition(SCardConstants.CMD_STATUS_REQUEST, new Active_OnCmdStatusRequest());
        state6.addTransition(SCardConstants.CMD_BEGIN_TRANSACTION_REQUEST, new Active_OnCmdBeginTransactionRequest());
        state6.addTransition(SCardConstants.CMD_END_TRANSACTION_REQUEST, new Active_OnCmdEndTransactionRequest());
        state6.addTransition(SCardConstants.CMD_TRANSMIT_REQUEST, new Active_OnCmdTransmitRequest());
        state6.addTransition(SCardConstants.CMD_INTERNAL_AUXILIARY_TRANSMIT_REQUEST, new Active_OnCmdInternalAuxiliaryTransmitRequest());
        state6.addTransition(SCardConstants.CMD_CONTROL_REQUEST, new Active_OnCmdControlRequest());
        state6.addTransition(SCardConstants.CMD_INTERNAL_AUXILIARY_CONTROL_REQUEST, new Active_OnCmdInternalAuxiliaryControlRequest());
        state6.addTransition(SCardConstants.CMD_GET_READER_CAPABILITIES_REQUEST, new Active_OnCmdGetReaderCapabilitiesRequest());
        state6.addTransition(SCardConstants.CMD_SET_READER_CAPABILITIES_REQUEST, new Active_OnCmdSetReaderCapabilitiesRequest());
        state6.addTransition(SCardConstants.CMD_LIST_READER_GROUPS_REQUEST, new Active_OnCmdListReaderGroupsRequest());

        // Reader-state updates from the monitor thread are forwarded to the client as a
        // readers-status message.
        state6.addTransition(SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE, new Active_OnCmdReaderStatesUpdate());
        state6.setDefaultTransition(new DefaultTransition());
        addState(state6);

        // Every run begins waiting for the Bluetooth service bind that start() requests.
        setStateIndex(STATE_INDEX_BT_READER_UNBOUND);
    }

    /**
     * The Bluetooth callbacks ignore their arguments and post a bare event. Exceptions from
     * processEvent are dropped so that the reader library never sees them.
     */
    @Override
    public void onBluetoothReaderConnected(String string) {
        try { processEvent(new BtReaderConnectedEvent()); }
        catch (Exception ex) { }
    }

    @Override
    public void onBluetoothReaderConnectionProgressTo(String address, int state) {
        try { processEvent(new BtReaderConnectionProgressEvent()); }
        catch (Exception ex) { }
    }

    @Override
    public void onBluetoothReaderDisconnected(String string) {
        try { processEvent(new BtReaderDisconnectedEvent()); }
        catch (Exception ex) { }
    }

    @Override
    public void onBluetoothReaderFailedToConnectTo(String address, int state) {
        try { processEvent(new BtReaderFailedToConnectEvent()); }
        catch (Exception ex) { }
    }

    /**
     * The BtReader passed in is not used. Later transitions work on the _btReader created in
     * start().
     */
    @Override
    public void onBtStatusBound(BtReader btReader) {
        try { processEvent(new BtStatusBoundEvent()); }
        catch (Exception ex) { }
    }

    @Override
    public void onBtStatusUnbound() {
        try { processEvent(new BtStatusUnboundEvent()); }
        catch (Exception ex) { }
    }

    /**
     * The bound event is handed over before the monitor thread starts. PcscUninitialized has no
     * transition for reader-state updates, so an update that reached it would be dropped.
     */
    @Override
    public void onPcscBound(JniPcscLite caller) {
        try {
            processEvent(new PcscBoundEvent());
            _readerMonitorThread.start();
        }
        catch (Exception ex) { }
    }

    @Override
    public void onPcscRefused(JniPcscLite caller, String apduUrl, int reasonCode) {
        // No action required
    }

    /**
     * No state registers a transition for the unbound event, so it reaches DefaultTransition and
     * the state stays put. The monitor is then stopped, and the ready flag is closed so that a
     * later commit waits for a fresh update.
     */
    @Override
    public void onPcscUnbound() {
        try {
            processEvent(new PcscUnboundEvent());
            _readerMonitorThread.shutdownMonitor();
            _earlyCmdReaderStatesUpdateEventReady.close();
        }
        catch (Exception ex) { }
    }

    /**
     * Asks for Bluetooth to be switched on through the UI thread, then binds the Bluetooth reader
     * service. The bound notice arrives later via onBtStatusBound and moves the machine out of
     * BtReaderUnbound.
     */
    @Override
    public void start() {
        super.start();
        try {
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(() -> {
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // getDefaultAdapter returns null on a device without Bluetooth, so the enable
                    // step is skipped there.
                    if (adapter != null && adapter.getState() != BluetoothAdapter.STATE_ON) {
                        adapter.enable();
                    }
                } catch (Exception ex) { }
            });
            // Closed before binding so that Uncommitted_OnCmdBindCommit blocks until an update for
            // this run has opened it again.
            _earlyCmdReaderStatesUpdateEventReady.close();
            _btReader = new BtReader(getContext());
            _btReader.register(this, activity);
            // The returned flag is only logged. Progress depends on the onBtStatusBound callback,
            // not on this value.
            boolean result = _btReader.bindBtReader();
            Logger2.info(TAG, "SCardFsmPcscBai.start: BtReader.bindBtReader result: " + result);
        } catch (Exception ex) { }
    }

    /**
     * Shuts the monitor down before the base class stops, so the thread has finished posting
     * events by the time the machine stops. join returns at once if the thread was never started,
     * as happens when stop runs before PC/SC binds.
     */
    @Override
    public void stop() {
        _readerMonitorThread.shutdownMonitor();
        _earlyCmdReaderStatesUpdateEventReady.close();
        super.stop();
    }

    /**
     * The outer loop establishes a PC/SC context and runs monitorReaders until that method returns
     * or throws. It then releases the context. After an SCardException it sleeps 5 s and tries
     * again; any other exception ends the thread.
     */
    protected class ReaderMonitorThread extends Thread {
        /**
         * The wait limit in milliseconds for each status-change call. It starts at 5000 and, after
         * the first status is sent in Active, is raised to 30000 through setPollTimeout. It is
         * volatile because the FSM thread writes it.
         */
        volatile int pollTimeout = 5000;
        volatile boolean stopRequested = false;
        volatile boolean contextEstablished = false;
        /**
         * A value of 0 means no context is held. shutdownMonitor checks this before it cancels a
         * wait.
         */
        int contextHandle = 0;
        SCARD_READERSTATE[] readerStates = null;

        @Override
        public void run() {
            while (!stopRequested) {
                try {
                    LPDWORD lpdwScope = new LPDWORD();

                    // A nonzero result is thrown and caught below, so a PC/SC service that is not
                    // ready simply leads to another attempt after 5 s.
                    int result = _pcsc.SCardEstablishContext(0, lpdwScope);
                    if (result != 0)
                        throw new SCardException(result);

                    contextHandle = lpdwScope.dwValue;
                    contextEstablished = true;
                    monitorReaders();
                    // Reached only when monitorReaders returns normally, which happens once
                    // stopRequested is set.
                    _pcsc.SCardReleaseContext(contextHandle); contextHandle = 0;
                } catch (SCardException ex) {
                    // The context is released only if it was established, and the thread then
                    // waits 5 s before the next attempt so that a persistent error does not spin.
                    if (contextEstablished) {
                        contextEstablished = false;
                        _pcsc.SCardReleaseContext(contextHandle); contextHandle = 0;
                    }
                    try{Thread.sleep(5000, 0);} catch (InterruptedException e) {}
                } catch (Exception ex) {
                    stopRequested = true;
                }
            }
        }

        /**
         * On each pass the method lists the readers again, builds a fresh state array, primes it
         * and waits up to pollTimeout. It then posts one update for the first reader whose event
         * state has 0x20 or 0x10 set. Listing and wait errors are thrown for run() to handle.
         */
        void monitorReaders() throws SCardException {
            while (!stopRequested) {
                BYTE_ARRAY readerNames = new BYTE_ARRAY();

                int result = _pcsc.SCardListReaders(contextHandle, readerNames, null);
                if (result == -2146435026) {
                    // No readers available yet: wait and retry
                    try{Thread.sleep(5000, 0);} catch (InterruptedException e) { /* ignore */ }
                    continue;
                } else if (result != 0) {
                    throw new SCardException(result);
                }

                String readerMultiString = new String(readerNames.bytes, 0, readerNames.bytes.length - 2);

                // Each NUL byte before the final byte ends one reader name. For the bytes
                // "A\0BC\0\0" (length 6), indices 0 to 4 are scanned and NULs are found at 1 and
                // 4, so there are two readers. The first is "A", taken from offset 0 with length
                // 1. Offset then becomes 2, and the second is "BC" with length 2.
                ArrayList<Integer> indexes = new ArrayList<Integer>();
                for (int index = 0, len = readerNames.bytes.length - 1; index < len; index += 1) {
                    if (readerNames.bytes[index] == 0) {
                        indexes.add(Integer.valueOf(index));
                    }
                }

                int arrayCount = indexes.size();
                readerStates = new SCARD_READERSTATE[arrayCount];

                int offset = 0;
                for (int index = 0; index < arrayCount; index += 1) {
                    readerStates[index] = new SCARD_READERSTATE();
                    // Every reader starts with a current state of 0, so the first status-change
                    // call reports its state without comparing it to an earlier one.
                    readerStates[index].dwCurrentState = 0;

                    int len = indexes.get(index).intValue() - offset;
                    readerStates[index].szReader = new String(readerNames.bytes, offset, len);
                    offset += len + 1;
                }

                // The priming call's result is ignored. Only reader 0 has its current state set to
                // the reported event state, so with two readers, reader 1 still enters the next
                // wait with a current state of 0.
                _pcsc.SCardGetStatusChange(contextHandle, -1, readerStates);
                readerStates[0].dwCurrentState = readerStates[0].dwEventState;

                // This call blocks for at most pollTimeout milliseconds: 5000 at first, 30000 once
                // Active has sent a status.
                result = _pcsc.SCardGetStatusChange(contextHandle, pollTimeout, readerStates);
                if (result == -2146435062) {
                    // Timed out: no action required
                } else if (result == -2146435070) {
                    // Wait was cancelled: stop monitoring
                    stopRequested = true;
                    // The array is cleared before throwing so that no stale states are left after
                    // a failed wait.
                    readerStates = null;
                    throw new SCardException(result);
                } else if (result != 0) {
                    readerStates = null;
                    throw new SCardException(result);
                }

                // Only the first reader that matches is reported, because break ends the scan.
                // Each update therefore carries one reader, and at most one update is posted per
                // pass.
                for (SCARD_READERSTATE rs : readerStates) {
                    if ((rs.dwEventState & 0x20) != 0 || (rs.dwEventState & 0x10) != 0) {
                        Vector<SCardReaderState> scardReaderStates = new Vector<SCardReaderState>();
                        // The update carries the new event state of the reader.
                        scardReaderStates.add(new SCardReaderState(rs.dwEventState, rs.szReader, rs.rgbAtr));

                        SCardCmdReaderStatesUpdate scardCmdReaderStatesUpdate = new SCardCmdReaderStatesUpdate(scardReaderStates);
                        try { processEvent(new SCardFsmEvent(scardCmdReaderStatesUpdate)); }
                        catch (Exception ex) { }
                        break;
                    }
                }
            }
        }

        /**
         * Clamps the timeout to the range 5000 to 30000 ms: 1000 becomes 5000, 60000 becomes
         * 30000, and 12000 is kept.
         */
        void setPollTimeout(int timeout) {
            if (timeout < 5000)
                pollTimeout = 5000;
            else if (timeout > 30000)
                pollTimeout = 30000;
            else
                pollTimeout = timeout;
        }

        /**
         * SCardCancel wakes a blocking status-change wait so that monitorReaders sees a cancel and
         * stops. Setting the flag covers the case where no wait is in progress, and join then
         * waits for run() to end.
         */
        void shutdownMonitor() {
            try {
                if (contextEstablished && contextHandle != 0 && _pcsc != null)
                    _pcsc.SCardCancel(contextHandle);
                stopRequested = true;
                join();
            } catch (InterruptedException ex) {}
        }
    }

    /**
     * Keeps the current state. The event is dropped without a reply, and nothing is queued for
     * later.
     */
    protected class DefaultTransition implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            return getCurrentStateIndex();
        }
	};

    /**
     * Already connected while Active, so there is nothing to do.
     */
    protected class Active_OnBtReaderConnected implements FsmTransition {
		@Override
		public int execute(FsmEvent event) throws IOException {
            return STATE_INDEX_ACTIVE;
		}
	}

    /**
     * Progress notices carry no action in Active.
     */
    protected class Active_OnBtReaderConnectionProgress implements FsmTransition {
		@Override
		public int execute(FsmEvent event) throws IOException {
            return STATE_INDEX_ACTIVE;
		}
	}

    /**
     * Starts a new connection attempt but stays in Active. PC/SC stays bound, and command handlers
     * keep calling _pcsc while the reader reconnects.
     */
    protected class Active_OnBtReaderDisconnected implements FsmTransition {
		@Override
		public int execute(FsmEvent event) throws IOException {
            connectBtReader();
            return STATE_INDEX_ACTIVE;
		}
	}

    /**
     * The 1 s sleep runs on the thread executing the transition, so each failure leads to one
     * retry about a second later.
     */
    protected class Active_OnBtReaderFailedToConnect implements FsmTransition {
		@Override
		public int execute(FsmEvent event) throws IOException {
            try{Thread.sleep(1000);} catch (InterruptedException e) {/* ignore */}
            connectBtReader();
            return STATE_INDEX_ACTIVE;
		}
	}

    /**
     * Answered locally with two fixed group names and result 0. PC/SC is never called.
     */
    protected class Active_OnCmdListReaderGroupsRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            String[] groups = new String[] { "SCard$DefaultReaders", "SCard$AllReaders" };
            new SCardCmdListReaderGroupsReply(0, groups, false).send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * A direct pass-through. The reply carries only the PC/SC return code.
     */
    protected class Active_OnCmdSetReaderCapabilitiesRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdSetReaderCapabilitiesRequest cmdSetReaderCapabilitiesRequest = (SCardCmdSetReaderCapabilitiesRequest) FsmEventToSCardCmd.getCmd(event);

            int ret = _pcsc.SCardSetAttrib(cmdSetReaderCapabilitiesRequest.getSCContextHandle(), cmdSetReaderCapabilitiesRequest.getAttributeId(), cmdSetReaderCapabilitiesRequest.getAttributeValue());
            new SCardCmdSetReaderCapabilitiesReply(ret).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * The attribute bytes are read into the shared static buffer through pbAttrBytes, and the
     * reply is built from that buffer.
     */
    protected class Active_OnCmdGetReaderCapabilitiesRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdGetReaderCapabilitiesRequest cmdGetReaderCapabilitiesRequest = (SCardCmdGetReaderCapabilitiesRequest) FsmEventToSCardCmd.getCmd(event);

            BYTE_ARRAY pbAttrBytes = new BYTE_ARRAY(_recvBuffer);
            int ret = _pcsc.SCardGetAttrib(cmdGetReaderCapabilitiesRequest.getSCContextHandle(), cmdGetReaderCapabilitiesRequest.getAttributeId(), pbAttrBytes);

            // Report this error code as an unsupported feature
            if ( ret == -2146435041 ) {
                ret = -2146435038;
            }
            new SCardCmdGetReaderCapabilitiesReply(ret, pbAttrBytes.bytes, false).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * While FLAG_MORE_COMMANDS is set, each chunk is appended to the pending control request, and
     * a chunk is dropped if nothing is pending. The last chunk is appended, the flag is cleared on
     * the pending header, and the control handler is run directly, not through processEvent. A
     * final chunk with nothing pending is ignored.
     */
    protected class Active_OnCmdInternalAuxiliaryControlRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdAuxiliaryControlRequest cmdAuxiliaryControlRequest = (SCardCmdAuxiliaryControlRequest) FsmEventToSCardCmd.getCmd(event);
            // Flag 2: more data follows in further auxiliary commands
            if ((cmdAuxiliaryControlRequest.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
                if (_pendingExtendedCmdControlRequest != null)
                    _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(cmdAuxiliaryControlRequest.getRawData());
            } else if (_pendingExtendedCmdControlRequest != null) {
                _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(cmdAuxiliaryControlRequest.getRawData());
                Active_OnCmdControlRequest active_on_control_request = new Active_OnCmdControlRequest();
                // The more-commands bit is cleared so that Active_OnCmdControlRequest takes the
                // send path instead of storing the request as pending again. Other header flag
                // bits are kept.
                byte flagsBitMask = (byte)(_pendingExtendedCmdControlRequest.getHeader().getFlagsBitMask() & ~SCardConstants.FLAG_MORE_COMMANDS);
                _pendingExtendedCmdControlRequest.getHeader().forceOverrideFlagsBitMask(flagsBitMask);
                active_on_control_request.execute(new SCardFsmEvent(_pendingExtendedCmdControlRequest));
                _pendingExtendedCmdControlRequest = null;
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * A request with FLAG_MORE_COMMANDS set is only stored, and no reply is sent until the
     * auxiliary handler completes it. Otherwise SCardControl runs with the request's card handle
     * and control code, and its return code and output go back in one reply.
     */
    protected class Active_OnCmdControlRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdControlRequest cmdControlRequest = (SCardCmdControlRequest) FsmEventToSCardCmd.getCmd(event);
            if ((cmdControlRequest.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
                _pendingExtendedCmdControlRequest = cmdControlRequest;
            } else {
                BYTE_ARRAY inBuffer = new BYTE_ARRAY(cmdControlRequest.getInBuffer());
                // The output area is the shared static buffer, and the reply is built from the
                // same buffer's bytes.
                BYTE_ARRAY outBuffer = new BYTE_ARRAY(_recvBuffer);

                int ret = _pcsc.SCardControl(cmdControlRequest.getSCContextHandle(), cmdControlRequest.getControlCode(), inBuffer, outBuffer);
                new SCardCmdControlReply(ret, outBuffer.bytes).send(getVirtualStream());
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Mirrors the control handler above for transmit requests, using
     * _pendingExtendedCmdTransmitRequest and the transmit handler.
     */
    protected class Active_OnCmdInternalAuxiliaryTransmitRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdAuxiliaryTransmitRequest cmdAuxiliaryTransmitRequest = (SCardCmdAuxiliaryTransmitRequest) FsmEventToSCardCmd.getCmd(event);
            // Flag 2: more data follows in further auxiliary commands
            if ((cmdAuxiliaryTransmitRequest.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
                if (_pendingExtendedCmdTransmitRequest != null)
                    _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(cmdAuxiliaryTransmitRequest.getRawData());
            } else if (_pendingExtendedCmdTransmitRequest != null) {
                _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(cmdAuxiliaryTransmitRequest.getRawData());
                Active_OnCmdTransmitRequest active_on_transmit_request = new Active_OnCmdTransmitRequest();
                // Clearing the more-commands bit makes Active_OnCmdTransmitRequest transmit the
                // assembled request instead of storing it as pending again.
                byte flagsBitMask = (byte)(_pendingExtendedCmdTransmitRequest.getHeader().getFlagsBitMask() & ~SCardConstants.FLAG_MORE_COMMANDS);
                _pendingExtendedCmdTransmitRequest.getHeader().forceOverrideFlagsBitMask(flagsBitMask);
                active_on_transmit_request.execute(new SCardFsmEvent(_pendingExtendedCmdTransmitRequest));
                _pendingExtendedCmdTransmitRequest = null;
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Stores a request flagged with FLAG_MORE_COMMANDS without replying. A complete request is
     * sent with SCardTransmit, and the reply carries the return code, the request's own send PCI
     * and the received bytes.
     */
    protected class Active_OnCmdTransmitRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdTransmitRequest cmdTransmitRequest = (SCardCmdTransmitRequest) FsmEventToSCardCmd.getCmd(event);
            if ((cmdTransmitRequest.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
                _pendingExtendedCmdTransmitRequest = cmdTransmitRequest;
            } else {
                byte[] sendBuffer = cmdTransmitRequest.getSendBuffer();
                BYTE_ARRAY recvBuffer = new BYTE_ARRAY(_recvBuffer);

                int ret = _pcsc.SCardTransmit(cmdTransmitRequest.getSCContextHandle(), sendBuffer, recvBuffer);
                new SCardCmdTransmitReply(ret, cmdTransmitRequest.getIoSendPci(), recvBuffer.bytes).send(getVirtualStream());
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * A pass-through of the card handle and disposition flag. The reply carries only the return
     * code.
     */
    protected class Active_OnCmdEndTransactionRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdEndTransactionRequest cmdEndTransactionRequest = (SCardCmdEndTransactionRequest) FsmEventToSCardCmd.getCmd(event);
            int ret = _pcsc.SCardEndTransaction(cmdEndTransactionRequest.getSCContextHandle(), cmdEndTransactionRequest.getDispositionFlag());
            new SCardCmdEndTransactionReply(ret).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * A pass-through. The reply carries only the return code from SCardBeginTransaction.
     */
    protected class Active_OnCmdBeginTransactionRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdBeginTransactionRequest cmdBeginTransactionRequest = (SCardCmdBeginTransactionRequest) FsmEventToSCardCmd.getCmd(event);
            int ret = _pcsc.SCardBeginTransaction(cmdBeginTransactionRequest.getSCContextHandle());
            new SCardCmdBeginTransactionReply(ret).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Calls SCardStatus, then builds a reply with at most one reader name and a card state reduced
     * to one value.
     */
    protected class Active_OnCmdStatusRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdStatusRequest cmdStatusRequest = (SCardCmdStatusRequest) FsmEventToSCardCmd.getCmd(event);
            BYTE_ARRAY mszReaderNames = new BYTE_ARRAY();
            LPDWORD pcchReaderNameLen = new LPDWORD();
            LPDWORD pdwState = new LPDWORD();
            LPDWORD pdwProtocol = new LPDWORD();
            BYTE_ARRAY pbAtrBuffer = new BYTE_ARRAY();
            LPDWORD pcchAtrLen = new LPDWORD();

            int ret = _pcsc.SCardStatus(cmdStatusRequest.getSCContextHandle(), mszReaderNames, pcchReaderNameLen, pdwState, pdwProtocol, pbAtrBuffer, pcchAtrLen);
            // On failure the names stay empty, but the state is still derived from whatever
            // pdwState holds.
            String[] readerNames = new String[0];
            if (ret == 0) {
                readerNames = new String[1];
                // The returned names are taken as a single name, with the last byte dropped.
                readerNames[0] = new String(mszReaderNames.bytes, 0, mszReaderNames.bytes.length - 1);
            }
            // Map the reader state bits to the reply's card state value
            int state = 0;
            // The highest set bit wins. For a dwValue of 0x24, bit 0x20 is tested before 4 and
            // gives state 5. A value of 0 or 1 matches nothing and leaves state 0.
            int dwValue = pdwState.dwValue;
            if ((dwValue & 0x40) != 0) {
                state = 6;
            } else if ((dwValue & 0x20) != 0) {
                state = 5;
            } else if ((dwValue & 0x10) != 0) {
                state = 4;
            } else if ((dwValue & 8) != 0) {
                state = 3;
            } else if ((dwValue & 4) != 0) {
                state = 2;
            } else if ((dwValue & 2) != 0) {
                state = 1;
            }
            new SCardCmdStatusReply(ret, state, pdwProtocol.dwValue, readerNames, pbAtrBuffer.bytes, false).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Passes the share mode, protocol mask and initialization flag to SCardReconnect. The reply
     * returns the active protocol it reports.
     */
    protected class Active_OnCmdReconnectRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdReconnectRequest cmdReconnectRequest = (SCardCmdReconnectRequest) FsmEventToSCardCmd.getCmd(event);

            LPDWORD lpdwAP = new LPDWORD();
            int ret = _pcsc.SCardReconnect(cmdReconnectRequest.getSCContextHandle(), cmdReconnectRequest.getShareModeFlag(), cmdReconnectRequest.getProtocolsBitMask(), cmdReconnectRequest.getInitializationFlag(), lpdwAP);
            new SCardCmdReconnectReply(ret, lpdwAP.dwValue).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * A pass-through of the card handle and disposition flag. The reply carries only the return
     * code.
     */
    protected class Active_OnCmdDisconnectRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdDisconnectRequest cmdDisconnectRequest = (SCardCmdDisconnectRequest) FsmEventToSCardCmd.getCmd(event);
            int ret = _pcsc.SCardDisconnect(cmdDisconnectRequest.getSCContextHandle(), cmdDisconnectRequest.getDispositionFlag());
            new SCardCmdDisconnectReply(ret).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Uses the resource-manager context and reader name from the request. The reply carries the
     * new card handle and active protocol next to the return code.
     */
    protected class Active_OnCmdConnectRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdConnectRequest cmdConnectRequest = (SCardCmdConnectRequest) FsmEventToSCardCmd.getCmd(event);

            LPDWORD phCard = new LPDWORD();
            LPDWORD ActiveProtocol = new LPDWORD();
            int ret = _pcsc.SCardConnect(cmdConnectRequest.getRMContextHandle(), cmdConnectRequest.getReaderName(), cmdConnectRequest.getShareModeFlag(), cmdConnectRequest.getPreferredProtocolsBitMask(), phCard, ActiveProtocol);
            new SCardCmdConnectReply(ret, phCard.dwValue, ActiveProtocol.dwValue).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Lists readers on the client's context but reports at most one name: the first reader whose
     * event state has 0x20 set after two status calls. When listing fails, the reply carries the
     * listing error and an empty name list.
     */
    protected class Active_OnCmdListReadersRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdListReadersRequest cmdListReadersRequest = (SCardCmdListReadersRequest) FsmEventToSCardCmd.getCmd(event);

            BYTE_ARRAY mszReaders = new BYTE_ARRAY();

            int ret = _pcsc.SCardListReaders(cmdListReadersRequest.getRMContextHandle(), mszReaders, null);
            SCardCmdListReadersReply cmdListReadersReply;

            if (ret == 0) {
				/* Same reader list parsing as ReaderMonitorThread.monitorReaders */
                ArrayList<Integer> indexes = new ArrayList<Integer>();
                for (int i = 0, len = mszReaders.bytes.length - 1; i < len; i += 1)
                    if (mszReaders.bytes[i] == 0)
                        indexes.add(Integer.valueOf(i));

                int arrayCount = indexes.size();
                SCARD_READERSTATE[] readerStates = new SCARD_READERSTATE[arrayCount];

                int offset = 0;
                for (int i = 0; i < arrayCount; i += 1) {
                    readerStates[i] = new SCARD_READERSTATE();
                    readerStates[i].dwCurrentState = 0;

                    int len = indexes.get(i).intValue() - offset;
                    readerStates[i].szReader = new String(mszReaders.bytes, offset, len);
                    offset += len + 1;
                }

                // Uses the same priming as the monitor, then polls without waiting, and reports
                // only the first reader with bit 0x20 set. If the list is empty, the access to
                // element 0 throws.
                ret = _pcsc.SCardGetStatusChange(cmdListReadersRequest.getRMContextHandle(), -1, readerStates);
                readerStates[0].dwCurrentState = readerStates[0].dwEventState;
                _pcsc.SCardGetStatusChange(cmdListReadersRequest.getRMContextHandle(), 0, readerStates);
                String[] readerNames = new String[0];
                // readerNames stays empty if no reader has 0x20 set, so the reply can succeed with
                // no names.
                for (int i = 0; i < arrayCount; i += 1) {
                    if ((readerStates[i].dwEventState & 0x20) != 0) {
                        readerNames = new String[1];
                        readerNames[0] = new String(readerStates[i].szReader);
                        break;
                    }
                }
                // The reply carries the result of the first status call.
                cmdListReadersReply = new SCardCmdListReadersReply(ret, readerNames, false);
            } else {
                cmdListReadersReply = new SCardCmdListReadersReply(ret, new String[0], false);
            }
            cmdListReadersReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * A pass-through. The reply carries only the SCardIsValidContext return code.
     */
    protected class Active_OnCmdIsValidContextRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdIsValidContextRequest cmdIsValidContextRequest = (SCardCmdIsValidContextRequest) FsmEventToSCardCmd.getCmd(event);
            int ret = _pcsc.SCardIsValidContext(cmdIsValidContextRequest.getRMContextHandle());
            new SCardCmdIsValidContextReply(ret).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Releases the context the client names. The monitor thread's own context is separate and is
     * not affected.
     */
    protected class Active_OnCmdReleaseContextRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdReleaseContextRequest cmdReleaseContextRequest = (SCardCmdReleaseContextRequest) FsmEventToSCardCmd.getCmd(event);
            int ret = _pcsc.SCardReleaseContext(cmdReleaseContextRequest.getRMContextHandle());
            new SCardCmdReleaseContextReply(ret).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Creates a context for the client with scope value 2, which differs from the monitor's scope
     * of 0. The handle is returned in the reply and later comes back in requests such as connect
     * and release.
     */
    protected class Active_OnCmdEstablishContextRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            LPDWORD lpdwCtxId = new LPDWORD();
            int ret = _pcsc.SCardEstablishContext(2, lpdwCtxId);
            new SCardCmdEstablishContextReply(ret, lpdwCtxId.dwValue).send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Nothing is pending to cancel, because the running query is answered at once, so no reply is
     * sent.
     */
    protected class Active_OnCmdResourceManagerQueryRunningCancel implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Always answers that the resource manager is running, without calling PC/SC.
     */
    protected class Active_OnCmdResourceManagerQueryRunning implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdResourceManagerRunning scardCmdResourceManagerRunning = new SCardCmdResourceManagerRunning();
            scardCmdResourceManagerRunning.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Forwards the monitor's update as a readers-status message. Raising the timeout takes effect
     * on the monitor's next wait, so later passes block up to 30 s.
     */
    protected class Active_OnCmdReaderStatesUpdate implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws Exception {
            SCardCmdReaderStatesUpdate cmdReaderStatesUpdate = (SCardCmdReaderStatesUpdate) FsmEventToSCardCmd.getCmd(event);
            SCardCmdReadersStatus cmdReadersStatus = new SCardCmdReadersStatus(cmdReaderStatesUpdate.getReaderStates());
            cmdReadersStatus.send(getVirtualStream());

            /* We've sent the status, raise the poll interval */
            _readerMonitorThread.setPollTimeout(30000);

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Keeps only the first update after the bind response and ignores later ones. Opening the
     * condition lets the commit proceed without waiting.
     */
    protected class Uncommitted_OnCmdReaderStatesUpdate implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            if (_earlyCmdReaderStatesUpdateEvent == null) {
                _earlyCmdReaderStatesUpdateEvent = event;
                _earlyCmdReaderStatesUpdateEventReady.open();
            }
            return STATE_INDEX_UNCOMMITTED;
        }
    }

    /**
     * Blocks for up to 10000 ms on the thread running the transition, waiting for an update. If
     * one is held it is sent first. The machine moves to Active whether or not an update came.
     */
    protected class Uncommitted_OnCmdBindCommit implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            _earlyCmdReaderStatesUpdateEventReady.block(10000);
            if (_earlyCmdReaderStatesUpdateEvent != null) {
                SCardCmdReaderStatesUpdate cmdReaderStatesUpdate = (SCardCmdReaderStatesUpdate) FsmEventToSCardCmd.getCmd(_earlyCmdReaderStatesUpdateEvent);
                SCardCmdReadersStatus cmdReadersStatus = new SCardCmdReadersStatus(cmdReaderStatesUpdate.getReaderStates());
                cmdReadersStatus.send(getVirtualStream());
            }
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Unlike Uncommitted, each update here replaces the stored one, so the latest update seen
     * before the bind response is the one kept.
     */
    protected class VcUninitialized_OnCmdReaderStatesUpdate implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            _earlyCmdReaderStatesUpdateEvent = event;
            _earlyCmdReaderStatesUpdateEventReady.open();
            return STATE_INDEX_VC_UNINITIALIZED;
        }
    }

    /**
     * Answers the bind with capabilities for one supported reader, string encoding mask 2 and
     * extended command support. The machine then waits in Uncommitted for the commit.
     */
    protected class VcUninitialized_OnCmdBindRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            SCardCmdBindResponse result = new SCardCmdBindResponse();
            SCardCapNativeOsSCardSupport scardCapNativeOsSCardSupport = new SCardCapNativeOsSCardSupport();
            scardCapNativeOsSCardSupport.setSupportedReadersCount((short)1);
            SCardCapStringEncoding scardCapStringEncoding = new SCardCapStringEncoding();
            scardCapStringEncoding.setEncodingTypeBitMask((byte)2);
            SCardCapExtendedCommandSupport scardCapExtendedCommandSupport = new SCardCapExtendedCommandSupport();
            // Extended transmit and control commands
            scardCapExtendedCommandSupport.setCommandBitMask((byte)3);

			result.setCapNativeOsSCardSupport(scardCapNativeOsSCardSupport);
            result.setCapStringEncoding(scardCapStringEncoding);
            result.setCapExtendedCommandSupport(scardCapExtendedCommandSupport);
            result.send(getVirtualStream());

            return STATE_INDEX_UNCOMMITTED;
        }
    }

    /**
     * PC/SC is not bound yet, so the request is stored for PcscUninitialized_OnPcscBound to
     * replay.
     */
    protected class PcscUninitialized_OnCmdBindRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_PCSC_UNINITIALIZED;
        }
    }

    /**
     * The stored bind is replayed on a new thread instead of inside this transition. That way it
     * is dispatched after the machine has moved to VcUninitialized, where
     * VcUninitialized_OnCmdBindRequest answers it.
     */
    protected class PcscUninitialized_OnPcscBound implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            if (_earlyCmdBindRequestEvent != null) {
                new Thread(
                        () -> {
                            try {
                                processEvent(_earlyCmdBindRequestEvent);
                                // The field is cleared only after the replay returns. If
                                // processEvent throws, the stored request stays in place.
                                _earlyCmdBindRequestEvent = null;
                            } catch (Exception ex) {}
                        }
                ).start();
            }
            return STATE_INDEX_VC_UNINITIALIZED;
        }
    }

    /**
     * The reader is not connected, so the bind is stored until the later chain reaches
     * PcscUninitialized_OnPcscBound.
     */
    protected class BtReaderDisconnected_OnCmdBindRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }

    /**
     * Waits 1 s before retrying, so a reader that keeps failing is retried about once per second
     * while the machine stays in this state.
     */
    protected class BtReaderDisconnected_OnBtReaderFailedToConnect implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            try{Thread.sleep(1000);} catch (InterruptedException e) {/* ignore */}
            connectBtReader();
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }

    /**
     * Progress is only noted. The connected or failed-to-connect event decides the next step.
     */
    protected class BtReaderDisconnected_OnBtReaderConnectionProgress implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }

    /**
     * The reader is connected, so the PC/SC bind is requested. onPcscBound later moves the machine
     * on from PcscUninitialized.
     */
    protected class BtReaderDisconnected_OnBtReaderConnected implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            bindPcscService();
            return STATE_INDEX_PCSC_UNINITIALIZED;
        }
    }

    /**
     * Same step as BtReaderDisconnected_OnBtReaderConnected: bind PC/SC and wait for onPcscBound.
     */
    protected class BtReaderBound_OnBtReaderConnected implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            bindPcscService();
            return STATE_INDEX_PCSC_UNINITIALIZED;
        }
    }

    /**
     * Starts a connect attempt and waits for its outcome in BtReaderDisconnected.
     */
    protected class BtReaderBound_OnBtReaderDisconnected implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            connectBtReader();
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }

    /**
     * Stores the bind request, overwriting any earlier one, until PC/SC is bound.
     */
    protected class BtReaderBound_OnCmdBindRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_BT_READER_BOUND;
        }
    }

    /**
     * Stores the bind request, overwriting any earlier one, until PC/SC is bound.
     */
    protected class BtReaderUnbound_OnCmdBindRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_BT_READER_UNBOUND;
        }
    }

    /**
     * Reads the reader's connection state on a new thread and feeds it back through the callback
     * methods as an ordinary event, which arrives once the machine is in BtReaderBound. Two codes
     * map to disconnected and two to connected; every other code becomes a progress notice.
     * BtReaderBound has no transition for progress, so that case is dropped.
     */
    protected class BtReaderUnbound_OnBtStatusBound implements FsmTransition {
        @Override
        public int execute(FsmEvent event) throws IOException {
            new Thread(
                    () -> {
                        try {
                            int btReaderState = _btReader.connectionState();
                            switch (btReaderState) {
                                case 0:
                                case 8:
                                    onBluetoothReaderDisconnected(_btReader.toString());
                                    break;

                                case 6:
                                case 14:
                                    onBluetoothReaderConnected(_btReader.toString());
                                    break;

                                default:
                                    onBluetoothReaderConnectionProgressTo("", btReaderState);
                                    break;
                            }
                        } catch (Exception ex) {}
                    }
            ).start();
            return STATE_INDEX_BT_READER_BOUND;
        }
    }

    /**
     * Returns the address of the first bonded device, in the set's iteration order, whose name
     * equals one fixed name or starts with a fixed prefix. Devices with a null name are skipped.
     * If none match, the empty default is returned.
     */
    class GalriNexBtReader {
        String findPairedReaderAddress() {
            String btAddress = "";
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String btDeviceName = device.getName();
                if (btDeviceName != null && (btDeviceName.equals("bai2ndGen") || btDeviceName.startsWith("galriNex Reader"))) {
                    btAddress = device.getAddress();
                    break;
                }
            }
            return btAddress;
        }

    };

	/* Finite State Machine Events ********************************************/
	protected class BtStatusBoundEvent implements FsmEvent {
		/**
		 * Each event class only returns a constant id. processEvent dispatches on that id through
		 * the tables built in initializeStates.
		 */
		@Override
		public int getId() {
			return EVENT_ID_BT_STATUS_BOUND;
		}
	};

	/**
	 * No state registers this id, so the event always reaches DefaultTransition and leaves the
	 * state unchanged.
	 */
	protected class BtStatusUnboundEvent implements FsmEvent {
		@Override
		public int getId() {
			return EVENT_ID_BT_STATUS_UNBOUND;
		}
	};

	protected class BtReaderConnectedEvent implements FsmEvent {
		@Override
		public int getId() {
			return EVENT_ID_BT_READER_CONNECTED;
		}
	};

	protected class BtReaderConnectionProgressEvent implements FsmEvent {
		@Override
		public int getId() {
			return EVENT_ID_BT_READER_CONNECTION_PROGRESS;
		}
	};

	protected class BtReaderDisconnectedEvent implements FsmEvent {
		@Override
		public int getId() {
			return EVENT_ID_BT_READER_DISCONNECTED;
		}
	};

	protected class BtReaderFailedToConnectEvent implements FsmEvent {
		@Override
		public int getId() {
			return EVENT_ID_BT_READER_FAILED_TO_CONNECT;
		}
	};

    /**
     * Only PcscUninitialized handles this id. In any other state it falls to DefaultTransition.
     */
    protected class PcscBoundEvent implements FsmEvent {
        @Override
        public int getId() {
            return EVENT_ID_PCSC_BOUND;
        }
    }

    /**
     * No state registers this id. onPcscUnbound's real work is stopping the monitor and closing
     * the ready flag after posting it.
     */
    protected class PcscUnboundEvent implements FsmEvent {
        @Override
        public int getId() {
            return EVENT_ID_PCSC_UNBOUND;
        }
    }
}
