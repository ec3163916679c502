/*
 * Wraps an already connected socket in a CGP tunnel and, when the link drops, reopens a TCP socket
 * through the proxy chain so the session can reconnect. connect chooses CgpSocket or CgpSocket2 by
 * feature flag and starts its data pump; with the fallback flag on, a failed start closes the
 * tunnel and forces fallback. Callbacks from the CGP layer then drive the reconnect notifier:
 * retrySocket reports STARTED and throttled UPDATEs, onDisconnect reports SUCCEEDED and onConnect
 * reports FAILED. onClose sets the retry window, onData rewrites the profile's Address, and abort
 * stops any running retry loop.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import display.DeviceUtils;

import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.tcp.TCPTransportDriver;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.EuemInfo;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.io.net.ip.CgpEventListener;
import com.pelvaro.hdx.client.io.net.ip.FallbackTrigger;
import com.pelvaro.hdx.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.ProxyChain;
import com.pelvaro.hdx.client.io.net.ip.ProxySettings;
import com.pelvaro.hdx.client.io.net.ip.SocketFactory;
import com.pelvaro.hdx.client.io.net.ip.TCPSocketFactory;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.ValueSupplier;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;

import app.cgp.CgpSocket;
import app.cgp.CgpSocket2;
import app.cgp.ChannelCallback;
import app.cgp.ConnectionCallbacks;
import app.featureflag.FeatureFlagManager;
import connection.lease.LeaseLaunchTracker;
import app.logging2.Logger2;
import android.util.Pair;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import sessionservice.SessionManager;
import timeouts.TimeoutSettings;

public class CGPProxy extends AbstractProxy
    implements ConnectionCallbacks, ChannelCallback {
  private volatile boolean aborted;
  private int timeoutMillis = 180000;
  CgpSocket2 tunnel = null;
  private CGPReconnectNotifier reconnectNotifier;
  private ValueSupplier<ProxyChain> addressSupplier;
  AutoReconnector autoReconnector;
  private final SessionConfig session;
  TCPTransportDriver transportDriver;
  private long lastUpdateTime;
  private FallbackTrigger fallbackController;
  private byte[] payload;
  private ProxySettings transportConfig;
  private ValueSupplier<ProxyChain> primaryAddress;
  private ValueSupplier<ProxyChain> secondaryAddress;

  /**
   * The listener must also be a TCPTransportDriver, because it is cast to one to get the
   * auto-reconnector and session. A null or empty cookie leaves payload null; otherwise the cookie
   * is encoded as UTF-8, falling back to the platform charset if that name is unsupported. A lease
   * launch is reported as soon as the proxy is built.
   */
  public CGPProxy(String srv, int port, ValueSupplier<ProxyChain> addressSupplier,
      CgpEventListener listener, String srvCookie, FallbackTrigger fallbacContrller,
      ValueSupplier<ProxyChain> addressProvider, ValueSupplier<ProxyChain> secondaryAddressProvider, ProxySettings config) {
    super(new HostPort(srv, port));
    transportConfig = config;
    this.addressSupplier = addressSupplier;
    primaryAddress = addressProvider;
    secondaryAddress = secondaryAddressProvider;
    reconnectNotifier = listener.getCgpReconnectNotifier();
    TCPTransportDriver tcpListener = (TCPTransportDriver) listener;
    autoReconnector = tcpListener.getAutoReconnector();
    session = tcpListener.getSessionInfo();
    fallbackController = fallbacContrller;
    if (!HdxUtil.isNullOrEmpty(srvCookie)) {
      try {
        payload = srvCookie.getBytes(DeviceUtils.getCharsetName("UTF8"));
      } catch (UnsupportedEncodingException e) {
        payload = srvCookie.getBytes();
      }
    }
    transportDriver = tcpListener;
    if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
      LeaseLaunchTracker.getInstance().reportLaunch();
    }
  }

  /**
   * When both addresses are given, this relies on connect having already set tunnel. Any pending
   * UDP future is cancelled before the two addresses race; the pair's first element is the TCP
   * socket, and a non-null second element is a new UDP future handed to the tunnel. Without both
   * suppliers, only the single chain from addressSupplier is used.
   */
  private Socket openSocket() throws IOException {
    Socket tcpSocket;
    if (primaryAddress != null && secondaryAddress != null) {
      if (tunnel.getUdpFuture() != null) {
        tunnel.getUdpFuture().cancel(true);
      }
      Pair toResult =
          SocketFactory.connectParallel(primaryAddress.get(), secondaryAddress.get(), endpoint, null, true, null,
              transportConfig);
      tcpSocket = (Socket) toResult.first;
      if (toResult.second != null) {
        Logger2.debug("Network", "TCPSocketFactory baseSocket  UDTSocket future is set bcz tcpSocket is returned");
        tunnel.setUdpFuture((CompletableFuture) toResult.second);
      }
    } else {
      tcpSocket = SocketFactory.connectChain(endpoint, addressSupplier.get(), null);
    }
    return tcpSocket;
  }

  /**
   * The first call always fires, because lastUpdateTime starts at 0; after that, UPDATE is sent at
   * most once per 6000 ms. For calls at T, T+4000 and T+6001, UPDATE is sent only at T and T+6001.
   */
  private void notifyUpdateThrottled() {
    long now = System.currentTimeMillis();
    if (lastUpdateTime == 0 || now - lastUpdateTime > 6000) {
      lastUpdateTime = now;
      reconnectNotifier.onCgpReconnect(CGPReconnectNotifier.Status.UPDATE);
    }
  }

  @Override
  public void onConnect() {
    reconnectNotifier.onCgpReconnect(CGPReconnectNotifier.Status.FAILED);
  }

  @Override
  public Socket retrySocket(IOException exc) throws IOException {
    // Retries until a socket opens or the window expires. The loop also stops once abort() is
    // called. Failures are logged and retried immediately
    // with no delay.
    reconnectNotifier.onCgpReconnect(CGPReconnectNotifier.Status.STARTED);
    // The window is timeoutMillis, which is 180000 ms (three minutes) unless onClose has set it; a
    // null return means the window ran out or abort was called.
    long startTime = System.currentTimeMillis();
    Socket sock = null;
    notifyUpdateThrottled();
    while (sock == null && !aborted
        && System.currentTimeMillis() - startTime < timeoutMillis) {
      try {
        notifyUpdateThrottled();
        // With the timeout override on, openSocket may race the primary and secondary addresses;
        // otherwise one chain is tried on each pass.
        if (TimeoutSettings.getOverrideEnabled()) {
          sock = openSocket();
        } else {
          sock =
              TCPSocketFactory.connectThroughChain(endpoint, addressSupplier.get(),
                  null);
        }
      } catch (Exception e) {
        // Any exception, not only an IOException, is caught here, so the loop keeps trying.
        Logger2.error("CGPProxy", "Error message : " + Logger2.describe(e));
      }
    }
    return sock;
  }

  @Override
  public boolean shouldRetry(Exception e) {
    // Never retries after abort. BindException is itself a SocketException and an IOException, so
    // the last test is what excludes it.
    boolean shouldRetry =
        (!aborted && (e instanceof IOException || e instanceof SocketException
                || e instanceof UnknownHostException) && (!(e instanceof BindException)));
    return shouldRetry;
  }

  @Override
  public void onDisconnect() {
    // The auto-reconnect count is static and shared by all sessions, so it is incremented and sent
    // while holding the EuemInfo class lock; the client is looked up by the session mode as a
    // string.
    if (CtxEuemMonitorClientRepository
        .getEuemClientForSession(String.valueOf(session.getMode())) != null) {
      synchronized (EuemInfo.class) {
        EuemInfo.AUTO_RECONNECT_COUNT++;
        CtxEuemMonitorClientRepository
            .getEuemClientForSession(String.valueOf(session.getMode()))
            .sendAuto_Reconnect_Packet(EuemInfo.AUTO_RECONNECT_COUNT,
                1);
      }

    }
    reconnectNotifier.onCgpReconnect(CGPReconnectNotifier.Status.SUCCEEDED);
  }

  @Override
  public void onData(byte[] data) {
    // The received bytes are decoded with the platform default charset and joined to the profile's
    // current port, so data 'hostA' with port 443 stores Address 'hostA:443' for the next
    // reconnect.
    int port = TCPTransportDriver.getHostPort(autoReconnector.getProfile());
    String portData = new String(data);
    autoReconnector.getProfile().setProperty("Address", portData + ":" + port);
  }

  @Override
  public void onClose(int timeoutSeconds) {
    // Converts the seconds into the retry window in milliseconds, so 90 gives 90000; the new value
    // applies to later retrySocket loops.
    timeoutMillis = timeoutSeconds * 1000;
  }

  @Override
  public Socket connect(Socket sock, HostPort target, CgpEventListener listener)
      throws ProxyException {
    Logger2.debug("Network", "CGPProxy.connect() START");
    try {
      // The flag name comes from app resources and defaults to off, in which case CgpSocket2 is
      // built over the socket with the loopback host and the target port.
      String feature =
          SessionManager.getInstance().getContext()
              .getString(R.string.cgpSocketFeatureFlag);
      boolean enabled =
          FeatureFlagManager.getInstance().isFeatureEnabled(feature, Boolean.FALSE);
      if (enabled) {
        tunnel = new CgpSocket(sock, this, this, payload, true);
      } else {
        tunnel =
            new CgpSocket2(sock, "127.0.0.1", target.port, this, this,
                payload);

      }

      String tcpFeature = "rfandroid-7547-tcp-fallback";
      boolean tcpFallbackLdEnabled =
          FeatureFlagManager.getInstance().isFeatureEnabled(tcpFeature, Boolean.TRUE);
      Logger2.debug("Network", "CGPProxy.connect() START isTcpFallbackLdEnabled:" + tcpFallbackLdEnabled);
      // With the fallback flag on, which is its default, a failed kick-start closes the tunnel,
      // forces fallback and returns null instead of a socket.
      if (tcpFallbackLdEnabled) {
        boolean chcannel = tunnel.kickStartPumpData();
        if (!chcannel) {
          tunnel.close();
          fallbackController.setForceFallback();
          return null;
        }
      } else {
        tunnel.kickStartPumpDataOld();
      }

      // The proxy is marked connected and registered with the listener for reliability only after
      // the data pump has started.
      onConnected();
      if (listener != null) {
        listener.reliabilitySet(this);
      }
      Logger2.debug("Network", "CGPProxy.connect() END");
      return tunnel;
    } catch (IOException e) {
      // An IOException while building or starting the tunnel reports a lease-launch failure when
      // relevant and is rethrown as a ProxyException.
      if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
        LeaseLaunchTracker.getInstance().reportLaunchFailure("4001");
      }
      Logger2.error("Network", "CGPProxy.connect() received IO Exception while creating cgpsocket");
      throw new ProxyException("PRXY_TUNNEL_ERROR", e, "PRXY_CGP_ERROR");
    }
  }

  /**
   * The field is volatile, so a retrySocket loop on another thread sees the change at its next
   * check.
   */
  public void abort() {
    aborted = true;
  }

  /** Called once the tunnel is up; the socket factories count the transport's success here. */
  public void onConnected() {
  }

  public TCPTransportDriver getTransportDriver() {
    return transportDriver;
  }
}
