package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.net.TrafficStats;

import tunnel.ExecutorHolder;
import tunnel.SslSetup;
import tunnel.TunnelHandler;

import com.pelvaro.mvpn.exception.TunnelException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.cck.jsse.CitrixJSSE;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Security;

public class ProxyServer {

  private static final MitmLogger logger = MitmLogger.getInstance();
  private static ProxyServer instance = null;

  // Loopback server socket bound to a dynamically assigned port.
  private static ServerSocket serverSocket = null;
  /**
   * Set by start and read by RequestHandler.stripUserAgentSuffix, which removes it from outgoing
   * user-agent headers.
   */
  private static String userAgent;

  /**
   * Replaced on every start call, even while the listener runs; the accept loop reads this field
   * on each connection, so it picks up the newest handler.
   */
  private TunnelHandler tunnelHandler;

  /**
   * Keeps loadSslLibrary from loading the native library and setting up the SDK more than once per
   * instance.
   */
  private boolean libraryLoaded = false;


  /**
   * Runs an infinite loop while the thread is not interrupted i.e. an infinite loop while live.
   */
  private void runAcceptLoop(Context context) {
    // Tags this thread's network traffic with its thread id for TrafficStats accounting.
    TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
    // Placeholder, so the catch blocks and the final close always have a non-null socket to log
    // and close.
    Socket clientSocket = new Socket();

    // Thread.interrupted also clears the flag; the loop ends only when the worker thread is
    // interrupted.
    while (!Thread.interrupted()) {
      try {
        clientSocket = getServerSocket().accept() ;
        clientSocket.setSoTimeout(60000);

        // From here the handler owns the socket. Swapping in a fresh placeholder keeps the failure
        // path below from closing a live connection.
        tunnelHandler.handleConnection(clientSocket, context);
        clientSocket = new Socket();
        continue;
      } catch (SocketTimeoutException e) {
        logger.logDebug(
            "MITMv2-ProxyServer", "Handled common socket timeout exception: " + e.getMessage(),
            null);
      } catch (SocketException e) {
        logger.logDebug("MITMv2-ProxyServer", "Failed to set socket option - read timeout: ",
            e.getMessage());
      } catch (IOException e) {
        logger.logInfo(
            "MITMv2-ProxyServer",
            "Connection with: " + clientSocket.getPort() + " dropped:  " + e.getMessage(), null);
      }
      // Only reached when accepting or handing over the connection failed.
      ProxyHelper.closeSocket(clientSocket);
    }
    ProxyHelper.closeSocket(clientSocket);
  }


  private static void setUserAgent(String userAgent) {
    ProxyServer.userAgent = userAgent;
  }

  public static synchronized ProxyServer getInstance() {
    if (null == instance) {
      instance = new ProxyServer();
    }
    return instance;
  }

  /**
   * Starts the accept loop on the shared executor.
   */
  private void startServer( final Context context ) {
    Runnable runnableTask = new Runnable() {
          @Override
          public void run() {
            runAcceptLoop(context);
          }
        };

    logger
        .logInfo(
            "MITMv2-ProxyServer", "Proxy Server is now waiting for requests on: ",
            getServerSocket().getLocalSocketAddress() + ":" + getServerSocket().getLocalPort());
    // Initialized just before submitting, since stop shuts the executor down.
    ExecutorHolder.initialize();
    ExecutorHolder.getExecutor().submit(runnableTask);
  }

  public static int getLocalPort() {
    if (null != getServerSocket()) {
      return getServerSocket().getLocalPort();
    }
    return -1;
  }

  public static String getUserAgent() {
    return ProxyServer.userAgent;
  }

  private static ServerSocket getServerSocket() {
    return serverSocket;
  }

  /**
   * Treats a missing socket as closed, which is what lets start create a new one.
   */
  public static boolean isClosed() {
    if (null != getServerSocket()) {
      return getServerSocket().isClosed();
    }
    return true;
  }

