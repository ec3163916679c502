/*
 * Relays smart-card requests that arrive as commands on a virtual channel to a local PC/SC lite
 * service, and sends each result back as a reply command on the driver's virtual stream. A
 * four-state machine controls the flow. It waits for the service to bind, answers the bind request
 * with capabilities, waits for the bind commit, and then serves context, connect, transmit,
 * control, status and attribute calls in the Active state. Bind requests and reader-state updates
 * that arrive too early are parked in fields and replayed later, and a ConditionVariable lets the
 * commit step wait for the first update. A monitor thread, restarted on each reader attach, polls
 * the service for readers holding a card and feeds reader-state updates back through processEvent.
 */
package com.pelvaro.client.module.vd.scard;

import android.content.Context;
import android.os.ConditionVariable;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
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
import com.pelvaro.hdx.client.CurrentActivity;
import analytics.AnalyticsTracker;

import app.logging2.Logger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Smart card state machine backed by the BAI PC/SC lite service for wired readers.
 */
public class SCardFsmPcscBaiWired extends FsmActiveFsm implements PcscStatusCallback, PcscReaderCallback {
  private final String TAG = "SCardFsmPcscBaiWired";

  /**
   * State indices passed to setStateIndex and returned by every transition; each must match the
   * index given to the FsmState registered for it in initializeStates, or a transition would jump
   * to the wrong table.
   */
  public static final int STATE_INDEX_PCSC_UNINITIALIZED = 0;
  public static final int STATE_INDEX_VC_UNINITIALIZED  = 1;
  public static final int STATE_INDEX_UNCOMMITTED  = 2;
  public static final int STATE_INDEX_ACTIVE  = 3;


  /**
   * Ids of the internal events built by PcscBoundEvent and PcscUnboundEvent from the service
   * callbacks. Only the bound id has a transition (in PcscUninitialized), so the unbound event
   * falls to the default transition and leaves the state as it was.
   */
  public static final int EVENT_ID_PCSC_BOUND = 0xF0000009;
  public static final int EVENT_ID_PCSC_UNBOUND = 0xF000000A;

  /**
   * Created in bindPcscService and used by every Active handler and by the monitor thread; it is
   * null until start runs, and unBindPcscService checks for that.
   */
  protected PcscLite _pcsc=null;
  private SCardVirtualDriver _virtualDriver;

  /**
   * Replaced by a new thread on each readerAttached because a Java Thread can be started only
   * once. This first instance is never started here, so stopMonitoring on it only sets its flag,
   * and its join returns at once because the thread is not alive.
   */
  private ReaderMonitorThread _readerMonitorThread = new ReaderMonitorThread();
  
  // Bind request received before the PC/SC service is bound;
  // it is processed once the service is bound.
  protected volatile FsmEvent _earlyCmdBindRequestEvent = null;
  /**
   * Reader-state update received before the Active state, kept so Uncommitted_OnCmdBindCommit can
   * forward it to the server as the first readers-status message right after the commit.
   */
  private volatile FsmEvent _earlyCmdReaderStatesUpdateEvent = null;
  /**
   * Opened when such an update is parked and closed again on unbind or stop; bind commit blocks on
   * it for up to 10 seconds, so a closed condition with no update delays the commit by that long.
   */
  protected ConditionVariable _earlyCmdReaderStatesUpdateEventReady = new ConditionVariable();

  /**
   * Request whose header carried FLAG_MORE_COMMANDS. Auxiliary commands append raw data to it
   * until one arrives without the flag; the request is then executed and the field cleared. A
   * second flagged request replaces an unfinished one.
   */
  private SCardCmdTransmitRequest _pendingExtendedCmdTransmitRequest = null;
  private SCardCmdControlRequest _pendingExtendedCmdControlRequest = null;


  /**
   * The driver supplies both the context and the virtual stream that every reply in this class is
   * sent on.
   */
  public SCardFsmPcscBaiWired(SCardVirtualDriver virtualDriver ) {
    super("SCardFsmPcscBaiWired");
    _virtualDriver = virtualDriver;
  }

  /**
   * Unbinds the service and unregisters both callback roles of this object. A null _pcsc means
   * start never created the service object, so there is nothing to release and the call only logs.
   */
  private void unBindPcscService() {

    Logger2.debug(TAG,"unBindPcscService pcsc service called");
    if (null!=_pcsc) {
      _pcsc.unbindPcscService();
      _pcsc.unregister((PcscReaderCallback) this);
      _pcsc.unregister((PcscStatusCallback) this);
      Logger2.debug(TAG,"_pcsc service is unbound now and callback also unregistered");
    }
    else {
      Logger2.debug(TAG,"_pcsc PcscLite object was null so could not unbind service");
    }
  }

  /**
   * Creates a new PcscLite on the current activity and registers this object in both callback
   * roles before asking for the bind, so onPcscBound and readerAttached can reach this machine
   * once the service connects. Each call replaces any earlier _pcsc.
   */
  protected void bindPcscService() {

    Logger2.debug(TAG, "bindPcscService(): Called");

    _pcsc =
        new PcscLite(CurrentActivity.getInstance().getActivity());
    _pcsc.register((PcscReaderCallback) this,CurrentActivity.getInstance().getActivity());
    _pcsc.register((PcscStatusCallback) this,CurrentActivity.getInstance().getActivity());
    _pcsc.bindPcscService();
  }


  protected Context getContext()
  {
    return _virtualDriver.getContext();
  }

  /**
   * Every reply and status command in this class is sent on this stream.
   */
  protected VirtualStream getVirtualStream()
  {
    return _virtualDriver.getVirtualStream();
  }



