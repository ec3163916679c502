/*
 * Forwards PC/SC calls from the app to the Chrome OS Smart Card Connector. Requests and replies go
 * through one shared ChromeBroadcastReceiver, which request objects use to send messages and wait
 * for answers. bindPcscService registers that receiver, starts a pong thread and sends a ping with
 * a 2000 timeout; on a reply it starts a ping thread tied to the reply's channel. onPcscBound sets
 * the bound flag that gates each SCard method talking to the connector, and unbindPcscService
 * clears it along with the receiver and threads. Status callbacks run on the registered activity's
 * UI thread when an activity is set, otherwise on the calling thread.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscFunctions;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.client.RemoteConnectionInterface;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPing;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponsePong;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscBeginTransaction;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscCancel;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscConnect;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscControl;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscDisconnect;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscEndTransaction;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscEstablishContext;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscGetAttrib;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscGetStatusChange;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscIsValidContext;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscListReaders;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscReconnect;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscReleaseContext;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscSetAttrib;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscStatus;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscTransmit;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RemoteConnectionChromeOS
    implements
     RemoteConnectionInterface,
     PcscStatusCallback,
     PcscFunctions
{
  /**
   * Every log line from this class uses TAG, and ObjName is prefixed so messages can be traced to
   * this class.
   */
  protected static final String TAG = "galriNex";
  protected static final String ObjName = "RemoteConnectionChromeOS::";

  protected static final String ACTION_CHROME_SEND_MSG =
      "org.chromium.arc.SEND_CHROME_MESSAGE";
  protected static final String EXTRA_ARC_REQUEST =
      "org.chromium.arc.Request";
  protected static final String EXTRA_ARC_EXTENTION_ID =
      "org.chromium.arc.ExtensionId";

  /**
   * SCardEstablishContext answers a context request with this scope locally instead of sending it
   * to the connector.
   */
  protected static final int SCARD_SCOPE_INSTANCE_CHECK = 4;

  /**
   * Called once by the constructor with the application context, before any binding is attempted.
   */
  public native void initialize(Context context);

  /**
   * Holds the first non-null activity passed to either register overload; later register calls
   * keep it.
   */
  protected Activity        activity;
  protected JniPcscLite pcsclite;
  protected Context         appContext;
  protected PingThread      pingThread;
  protected PongThread      pongThread;
  protected ReaderStateThread readerStateThread;
  protected ChromeBroadcastReceiver receiver;
  protected PcscStatusCallback   pcscStatusCallback;
  protected PcscReaderCallback   readerStatusCallback;
  /**
   * Set in onPcscBound and cleared in unbindPcscService; most SCard methods return a fixed error
   * code without messaging while it is false.
   */
  protected boolean         chromeOsSmartCardConnectorIsBound;

  /**
   * Context handed out by the last instance-check SCardEstablishContext call, or 0 when none is
   * open; SCardReleaseContext uses it to avoid a remote release.
   */
  private int               instanceCheckContext;

  public RemoteConnectionChromeOS(
      JniPcscLite pcsclite)
  {
    // The application context taken from pcsclite is used for every request and receiver, so it
    // must be available at construction.
    this.pcsclite = pcsclite;
    appContext = pcsclite.applicationContext();
    initialize(appContext);
  }

  // ---------------------------------------------------------------------------

  @Override
  public boolean
  bindPcscService()
  {
    // A non-null receiver means an earlier bind has not been undone, so a second bind is refused
    // rather than registering a second receiver.
    if (receiver != null) {
      Log.e(TAG,
          ObjName +
          "bindPcscService " +
          "You must call unbindPcscService() before you can call " +
          "bindPcscService() again.");
      return false;
    }

    // The receiver is registered before the pong thread and the ping so that the reply can be
    // delivered to it.
    receiver = new ChromeBroadcastReceiver();
    receiver.register(appContext);

    pongThread = new PongThread(appContext, receiver);
    pongThread.start();

    ChromeRequestPing ping = new ChromeRequestPing(appContext, receiver);
    // If no pong arrives within this timeout, call returns null and the bind fails.
    ping.setTimeout(2000);
    ChromeResponsePong response = ping.call();
    if (response == null) {
      Log.w(
          TAG,
          ObjName +
          "bindPcscService " +
          "Chrome OS \"Smart Card Connector\" app was NOT available.  " +
          "Please be sure you have installed the app from the Chrome Web Store.");
      // Rolls back what was set up so far; pingThread has not been created yet, so only the
      // receiver and pong thread are dropped and a later bind can start fresh.
      receiver.unregister();
      receiver   = null;
      pongThread = null;
      return false;
    }

    // Blocks on the pong thread before the ping thread is started with the channel from the reply.
    pongThread.blockUntilAfterFirstExchange();
    Log.i(
        TAG,
        ObjName +
        "bindPcscService " +
        String.format(
            "Chrome OS \"Smart Card Connector\" app was found. " +
            "(PC/SC instance %d)", response.channel()));
    // A true return only means the ping thread was started; SCard calls keep failing until
    // onPcscBound sets the bound flag.
    pingThread = new PingThread(
        appContext, receiver, this, response.channel());
    pingThread.start();

    return true;
  }

  @Override
  public List<InterfaceDescription> interfaces()
  {
    // Returns null when the connector is not bound.
    if (!this.chromeOsSmartCardConnectorIsBound) {
      Log.e(
          TAG,
          "You must call bindPcscService() before we can query PC/SC for a " +
          "list of interfaces it supports.");
      return null;
    }
    Log.e(TAG,ObjName+ "interfaces() not implemented yet !!!");
    return null;
  }

  /**
   * Sets the bound flag before notifying, so the status callback can issue SCard calls at once; a
   * status callback must have been registered. Reader state gathering starts only if a reader
   * callback is registered, and the thread receives the activity even when it is null.
   */
  @Override
  public void
  onPcscBound(
      JniPcscLite pcsclite
  )
  {
    /* Dispatch the status callback */
    chromeOsSmartCardConnectorIsBound = true;
    if (activity != null ) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public synchronized void run()
        {
          pcscStatusCallback.onPcscBound(RemoteConnectionChromeOS.this.pcsclite);
        }
      });
    } else {
      pcscStatusCallback.onPcscBound(RemoteConnectionChromeOS.this.pcsclite);
    }

    /* Start the reader status gathering */
    if (readerStatusCallback != null) {
      readerStateThread = new ReaderStateThread(
          activity, receiver, this, readerStatusCallback);
      readerStateThread.start();
    }
  }

  /**
   * Passes the refusal to the registered status callback unchanged, on the UI thread when an
   * activity is known.
   */
  @Override
  public void
  onPcscRefused(
      final JniPcscLite pcsclite,
      final String reason,
      final int badge
  )
  {
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public synchronized void run()
        {
          pcscStatusCallback.onPcscRefused(pcsclite, reason, badge);
        }
      });
    } else {
      pcscStatusCallback.onPcscRefused(pcsclite, reason, badge);
    }
  }

  /**
   * Tears down the receiver and threads first, so the callback already sees the unbound state when
   * it runs.
   */
  @Override
  public void
  onPcscUnbound()
  {
    unbindPcscService();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public synchronized void run()
        {
          pcscStatusCallback.onPcscUnbound();
        }
      });
    } else {
      pcscStatusCallback.onPcscUnbound();
    }
  }

  @Override public boolean
  register(
      PcscStatusCallback statusCallback,
      Activity activity
  )
  {
    // Replaces any earlier status callback; the activity is only taken if none was stored before.
    pcscStatusCallback = statusCallback;
    if (this.activity == null) {
      this.activity = activity;
    }
    return true;
  }

  /**
   * Synchronized with the instance-check block in SCardEstablishContext, so pingThread cannot be
   * cleared while that block reads it. A null receiver means nothing is bound, so repeated calls
   * just return.
   */
  @Override
  public synchronized void
  unbindPcscService()
  {
    // Nothing to release when no receiver is registered; this also makes repeated calls harmless.
    if (receiver == null) {
      return;
    }

    receiver.unregister();
    receiver         = null;
    pingThread       = null;
    pongThread       = null;
    readerStateThread = null;
    chromeOsSmartCardConnectorIsBound = false;
  }

  @Override
  public void
  unregister(PcscStatusCallback statusCallback)
  {
    // Compares by reference, so a different callback object leaves the registered one in place.
    if (pcscStatusCallback == statusCallback) {
      pcscStatusCallback = null;
    }
  }

  @Override
  public void
  unregister(PcscReaderCallback readerCallback)
  {
    if (readerStatusCallback == readerCallback) {
      readerStatusCallback= null;
    }
  }

  @Override public boolean
  register(
      PcscReaderCallback readerCallback,
      Activity activity
  )
  {
    // Replaces any earlier reader callback; it only takes effect on the next onPcscBound, which
    // starts the reader state thread.
    readerStatusCallback= readerCallback;
    if (this.activity == null) {
      this.activity = activity;
    }
    return true;
  }

  @Override
  public int
  SCardBeginTransaction(int context)
  {
    // When not bound, returns this fixed code without sending anything.
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscBeginTransaction call =
        new ChromeRequestPcscBeginTransaction(appContext, receiver);
    // The request's result object is ignored; only its error code is returned.
    call.call(context);

    return call.errorCode();
  }

  @Override
  public int
  SCardCancel(int context)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscCancel call =
        new ChromeRequestPcscCancel(appContext, receiver);
    call.call(context);

    return call.errorCode();
  }

  @Override
  public int
  SCardConnect(
      int context,
      String readerName,
      int shareMode,
      int protocol,
      LPDWORD handle,
      LPDWORD activeProtocol)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscConnect call =
        new ChromeRequestPcscConnect(appContext, receiver);
    // handle and activeProtocol are written only when a response arrives; otherwise they keep the
    // caller's values and the error code reports the failure.
    ChromeRequestPcscConnect.Response response = call.call(
        context, readerName, shareMode, protocol);
    if (response != null) {
      handle.dwValue         = response.handle();
      activeProtocol.dwValue = response.protocol();
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardControl(
      int handle,
      int controlCode,
      BYTE_ARRAY sendBuffer,
      BYTE_ARRAY recvBuffer)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscControl call =
        new ChromeRequestPcscControl(appContext, receiver);
    // sendBuffer must be non-null because its bytes are read directly; recvBuffer is replaced, not
    // filled.
    ChromeRequestPcscControl.Response response = call.call( 
        handle, controlCode, sendBuffer.bytes);
    if (response != null) {
      recvBuffer.bytes = response.received();
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardDisconnect(int handle, int disposition)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscDisconnect call =
        new ChromeRequestPcscDisconnect(appContext, receiver);
    call.call(handle, disposition);

    return call.errorCode();
  }

  @Override
  public int
  SCardEndTransaction(int handle, int disposition)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscEndTransaction call =
        new ChromeRequestPcscEndTransaction(appContext, receiver);
    call.call(handle, disposition);

    return call.errorCode();
  }

  @Override
  public int
  SCardEstablishContext(int scope, LPDWORD context)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
          return -2146435043;
    }
    // An instance check is answered locally with the remote channel of the
    // running ping thread.
    if (scope == SCARD_SCOPE_INSTANCE_CHECK) {
      synchronized(this) {
        if (pingThread == null) {
          // Without a running ping thread there is no channel to return, so this code is returned
          // instead.
          return -2146435042;
        }
        instanceCheckContext = (int)pingThread.remoteChannel();
        context.dwValue = instanceCheckContext;
        return 0;
      }
    }

    ChromeRequestPcscEstablishContext call =
        new ChromeRequestPcscEstablishContext(appContext, receiver);
    ChromeRequestPcscEstablishContext.Response response = call.call(scope);
    if (response != null) {
      context.dwValue = response.context();
    }

    // This error code from the connector is mapped to the same code used when not bound, so
    // callers see one code both when the connector is not bound and when it gives no answer.
    if (call.errorCode() == -2146435052) {
      Log.w(
          TAG,
          ObjName+
          "The Chrome OS Smart Card Connector app did not respond.  It's " +
          "possible that the user declined the security prompt regarding " +
          "the connection attempt.");
      return -2146435043;
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardGetAttrib(int handle, int attrId, BYTE_ARRAY attr)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscGetAttrib call =
        new ChromeRequestPcscGetAttrib(appContext, receiver);
    ChromeRequestPcscGetAttrib.Response response = call.call(handle, attrId);
    if (response != null) {
      attr.bytes = response.received();
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardGetStatusChange(
      int context,
      int timeout,
      SCARD_READERSTATE[] readerStates)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscGetStatusChange call =
        new ChromeRequestPcscGetStatusChange(appContext, receiver);
    // updateWithResults writes the new states into the caller's own array, so the array passed in
    // is the output.
    ChromeRequestPcscGetStatusChange.Response response = call.call(
        context, timeout, readerStates);
    if (response != null) {
      response.updateWithResults(readerStates);
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardIsValidContext(int context)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscIsValidContext call =
        new ChromeRequestPcscIsValidContext(appContext, receiver);
    call.call(context);

    return call.errorCode();
  }

  @Override
  public int
  SCardListReaderGroups(
      int context,
      BYTE_ARRAY groups,
      LPDWORD groupLength)
  {
    return -2146435041;
  }

  @Override
  public int
  SCardListReaders(
      int context,
      BYTE_ARRAY readers,
      LPDWORD readersLength)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscListReaders call =
        new ChromeRequestPcscListReaders(appContext, receiver);
    // Any exception is logged and swallowed; the request's error code is still returned.
    try {
      ChromeRequestPcscListReaders.Response response = call.call(context);
      if (response != null) {
        // Either output may be null, so a caller can ask for only the list or only the needed
        // length.
        if (null != readers)
          readers.bytes = response.mszReaders();
        if (null != readersLength)
          readersLength.dwValue = response.spaceNeeded();
      }
    } catch (Exception e) {
      Log.d(TAG,ObjName + "SCardListReaders Exception occured: "+e.getMessage());
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardReconnect(
      int handle,
      int shareMode,
      int protocol,
      int initialization,
      LPDWORD activeProtocol)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscReconnect call =
        new ChromeRequestPcscReconnect(appContext, receiver);
    ChromeRequestPcscReconnect.Response response = call.call(
        handle, shareMode, protocol, initialization);
    if (response != null) {
      activeProtocol.dwValue = response.protocol();
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardReleaseContext(int context)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    // The instance check context was never opened remotely.
    if (instanceCheckContext != 0 &&
        instanceCheckContext == context)
    {
      // Clearing the field means a second release of the same value is sent to the connector.
      instanceCheckContext = 0;
      return 0;
    }

    ChromeRequestPcscReleaseContext call =
        new ChromeRequestPcscReleaseContext(appContext, receiver);
    call.call(context);

    return call.errorCode();
  }

  @Override
  public int
  SCardSetAttrib(int handle, int attrId, byte[] attr)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscSetAttrib call =
        new ChromeRequestPcscSetAttrib(appContext, receiver);
    call.call(handle, attrId, attr);

    return call.errorCode();
  }

  @Override
  public int
  SCardStatus(
      int handle,
      BYTE_ARRAY readerName,
      LPDWORD readerLen,
      LPDWORD state,
      LPDWORD protocol,
      BYTE_ARRAY atr,
      LPDWORD atrLen)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscStatus call =
        new ChromeRequestPcscStatus(appContext, receiver);
    ChromeRequestPcscStatus.Response response = call.call(handle);
    if (response != null) {
      if (null != readerName ) {
        try {
          // The reader name is returned as its UTF-8 bytes, with no terminator added.
          readerName.bytes = response.readerName().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
      if (null != readerLen)
        readerLen.dwValue = response.readerName().length()+1;
      if (null != state)
        state.dwValue = response.dwState();
      if (null != protocol)
        protocol.dwValue = response.dwActiveProtocol();
      if (null != atr)
        atr.bytes = response.ATR();
      // Taken from the ATR array itself, so it always matches atr.bytes when both are requested.
      if (null != atrLen)
        atrLen.dwValue = response.ATR().length;
    }

    return call.errorCode();
  }

  @Override
  public int
  SCardTransmit(
      int handle,
      byte[] sendBuffer,
      BYTE_ARRAY recvBuffer)
  {
    return -2146435041;
  }

  @Override
  public int
  SCardTransmitEx(
      int handle,
      SCARD_IO_REQUEST ioSendPci,
      byte[] sendBuffer,
      SCARD_IO_REQUEST ioRecvPci,
      BYTE_ARRAY recvBuffer)
  {
    if (!chromeOsSmartCardConnectorIsBound) {
      return -2146435043;
    }

    ChromeRequestPcscTransmit call =
        new ChromeRequestPcscTransmit(appContext, receiver);
    try {
      ChromeRequestPcscTransmit.Response response =
          call.call(handle, ioSendPci.dwProtocol, sendBuffer);
      if (response != null) { 
        if (null != ioRecvPci)
          ioRecvPci.dwProtocol = ioSendPci.dwProtocol;
        recvBuffer.bytes = response.received();
      } else {
        // recvBuffer and ioRecvPci are left unchanged when no response arrives.
        Log.w(TAG,ObjName + "SCardTransmitEx received null response");
      }
    } catch (Exception e) {
      // Exceptions are logged and swallowed; the request's error code is still returned.
      Log.d(TAG,ObjName + "SCardTransmitEx Exception occured: "+e.getMessage());
    }

    return call.errorCode();
  }
}