  private static void createServerSocket() throws IOException {
    // Port 0 lets the OS pick a free port. The backlog is 1000, and binding to loopback admits
    // only local clients. The 80 KB receive buffer set below is inherited by accepted sockets.
    serverSocket = new ServerSocket(0, 1000, InetAddress.getByName("127.0.0.1"));
    serverSocket.setReceiveBufferSize(80*1024);
  }

  /**
   * After serverSocket is cleared, isClosed sees null, so this always returns true.
   */
  public static boolean stop() {
    ProxyHelper.closeServerSocket(serverSocket);
    serverSocket = null;
    ExecutorHolder.getExecutor().shutdown();
    return isClosed();
  }

  /**
   * A missing native binding during the first read leaves mode at -1, so enabling is attempted
   * anyway. Mode 1 counts as enabled; any other value after the retry throws a RuntimeException.
   */
  public void enableFips(){

    int mode = -1;
    try{
      mode = CitrixSSLSocketFactory.getFIPSMode();
    }catch(UnsatisfiedLinkError ule){
      logger.logDebug("MITMv2-ProxyServer","Failed to getFIPSMode: " + ule.getMessage(),null);
    }

    if(mode != 1) {
      boolean res = CitrixSSLSocketFactory.setFIPSMode(1);
      logger.logDebug("MITMv2-ProxyServer","Enabling FIPS result = " + res,null);
      mode = CitrixSSLSocketFactory.getFIPSMode();
    }else{
      logger.logDebug("MITMv2-ProxyServer","FIPS mode is already enabled.",null);
    }

    if( mode != 1) {
      throw new RuntimeException("Failed to enable FIPS mode.");
    }
  }

  /**
   * @param configuration
   *          The Tunnel configuration object required for accessing the internet through the
   *          proxy.
   * @throws IOException
   *           If the server socket cannot be created.
   */

  public void start(Context context, final TunnelConfiguration configuration, String userAgent) throws
      TunnelException, IOException, UnsatisfiedLinkError {
    setUserAgent(userAgent);
    // The suffix is stored first because the handler receives ProxyServer.userAgent.
    tunnelHandler = new TunnelHandler(configuration, ProxyServer.userAgent);

    // If a listener is already open, only the suffix and handler are refreshed; no second socket
    // or accept loop is started.
    if (isClosed()) {
      logger.logInfo("MITMv2-ProxyServer", "Starting Proxy Server...", null);
      createServerSocket();

      if (null != getServerSocket()) {

        // The native library must be loaded before the provider is inserted and FIPS is enabled. A
        // failed enableFips throws before startServer, so no accept loop runs.
        if(configuration.isFipsMode()) {
          logger.logDebug("MITMv2-ProxyServer", "Using FIPS configuration.", null);
          // Load the library
          loadSslLibrary();

          // Insert FIPS provider and enable
          Security.insertProviderAt(new CitrixJSSE(), 1);
          enableFips();

          // Create FIPS compliant socket factory
          if (SslSetup.initialize(context) != null) {
            logger
                .logDebug("MITMv2-ProxyServer", "Initialize SSL socket factory for FIPS mode.",
                          null);
          }
        }else {
          logger.logDebug("MITMv2-ProxyServer", "Using non-FIPS configuration.",null);
        }

        // remove the CitrixJSSE provider again
        Security.removeProvider("CitrixJSSE");

        // Finally start server...
        startServer(context);
      }
    }
  }

  /**
   * If System.loadLibrary throws UnsatisfiedLinkError, the flag stays false, so a later call tries
   * again.
   */
  public void loadSslLibrary() throws UnsatisfiedLinkError{
    //Load the FIPS mode lib only once
    if (!libraryLoaded) {
      System.loadLibrary("fullsslsdk");
      logger.logDebug("MITMv2-ProxyServer", "Successfully loaded SSL library.", null);
      CitrixSSLSocketFactory.enableDebug(false);
      CitrixSSLSocketFactory.setupSSLSDK(0, null);
      libraryLoaded = true;
    }
  }
}