  @Override
  protected void initializeStates()
  {
    // Each state also gets a default transition that keeps the current state and sends nothing, so
    // a command not listed for a state is dropped without a reply.
    FsmState state;

    // PcscUninitialized State

    state = new FsmState(this, STATE_INDEX_PCSC_UNINITIALIZED, "PcscUninitialized");
    // The bound event moves to VcUninitialized and replays any bind request parked while the
    // service was not yet bound.
    state.addTransition(EVENT_ID_PCSC_BOUND, new PcscUninitialized_OnPcscBound());
    state.addTransition(SCardConstants.CMD_BIND_REQUEST, new PcscUninitialized_OnCmdBindRequest());
    state.setDefaultTransition(new DefaultTransition());
    addState(state);

    // VcUninitialized State
    state = new FsmState(this, STATE_INDEX_VC_UNINITIALIZED, "VcUninitialized");
    // Reader-state updates that arrive here are parked rather than forwarded, because the server
    // has not yet committed the bind.
    state.addTransition(SCardConstants.CMD_BIND_REQUEST, new VcUninitialized_OnCmdBindRequest());
    state.addTransition(SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE, new VcUninitialized_OnCmdReaderStatesUpdate());
    state.setDefaultTransition(new DefaultTransition());
    addState(state);

    // Uncommitted state

    state = new FsmState(this, STATE_INDEX_UNCOMMITTED, "Uncommitted");
    // Only BIND_COMMIT leaves Uncommitted; updates received here are parked for the commit to
    // forward.
    state.addTransition(SCardConstants.CMD_BIND_COMMIT, new Uncommitted_OnCmdBindCommit());
    state.addTransition(SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE, new Uncommitted_OnCmdReaderStatesUpdate());
    state.setDefaultTransition(new DefaultTransition());
    addState(state);


    // Active state
    state = new FsmState(this, STATE_INDEX_ACTIVE, "Active");
    // A repeated bind request in Active is answered again with capabilities and drops back to
    // Uncommitted, so a new commit is needed before any other command is served.
    state.addTransition(SCardConstants.CMD_BIND_REQUEST, new VcUninitialized_OnCmdBindRequest());

    state.addTransition(SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING, new Active_OnCmdResourceManagerQueryRunning());
    state.addTransition(SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING_CANCEL, new Active_OnCmdResourceManagerQueryRunningCancel());
    state.addTransition(SCardConstants.CMD_ESTABLISH_CONTEXT_REQUEST, new Active_OnCmdEstablishContextRequest());
    state.addTransition(SCardConstants.CMD_RELEASE_CONTEXT_REQUEST, new Active_OnCmdReleaseContextRequest());
    state.addTransition(SCardConstants.CMD_IS_VALID_RM_CONTEXT_REQUEST, new Active_OnCmdIsValidContextRequest());
    state.addTransition(SCardConstants.CMD_LIST_READERS_REQUEST, new Active_OnCmdListReadersRequest());
    state.addTransition(SCardConstants.CMD_CONNECT_REQUEST, new Active_OnCmdConnectRequest());
    state.addTransition(SCardConstants.CMD_DISCONNECT_REQUEST, new Active_OnCmdDisconnectRequest());
    state.addTransition(SCardConstants.CMD_RECONNECT_REQUEST, new Active_OnCmdReconnectRequest());
    state.addTransition(SCardConstants.CMD_STATUS_REQUEST, new Active_OnCmdStatusRequest());
    state.addTransition(SCardConstants.CMD_BEGIN_TRANSACTION_REQUEST, new Active_OnCmdBeginTransactionRequest());
    state.addTransition(SCardConstants.CMD_END_TRANSACTION_REQUEST, new Active_OnCmdEndTransactionRequest());
    state.addTransition(SCardConstants.CMD_TRANSMIT_REQUEST, new Active_OnCmdTransmitRequest());
    state.addTransition(SCardConstants.CMD_INTERNAL_AUXILIARY_TRANSMIT_REQUEST, new Active_OnCmdInternalAuxiliaryTransmitRequest());
    state.addTransition(SCardConstants.CMD_CONTROL_REQUEST, new Active_OnCmdControlRequest());
    state.addTransition(SCardConstants.CMD_INTERNAL_AUXILIARY_CONTROL_REQUEST, new Active_OnCmdInternalAuxiliaryControlRequest());
    state.addTransition(SCardConstants.CMD_GET_READER_CAPABILITIES_REQUEST, new Active_OnCmdGetReaderCapabilitiesRequest());
    state.addTransition(SCardConstants.CMD_SET_READER_CAPABILITIES_REQUEST, new Active_OnCmdSetReaderCapabilitiesRequest());
    state.addTransition(SCardConstants.CMD_LIST_READER_GROUPS_REQUEST, new Active_OnCmdListReaderGroupsRequest());
    // Updates posted by the monitor thread are forwarded straight to the server while Active, and
    // they also lengthen the monitor's poll time.
    state.addTransition(SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE, new Active_OnCmdReaderStatesUpdate());
    state.setDefaultTransition(new DefaultTransition());
    addState(state);

    // Index 0 is STATE_INDEX_PCSC_UNINITIALIZED, so until the service connects only bind requests
    // and the bound event are acted on.
    setStateIndex(0);

  }

  @Override
  public void onPcscBound(JniPcscLite jniPcscLite) {
    try {
      processEvent(new PcscBoundEvent());
    }
    catch (Exception e) {

    }
  }

  @Override
  public void onPcscRefused(JniPcscLite jniPcscLite, String s, int i) {
    Logger2.debug(TAG,"onPcscRefused called");
  }

  @Override
  public void onPcscUnbound() {
    try {
      processEvent(new PcscUnboundEvent());
      _readerMonitorThread.stopMonitoring();
      _earlyCmdReaderStatesUpdateEventReady.close();
    }
    catch (Exception e) {

    }

  }

  @Override
  public void readerAttached(InterfaceDescription interfaceDescription, VendorDescription vendorDescription) {

    if (null!=_readerMonitorThread && _readerMonitorThread.isAlive()) {
      Logger2.debug(TAG, "readerAttached: reader monitor thread is already running so stopping old thread and starting new one");
      _readerMonitorThread.stopMonitoring();
    }

    Logger2.debug(TAG, "readerAttached: starting new reader monitor thread");
    _readerMonitorThread = new ReaderMonitorThread();
    _readerMonitorThread.start();
  }

  @Override
  public void readerDetached(InterfaceDescription interfaceDescription) {
    Logger2.debug(TAG, "readerDetached: Called");
    _readerMonitorThread.stopMonitoring();
  }

  @Override
  public void remoteServiceDoesNotSupportThisInterface() {
    Logger2.debug(TAG, "remoteServiceDoesNotSupportThisInterface: Called");
  }


  // On start bind pcsc service

  @Override
  public void start() {
    super.start();
    try {
      bindPcscService();
    }
    catch (Exception e) {
      Logger2.error(TAG, "Exception while binding to the service " + e);
    }
  }

  @Override
  public void stop() {

    _readerMonitorThread.stopMonitoring();
    _earlyCmdReaderStatesUpdateEventReady.close();
    unBindPcscService();
    super.stop();

  }

  /**
   * Keeps only the latest early bind request; an earlier one is overwritten, so at most one bind
   * response is sent once the service binds.
   */
  protected class PcscUninitialized_OnCmdBindRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws IOException {

      // Postpone this cmd till pcsc service is bound
      SCardFsmPcscBaiWired.this._earlyCmdBindRequestEvent = event;
      return STATE_INDEX_PCSC_UNINITIALIZED;
    }
  }

  /**
   * Replays the parked bind request on a separate thread rather than inline. This transition still
   * runs while the state is PcscUninitialized, and an inline call would park the request again
   * instead of answering it.
   */
  protected class PcscUninitialized_OnPcscBound implements FsmTransition {
    @Override
    public int execute(FsmEvent fsmEvent) throws IOException {

      // Resume processing of deferred BIND_REQ
      if (null!=_earlyCmdBindRequestEvent) {
        new Thread(() -> {
          try {
            processEvent(_earlyCmdBindRequestEvent);
            _earlyCmdBindRequestEvent = null;
          } catch (Exception e) {
          }
        }).start();
      }
      return STATE_INDEX_VC_UNINITIALIZED;

    }

  }

  /**
   * Answers with a bind response advertising one supported reader, string encoding mask 0x02 and
   * extended command mask 0x3. The machine then waits in Uncommitted for the server's commit.
   */
  protected class VcUninitialized_OnCmdBindRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws IOException {

      SCardCmdBindResponse cmd = new SCardCmdBindResponse();

      SCardCapNativeOsSCardSupport smartCardCap = new SCardCapNativeOsSCardSupport();
      smartCardCap.setSupportedReadersCount((short)1);

      SCardCapStringEncoding stringEncodingCap = new SCardCapStringEncoding();
      stringEncodingCap.setEncodingTypeBitMask((byte) 0x02);

      SCardCapExtendedCommandSupport extendedCommandSupport = new SCardCapExtendedCommandSupport();
      extendedCommandSupport.setCommandBitMask(0x3);

      cmd.setCapNativeOsSCardSupport(smartCardCap);
      cmd.setCapStringEncoding(stringEncodingCap);
      cmd.setCapExtendedCommandSupport(extendedCommandSupport);

      cmd.send(getVirtualStream());
      return STATE_INDEX_UNCOMMITTED;
    }
  }

  /**
   * A later update replaces an earlier one here, unlike in Uncommitted where only the first parked
   * update is kept.
   */
  protected class VcUninitialized_OnCmdReaderStatesUpdate implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws IOException {
      SCardFsmPcscBaiWired.this._earlyCmdReaderStatesUpdateEvent = event;
      SCardFsmPcscBaiWired.this._earlyCmdReaderStatesUpdateEventReady.open();
      return STATE_INDEX_VC_UNINITIALIZED;
    }
  }

  /**
   * Waits up to 10 s for a parked reader-state update so the server gets the reader status right
   * after the commit. If none arrives in time, the commit still completes and the state becomes
   * Active without a status message.
   */
  protected class Uncommitted_OnCmdBindCommit implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws IOException {

      // block returns at once if the condition is already open, for example when the update was
      // parked back in VcUninitialized.
      SCardFsmPcscBaiWired.this._earlyCmdReaderStatesUpdateEventReady.block(10000);
      if (SCardFsmPcscBaiWired.this._earlyCmdReaderStatesUpdateEvent != null) {
        SCardCmdReaderStatesUpdate cmd = (SCardCmdReaderStatesUpdate) FsmEventToSCardCmd.getCmd(_earlyCmdReaderStatesUpdateEvent);
        SCardCmdReadersStatus statusCmd = new SCardCmdReadersStatus(cmd.getReaderStates());
        statusCmd.send(getVirtualStream());
      }

      // Records the redirection in analytics once per commit, after any status has been sent.
      AnalyticsTracker.getInstance().trackEvent("Auth_Type", "SCARD", "Smartcard_Redirection");
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Parks only the first update seen; later ones are dropped until the commit, because the field
   * is already set.
   */
  protected class Uncommitted_OnCmdReaderStatesUpdate implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws IOException {
      if (SCardFsmPcscBaiWired.this._earlyCmdReaderStatesUpdateEvent == null) {
        SCardFsmPcscBaiWired.this._earlyCmdReaderStatesUpdateEvent = event;
        SCardFsmPcscBaiWired.this._earlyCmdReaderStatesUpdateEventReady.open();
      }
      return SCardFsmPcscBaiWired.STATE_INDEX_UNCOMMITTED;
    }
  }

  /**
   * Replies that the resource manager is running without asking the service.
   */
  protected class Active_OnCmdResourceManagerQueryRunning implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdResourceManagerRunning cmd = new SCardCmdResourceManagerRunning();
      cmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Takes no action and sends no reply.
   */
  protected class Active_OnCmdResourceManagerQueryRunningCancel implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      // Ignore this command.
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Passes scope value 2 straight to the service. The handle is sent back whatever scardResult is,
   * so the server must check the result before using the handle.
   */
  protected class Active_OnCmdEstablishContextRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {

      LPDWORD scardContextHandle = new LPDWORD();

      int scardResult = _pcsc.SCardEstablishContext(2, scardContextHandle);
      SCardCmdEstablishContextReply cmd = 
          new SCardCmdEstablishContextReply(scardResult, scardContextHandle.dwValue);

      cmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * The context handle comes from the server's request and is passed to the service unchanged;
   * only the result code is returned.
   */
  protected class Active_OnCmdReleaseContextRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdReleaseContextRequest cmd = (SCardCmdReleaseContextRequest) FsmEventToSCardCmd.getCmd(event);
      int scardResult = _pcsc.SCardReleaseContext(cmd.getRMContextHandle());
      SCardCmdReleaseContextReply replyCmd = new SCardCmdReleaseContextReply(scardResult);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Like the release handler, it forwards the server's handle and returns just the service's
   * result code.
   */
  protected class Active_OnCmdIsValidContextRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {

      SCardCmdIsValidContextRequest cmd = (SCardCmdIsValidContextRequest) FsmEventToSCardCmd.getCmd(event);
      int scardResult = _pcsc.SCardIsValidContext(cmd.getRMContextHandle());
      SCardCmdIsValidContextReply replyCmd = new SCardCmdIsValidContextReply(scardResult);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Lists readers for the server but reports at most one name: the first reader whose status shows
   * a card. Names are split from the multi-string, their states are read, and bit 0x20 is tested
   * for each.
   */
  protected class Active_OnCmdListReadersRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {

      SCardCmdListReadersRequest cmd = (SCardCmdListReadersRequest) FsmEventToSCardCmd.getCmd(event);

      BYTE_ARRAY mszReadersBa = new BYTE_ARRAY();
      // No length out-parameter is passed; the names are taken from the BYTE_ARRAY's own length.
      LPDWORD pcchReaders = null;

      int scardResult = _pcsc.SCardListReaders(cmd.getRMContextHandle(), mszReadersBa, pcchReaders);

      String[] readers = new String[0];

      SCardCmdListReadersReply replyCmd = null;

      if (scardResult == 0) {
        // Reader names are returned as a multi-string:
        // 1. Get positions (offsets) of each 0 (zero) char except the last one.
        // 2. Calculate length of each string enumerating from 0 -th position.
        // 3. Under the assumption that there is no embedded 0 characters in the string, we enumerate
        //    reader states (names), and find a state if card is present.
        // 4. Once we discovered that a card is present, we reply with the
        //    reader name of found card only.


        ArrayList<Integer> foundLengths = new ArrayList<Integer>();
        // Stopping one short of the last byte skips the final terminator, so one zero is counted
        // per name. Example: bytes "A\0BC\0\0" (length 6) give len 5 and zeros at 1 and 4.
        int len = mszReadersBa.bytes.length - 1;
        for (int i = 0; i < len; ++i) {
          if (mszReadersBa.bytes[i] == 0)
            foundLengths.add(i);
        }
        // read the readers status to check for a card
        int readerCount = foundLengths.size();
        // Continuing that example: reader 0 gets length 1 - 0 = 1, "A", and offset moves to 2;
        // reader 1 gets length 4 - 2 = 2, "BC", and offset moves to 5.
        SCARD_READERSTATE readerStates[] = new SCARD_READERSTATE[readerCount];
        int offset = 0;
        for (int i = 0; i < readerCount; i++) {
          readerStates[i] = new SCARD_READERSTATE();
          readerStates[i].dwCurrentState = 0;

          int stringLen = foundLengths.get(i) - offset;
          readerStates[i].szReader = new String(mszReadersBa.bytes, offset, stringLen);
          offset += stringLen + 1;
        }

        // now get status on all the readers, we might have readers without card
        int scardStatusResult = _pcsc.SCardGetStatusChange(cmd.getRMContextHandle(), -1,
                                     readerStates);

        // copy event state to current state before waiting for a change
        for (int i = 0; i < readerCount; i++) {
          readerStates[i].dwCurrentState = readerStates[i].dwEventState;
        }

        // The reply carries the result of the first status call; this second one polls without
        // waiting.
        _pcsc.SCardGetStatusChange(cmd.getRMContextHandle(), 0, readerStates);

        // Find first reader with plugged smart card.
        // If more than one readers are found, we return only first card.
        for ( int i = 0; i < readerCount; ++i ) {
          // The code treats bit 0x20 of dwEventState as a card being present. With cards in
          // several readers only the first in list order is reported, and with none the reply
          // carries an empty list.
          if( ( (readerStates[i].dwEventState & 0x20) != 0 ) ) {
            readers = new String[1];
            readers[0] = new String(readerStates[i].szReader);
            break;
          }
        }

        // The reply carries the first status call's result, not the list call's, so a status
        // failure is reported even though the listing succeeded.
        replyCmd = new SCardCmdListReadersReply(scardStatusResult, readers, false);
      }



      else {
        // When listing fails, the service's error code is sent with no names.
        readers = new String[0];
        replyCmd = new SCardCmdListReadersReply(scardResult, readers, false);
      }

      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Connects with the server's context, reader name, share mode and protocol mask; the card handle
   * and chosen protocol are sent back whatever the result.
   */
  protected class Active_OnCmdConnectRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdConnectRequest cmd = (SCardCmdConnectRequest) FsmEventToSCardCmd.getCmd(event);

      LPDWORD phCard = new LPDWORD();
      LPDWORD pdwActiveProtocol = new LPDWORD();


      int scardResult = _pcsc.SCardConnect(
          cmd.getRMContextHandle(),
          cmd.getReaderName(),
          cmd.getShareModeFlag(),
          cmd.getPreferredProtocolsBitMask(),
          phCard, pdwActiveProtocol);

      SCardCmdConnectReply replyCmd = new SCardCmdConnectReply(
          scardResult,
          phCard.dwValue,
          pdwActiveProtocol.dwValue);

      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Disconnects the card handle given by the server, using the server's disposition flag, and
   * replies with the result code only.
   */
  protected class Active_OnCmdDisconnectRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdDisconnectRequest cmd = (SCardCmdDisconnectRequest) FsmEventToSCardCmd.getCmd(event);
      int scardResult = _pcsc.SCardDisconnect(
          cmd.getSCContextHandle(),
          cmd.getDispositionFlag());

      SCardCmdDisconnectReply replyCmd = new SCardCmdDisconnectReply(scardResult);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Reconnects the given card handle and sends back the service's active protocol with the result.
   */
  protected class Active_OnCmdReconnectRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdReconnectRequest cmd = (SCardCmdReconnectRequest) FsmEventToSCardCmd.getCmd(event);

      LPDWORD pdwActiveProtocol = new LPDWORD();

      int scardResult = _pcsc.SCardReconnect(
          cmd.getSCContextHandle(),
          cmd.getShareModeFlag(),
          cmd.getProtocolsBitMask(),
          cmd.getInitializationFlag(),
          pdwActiveProtocol);

      SCardCmdReconnectReply replyCmd = new SCardCmdReconnectReply(scardResult, pdwActiveProtocol.dwValue);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Reads the card's status and turns the service's state bits into one small number for the
   * server. Only the first reader name is sent, and only on success; on failure the name list is
   * empty.
   */
  protected class Active_OnCmdStatusRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdStatusRequest cmd = (SCardCmdStatusRequest) FsmEventToSCardCmd.getCmd(event);

      BYTE_ARRAY mszReaderNamesBa = new BYTE_ARRAY();
      LPDWORD pcchReaderLen= new LPDWORD();
      LPDWORD pdwState = new LPDWORD();
      LPDWORD pdwProtocol = new LPDWORD();
      BYTE_ARRAY pbAtrBa = new BYTE_ARRAY();
      LPDWORD pcbAtrLen = new LPDWORD();


      int scardResult = _pcsc.SCardStatus(
          cmd.getSCContextHandle(),
          mszReaderNamesBa,
          pcchReaderLen,
          pdwState,
          pdwProtocol,
          pbAtrBa,
          pcbAtrLen);


      String[] mszReaderNames = new String[0];

      if (scardResult == 0) {
        // We are using first reader name (string).
        // NOTE: we assume that we do not have embedded 0 (zero) characters
        mszReaderNames = new String[1];
        // Drops the final byte, the terminator. Example: bytes "R1\0" (length 3) give the string
        // "R1".
        mszReaderNames[0] = new String(mszReaderNamesBa.bytes, 0, mszReaderNamesBa.bytes.length-1);
      }

      // Map the PC/SC lite state bits to the state value sent to the server
      int state = 0;
      // Bits are tested from highest to lowest, so the highest set bit decides the value. For
      // example, 0x24 gives 5 and 0x0C gives 3. With none of the bits 0x02..0x40 set, the state
      // stays 0.
      if( (pdwState.dwValue & 0x40) != 0 )
      {
        // Example of the mapping: 0x60 has 0x40 set and gives 6, whatever the lower bits are.
        state = 6;
      }
      else if( (pdwState.dwValue & 0x20) != 0 )
      {
        state = 5;
      }
      else
      {
        if( ( (pdwState.dwValue & 0x10) != 0 ) )
        {
          state = 4;
        }
        else
        {
          if( ( (pdwState.dwValue & 0x08) != 0 ) ) {
            state = 3;
          }
          else
          {
            if( ( (pdwState.dwValue & 0x04) != 0 ) ) {
              state = 2;
            }
            else
            {
              if ((pdwState.dwValue & 0x02) != 0) {
                state = 1;
              }
            }
          }

        }

      }

      // The flag passed here is false, as it is in every other reply constructor in this class
      // that takes one.
      boolean useUnicode = false;
      SCardCmdStatusReply replyCmd =
          new SCardCmdStatusReply(
              scardResult,
              state,
              pdwProtocol.dwValue,
              mszReaderNames,
              pbAtrBa.bytes,
              useUnicode);

      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Begins a transaction on the server's card handle and replies with the service's result.
   */
  protected class Active_OnCmdBeginTransactionRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdBeginTransactionRequest cmd = (SCardCmdBeginTransactionRequest) FsmEventToSCardCmd.getCmd(event);

      int scardResult =_pcsc.SCardBeginTransaction(cmd.getSCContextHandle());

      SCardCmdBeginTransactionReply replyCmd = new SCardCmdBeginTransactionReply(scardResult);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Ends the transaction with the server's disposition flag and replies with the result.
   */
  protected class Active_OnCmdEndTransactionRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdEndTransactionRequest cmd = (SCardCmdEndTransactionRequest) FsmEventToSCardCmd.getCmd(event);

      int scardResult = _pcsc.SCardEndTransaction(cmd.getSCContextHandle(), cmd.getDispositionFlag());

      SCardCmdEndTransactionReply replyCmd = new SCardCmdEndTransactionReply(scardResult);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Sends the APDU to the card and returns the response with the request's IoSendPci echoed back.
   * The receive side wraps the shared static buffer, and the reply carries whatever bytes
   * SCardTransmit leaves in the BYTE_ARRAY.
   */
  protected class Active_OnCmdTransmitRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdTransmitRequest cmd = (SCardCmdTransmitRequest) FsmEventToSCardCmd.getCmd(event);

      if ((cmd.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) { // More data follows in auxiliary commands; keep the request until complete
        // Nothing is sent now; the reply goes out when the last auxiliary piece completes this
        // request.
        _pendingExtendedCmdTransmitRequest = cmd;
      }
      else {
        byte[] sendBufferArray = cmd.getSendBuffer();

        BYTE_ARRAY recvBufferBa = new BYTE_ARRAY(_recvBuffer);

        int scardResult = _pcsc.SCardTransmit(cmd.getSCContextHandle(), sendBufferArray, recvBufferBa);

        SCardCmdTransmitReply replyCmd = new SCardCmdTransmitReply(scardResult, cmd.getIoSendPci(), recvBufferBa.bytes);
        replyCmd.send(getVirtualStream());
      }
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Collects auxiliary pieces of a transmit request. Pieces that arrive with no pending request
   * are dropped. The piece without FLAG_MORE_COMMANDS is appended, and the completed request is
   * then executed.
   */
  protected class Active_OnCmdInternalAuxiliaryTransmitRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {


      SCardCmdAuxiliaryTransmitRequest auxCmd = (SCardCmdAuxiliaryTransmitRequest) FsmEventToSCardCmd.getCmd(event);


      if ((auxCmd.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
        if (_pendingExtendedCmdTransmitRequest != null) {
          _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(auxCmd.getRawData());
        }
      }
      else {
        if (_pendingExtendedCmdTransmitRequest != null) {
          _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(auxCmd.getRawData());

          // The handler runs directly rather than through processEvent, so the state does not
          // change and the reply is sent inside this transition.
          Active_OnCmdTransmitRequest onCmdTransmitRequest = new Active_OnCmdTransmitRequest();

          // Clearing only FLAG_MORE_COMMANDS keeps the other header flags. Without it, the reused
          // transmit handler would see the flag and park the request again instead of transmitting
          // it.
          _pendingExtendedCmdTransmitRequest.getHeader().forceOverrideFlagsBitMask(
              (byte)(_pendingExtendedCmdTransmitRequest.getHeader().getFlagsBitMask() & ~SCardConstants.FLAG_MORE_COMMANDS));
          FsmEvent e = new SCardFsmEvent(_pendingExtendedCmdTransmitRequest);
          onCmdTransmitRequest.execute(e);
          _pendingExtendedCmdTransmitRequest = null;
        }
      }

      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Same as transmit, but for a control code: a flagged request is kept for its auxiliary pieces,
   * and a complete one goes to SCardControl with the output written into the shared buffer.
   */
  protected class Active_OnCmdControlRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdControlRequest cmd = (SCardCmdControlRequest) FsmEventToSCardCmd.getCmd(event);

      if ((cmd.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) { // More data follows in auxiliary commands; keep the request until complete
        _pendingExtendedCmdControlRequest = cmd;
      }
      else {
        byte[] inBufferArray = cmd.getInBuffer();

        BYTE_ARRAY inBuffer = new BYTE_ARRAY(inBufferArray);
        BYTE_ARRAY outBuffer = new BYTE_ARRAY(_recvBuffer);

        int scardResult = _pcsc.SCardControl(cmd.getSCContextHandle(), cmd.getControlCode(), inBuffer, outBuffer);
        SCardCmdControlReply replyCmd = new SCardCmdControlReply(scardResult, outBuffer.bytes);

        replyCmd.send(getVirtualStream());
      }
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Mirrors the auxiliary transmit handler for control requests, with the same rules for dropped
   * pieces, flag clearing and direct execution.
   */
  protected class Active_OnCmdInternalAuxiliaryControlRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {


      SCardCmdAuxiliaryControlRequest auxCmd = (SCardCmdAuxiliaryControlRequest) FsmEventToSCardCmd.getCmd(event);


      if ((auxCmd.getHeader().getFlagsBitMask() & SCardConstants.FLAG_MORE_COMMANDS) != 0) {
        if (_pendingExtendedCmdControlRequest != null) {
          _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(auxCmd.getRawData());
        }
      }
      else {
        if (_pendingExtendedCmdControlRequest != null) {
          _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(auxCmd.getRawData());

          Active_OnCmdControlRequest onCmdControlRequest = new Active_OnCmdControlRequest();

          _pendingExtendedCmdControlRequest.getHeader().forceOverrideFlagsBitMask(
              (byte)(_pendingExtendedCmdControlRequest.getHeader().getFlagsBitMask() & ~SCardConstants.FLAG_MORE_COMMANDS));
          FsmEvent e = new SCardFsmEvent(_pendingExtendedCmdControlRequest);
          onCmdControlRequest.execute(e);
          _pendingExtendedCmdControlRequest = null;
        }
      }

      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Reads a reader attribute into the shared buffer and returns its bytes.
   */
  protected class Active_OnCmdGetReaderCapabilitiesRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdGetReaderCapabilitiesRequest cmd = (SCardCmdGetReaderCapabilitiesRequest) FsmEventToSCardCmd.getCmd(event);
      BYTE_ARRAY recvBuffer = new BYTE_ARRAY(_recvBuffer);

      int scardResult = _pcsc.SCardGetAttrib(cmd.getSCContextHandle(), cmd.getAttributeId(), recvBuffer);

      // Translate this error code before replying
      if (scardResult == -2146435041)
      {
        // Only this one result code is swapped for another; all other codes are passed to the
        // server unchanged.
        scardResult =  -2146435038;
      }

      SCardCmdGetReaderCapabilitiesReply replyCmd = 
          new SCardCmdGetReaderCapabilitiesReply(scardResult, recvBuffer.bytes, false);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  /**
   * Sets the attribute value from the request on the server's card handle and replies with the
   * result code only.
   */
  protected class Active_OnCmdSetReaderCapabilitiesRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdSetReaderCapabilitiesRequest cmd = (SCardCmdSetReaderCapabilitiesRequest) FsmEventToSCardCmd.getCmd(event);

      int scardResult = _pcsc.SCardSetAttrib(
          cmd.getSCContextHandle(),
          cmd.getAttributeId(),
          cmd.getAttributeValue());

      SCardCmdSetReaderCapabilitiesReply replyCmd = new SCardCmdSetReaderCapabilitiesReply(scardResult);
      replyCmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }


  /**
   * Answers from two fixed group names without calling the service, always with result 0.
   */
  protected class Active_OnCmdListReaderGroupsRequest implements FsmTransition {
    @Override
    public int execute(FsmEvent event) throws Exception {

      String[] groups = {"SCard$DefaultReaders", "SCard$AllReaders"};

      SCardCmdListReaderGroupsReply cmd = new SCardCmdListReaderGroupsReply(0, groups, false);

      cmd.send(getVirtualStream());
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }
  }

  protected class Active_OnCmdReaderStatesUpdate implements FsmTransition {

    @Override
    public int execute(FsmEvent event) throws Exception {
      SCardCmdReaderStatesUpdate cmd = (SCardCmdReaderStatesUpdate) FsmEventToSCardCmd.getCmd(event);
      SCardCmdReadersStatus statusCmd = new SCardCmdReadersStatus(cmd.getReaderStates());
      statusCmd.send(getVirtualStream());
      // Raises the monitor's pause and status wait to 30 s, the upper clamp, so after the first
      // reported card the monitor polls less often. It only affects the thread currently in the
      // field.
      _readerMonitorThread.setPollTimeout(30000);
      return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
    }

  }

  protected class DefaultTransition implements FsmTransition {

    /**
     * Keeps the current state and sends nothing; it is used for every command that a state does
     * not list.
     */
    @Override
    public int execute(FsmEvent event) throws IOException {
      return getCurrentStateIndex();
    }
  }

  /**
   * Internal event given to processEvent from onPcscBound; it carries no data, only the id.
   */
  protected class PcscBoundEvent implements FsmEvent {
    @Override
    public int getId() {
      return SCardFsmPcscBaiWired.EVENT_ID_PCSC_BOUND;
    }

  }


  protected class PcscUnboundEvent implements FsmEvent {
    @Override
    public int getId() {
      return SCardFsmPcscBaiWired.EVENT_ID_PCSC_UNBOUND;
    }

  }

  /**
   * Static, so one 2048-byte array is shared by every instance and by the transmit, control and
   * get-attribute handlers.
   */
  private static byte[] _recvBuffer = new byte[0x800]; // shared receive buffer for PC/SC replies

  /**
   * Background loop that keeps its own service context, watches the readers for a card and posts
   * reader-state updates into the machine. run retries after errors; stopMonitoring ends it.
   */
  protected class ReaderMonitorThread extends Thread {

    /**
     * Used both as the status-change wait and as the pause after each card event; setPollTimeout
     * keeps it between 5000 and 30000 ms.
     */
    volatile int timeoutMs = 5000;
    volatile boolean stopRequested = false;
    /**
     * True once run holds a context; stopMonitoring cancels only then, because there is no wait to
     * cancel otherwise.
     */
    volatile boolean contextEstablished = false;

    /**
     * 0 means no context is held; set from SCardEstablishContext and reset after each release.
     */
    int contextHandle = 0;
    SCARD_READERSTATE[] readerStates = null;
    
    /**
     * Clamps the value to the 5000..30000 ms range: 1000 becomes 5000, 45000 becomes 30000, and
     * 20000 is kept.
     */
    void setPollTimeout(int t) {
      if( t < 5000 )
        timeoutMs = 5000;
      else if(t > 30000 )
        timeoutMs = 30000;
      else
        timeoutMs = t;
    }
    
   void stopMonitoring() {
      // SCardCancel wakes the blocking status wait. The loop then sees the cancelled result, sets
      // stopRequested and throws, and run releases the context. join can take about 5 s, because
      // run sleeps after that exception before it checks the flag. An interrupt ends the wait
      // early and is ignored.
      try {
        if (contextEstablished && contextHandle != 0 && _pcsc !=null) {
          _pcsc.SCardCancel(contextHandle);
        }  

        stopRequested = true;
        join();
      }
      catch (InterruptedException e) {
      }
    }

     void readerMonitorLoop2() throws SCardException
     {
       while (!stopRequested) {
         Logger2.info(TAG, "readerMonitorLoop() In while loop");
         BYTE_ARRAY mszReadersString = new BYTE_ARRAY();
         int scardResult = _pcsc.SCardListReaders(contextHandle, mszReadersString, null);
         Logger2.info(TAG, "readerMonitorLoop()  list readers result " + scardResult);
         if (scardResult != 0) {
           Logger2.info(TAG, "readerMonitorLoop() Scard result is not success");
           // The no-readers result causes a 5 s sleep, after which the loop lists the readers
           // again. Every other failure is thrown to run().
           if (scardResult == -2146435026) {
             Logger2.info(TAG, "readerMonitorLoop() SCARD_E_NO_READERS_AVAILABLE so sleeping before retrying");
             try {
               Thread.sleep(5000L, 0);
             } catch (InterruptedException e) {
               Logger2.error(TAG, "readerMonitorLoop() ReaderMonitorThread.readerMonitorLoop  " + e);
             }
             continue;
           } else {
             Logger2.info(TAG, "readerMonitorLoop() exception while fetching list of readers");
             throw new SCardException(scardResult);
           }
         }

         Logger2.info(TAG, "readerMonitorLoop() assuming only one reader");
         String returnString = new String(mszReadersString.bytes, 0, mszReadersString.bytes.length - 2);
         ArrayList<Integer> foundLengths = new ArrayList<Integer>();
         // Splits the names in the same way as the list-readers handler: each zero before the last
         // byte ends one name.
         int len = mszReadersString.bytes.length - 1;
         for (int i = 0; i < len; ++i) {
           if (mszReadersString.bytes[i] == 0)
             foundLengths.add(i);
         }
         int readerCount = foundLengths.size();
         Logger2.info(TAG, "readerMonitorLoop() Reader count:" + readerCount);
         readerStates = new SCARD_READERSTATE[readerCount];
         int offset = 0;
         for (int i = 0; i < readerCount; i++) {
           readerStates[i] = new SCARD_READERSTATE();
           readerStates[i].dwCurrentState = 0;
           int stringLen = foundLengths.get(i) - offset;
           readerStates[i].szReader = new String(mszReadersString.bytes, offset, stringLen);
           offset += stringLen + 1;
         }
         // The first call and the copy below set each reader's baseline; this call's result is
         // overwritten by the timed wait.
         int scardStatusResult = _pcsc.SCardGetStatusChange(contextHandle, -1, readerStates);
         for (int i = 0; i < readerCount; i++) {
           readerStates[i].dwCurrentState = readerStates[i].dwEventState;
         }

         // Waits up to timeoutMs for any reader to change from the baseline.
         scardStatusResult = _pcsc.SCardGetStatusChange(contextHandle, timeoutMs, readerStates);
         Logger2.info(TAG, "readerMonitorLoop() SCardGetStatusChange result" + scardStatusResult);
         if (scardStatusResult != 0) {
           Logger2.info(TAG, "readerMonitorLoop() SCardGetStatusChange result was not success");
           if (scardStatusResult == -2146435070) {
             Logger2.info(TAG, "readerMonitorLoop() SCardGetStatusChange result was cancelled");
             // A cancelled wait, as caused by SCardCancel in stopMonitoring, sets stopRequested so
             // run leaves its loop after its retry sleep.
             stopRequested = true;
             readerStates = null;
             throw new SCardException(scardStatusResult);
           } else if (scardStatusResult == -2146435062) {
             // A timeout is not an error: the current states are still checked for a card and the
             // loop goes round again.
             Logger2.info(TAG, "readerMonitorLoop() SCardGetStatusChange result timeout");
           } else {
             Logger2.info(TAG, "readerMonitorLoop() SCardGetStatusChange result was unkown so throwing exception");
             readerStates = null;
             throw new SCardException(scardStatusResult);
           }
         }

         // Check if card is present in reader
         for (int i = 0; i < readerCount; i++) {
           Logger2.info(TAG, "readerMonitorLoop() checking card status in reader# " + i);
           // A reader counts as holding a card when bit 0x20 or 0x10 is set. Example: dwEventState
           // 0x22 or 0x12 sends an update, but 0x02 does not.
           if ((readerStates[i].dwEventState & 0x20) == 0 &&
               (readerStates[i].dwEventState & 0x10) == 0) {
             Logger2.info(TAG, "***************** readerMonitorLoop() card is not present in reader *****************" + readerCount);
           } else {
             Logger2.info(TAG, "readerMonitorLoop() card is present in reader# " + i);
             Vector<SCardReaderState> scardReaderStates = new Vector<SCardReaderState>();
             // The update lists only this one reader, with its event state, name and ATR.
             scardReaderStates.add(new SCardReaderState(readerStates[i].dwEventState, readerStates[i].szReader, readerStates[i].rgbAtr));
             SCardCmdReaderStatesUpdate stateUpdateCmd = new SCardCmdReaderStatesUpdate(scardReaderStates);
             FsmEvent e = null;
             try {
               e = new SCardFsmEvent(stateUpdateCmd);

               // The machine's current state decides the outcome: Active forwards the update,
               // VcUninitialized and Uncommitted park it, and PcscUninitialized drops it through
               // the default transition.
               processEvent(e);
               // The pause is timeoutMs: 5000 ms by default, and 30000 ms, the value set after each
               // Active update.
               java.lang.Thread.sleep(timeoutMs);
             } catch (Exception ex) {

               Logger2.error(TAG, "Exception processing smartcard event" + ex);
             }

             // Only the first reader with a card is reported on each pass; the rest wait for the
             // next pass.
             break;
           }
         }

         Logger2.info(TAG, "readerMonitorLoop() Looping again");
       }
     }


    @Override
    public void run() {
      Logger2.info(TAG, "Reader Monitor Thread: Run called");


      while (!stopRequested) {
        try {
          LPDWORD phContext = new LPDWORD();
          // Scope 0 is used here, while the Active establish-context handler passes 2.
          int scardResult = _pcsc.SCardEstablishContext(0, phContext);

          if (scardResult != 0) {
            Logger2.info(TAG, "Reader Monitor Thread:Establishing context failed******************");
            throw new SCardException(scardResult);
          }

          Logger2.info(TAG, "Reader Monitor Thread: Establishing context success");
          contextHandle = phContext.dwValue;
          contextEstablished = true;

          // Returns normally only after stopRequested is set; errors arrive as SCardException.
          readerMonitorLoop2();

          scardResult = _pcsc.SCardReleaseContext(contextHandle);
          contextHandle = 0;

        } catch (SCardException e) {
          // Failed establish, list or status calls land here. A held context is released, and the
          // thread sleeps 5 s before it tries again, unless stopRequested was set in the meantime.
          Logger2.error(TAG, "Reader Monitor Thread: Exception while establishing context  " + e);
          if (contextEstablished) {
            contextEstablished = false;
            Logger2.error(TAG, "Reader Monitor Thread: releasing context  " + e);
            _pcsc.SCardReleaseContext(contextHandle);
            contextHandle = 0;
          }
          // Wait before retrying so a failing service does not cause a tight retry loop.
          try {
            Logger2.error(TAG, "Reader Monitor Thread: Sleep 5 seconds before retrying for establishing context (to avoid infinite loop)");
            Thread.sleep(5000, 0);
          } catch (InterruptedException er) {
            Logger2.error(TAG, "Exception while waiting for retry  " + e);
          }
        } catch (Exception e) {
          // Any other exception stops this thread for good; monitoring resumes only when a later
          // readerAttached starts a new thread.
          Logger2.error(TAG, "ReaderMonitorThread.run  " + e);
          stopRequested = true;
        }

      }
      Logger2.info(TAG, "Reader Monitor Thread: Stopping thread bcz _bStopRequested: true now and we should not monitor reader");
    }

  }
}
