/*
 * Connects an ICA session over TCP, or over UDT/EDT with a fallback to TCP, then moves bytes
 * between the socket and the layers above. initialize must run before each connect: it stores the
 * property source, proxy settings and a UDT factory, and seeds the MTU budget
 * gPotentialOutBufLength. connect reads the host and port, picks UDT or TCP through a
 * FallbackTrigger, opens the socket and its streams, then clears icaProfile. After that, pumpData
 * reads incoming data and sendData writes outgoing data. close, stopReceiving and setStopped
 * release the streams, the socket and any CGP proxy.
 */
package com.pelvaro.client.module.td.tcp;

import android.content.Context;

import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.hdx.client.EngineConstants;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.gui.SessionStatsOverlay;
import com.pelvaro.hdx.client.icaprofile.MutableIcaProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.io.net.ip.CgpEventListener;
import com.pelvaro.hdx.client.io.net.ip.FallbackCounter;
import com.pelvaro.hdx.client.io.net.ip.FallbackTrigger;
import com.pelvaro.hdx.client.io.net.ip.MinimumDelayFallbackCounter;
import com.pelvaro.hdx.client.io.net.ip.ProxySettings;
import com.pelvaro.hdx.client.io.net.ip.SocketFactory;
import com.pelvaro.hdx.client.io.net.ip.TCPSocketFactory;
import com.pelvaro.hdx.client.io.net.ip.ThrowingSupplier;
import com.pelvaro.hdx.client.io.net.ip.proxy.CGPProxy;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.session.SessionStateEvent;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.udtlibrary.UDT_JNI;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import app.logging2.Logger2;

import app.featureflag.FeatureFlagManager;

import app.cgp.CgpSocket2;

import app.network.ica.IcaNetworkState;

import sessionservice.SessionManager;

import analytics.AnalyticsTracker;

import timeouts.TimeoutSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet6Address;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * TCP Transport Driver.
 *
 */
public final class TCPTransportDriver extends TransportDriver implements CgpEventListener
{
	// MTU discovery definitions

	private int gPotentialOutBufLength;
	/**
	 * Header sizes in bytes, subtracted from gPotentialOutBufLength: IPv4 and TCP in initialize,
	 * UDP and EDT in configureMtuDiscovery, and the extra IPv6 header in connect.
	 */
	private static final int UDP_OVERHEAD = 8;
	private static final int IPV4_OVERHEAD = 20;
	private static final int IPV6_OVERHEAD = 40;
	private static final int TCP_OVERHEAD = 20;
	private static final int EDT_OVERHEAD = 4 * 4;

	/**
	 * Default out buffer lengths. The first is used when the MTU discovery flag is off, the second
	 * when it is on. outbufLength keeps the first until setMTU runs.
	 */
	private static final int TD_OUTBUFLENGTH = 1500;
	private static final int TD_OUTBUFLENGTH_MTUD = 1024;
	private static final int TD_MIN_UDTMSS = 1500;
	private static final int TD_MAX_UDTMSS = 530;

	/**
	 * Size of the buffer each pumpData call reads into, so one read delivers at most 4240 bytes.
	 */
	private static final int MAX_ICA_PACKET = 4240;

	/**
	 * True only when the connected socket's class is exactly java.net.Socket. It gates the timing
	 * traces in pumpData.
	 */
	private boolean m_bStackBottom;

	/**
	 * Set on the first successful read and never cleared in this class. pumpData uses it to tell a
	 * failure before any data from a drop mid-session.
	 */
	private boolean m_bBytesArrived;

	/**
	 * Progress percentage shown once by the next connectAttempt. connect sets it to 35 and
	 * connectAttempt resets it to 0 after using it.
	 */
	private int nextConnectProgress = 0;
	private static final int CONNECT_FALLBACK_TIMEOUT = 10000; //milliseconds
	private static final int CONNECT_DELAY = 1000;

	public static final int DEFAULT_PORT = 1494;
	
	/**
	 * Set by connect from the socket and nulled by close. pumpData treats a null input as end of
	 * stream.
	 */
	private volatile InputStream input;
	private volatile OutputStream output;
	
	private SessionStatsOverlay m_stats;

	private Socket socket;
	
	private CGPProxy cgpProxy;
	private Boolean mSearchStrategy;

	private static final ModuleParameters TCPTD_MODULE_PARAMETERS = new ModuleParameters("TCP/IP",
		5, 1,
		2, null, null, null,
		0, 1);

	/**
	 * Twenty-byte block built by setClientAddress after connect; null before then.
	 */
	private byte[] clientAddress;
	private String serverAddress = null;
	/**
	 * Value returned by getOutBufLength. It only changes when setMTU copies gPotentialOutBufLength
	 * into it.
	 */
	private int outbufLength = TD_OUTBUFLENGTH;
	/**
	 * Built in initialize and handed to the socket factories. Each getOrThrow call creates and
	 * starts a new UDT_JNI.
	 */
	private volatile ThrowingSupplier<UDT_JNI, IOException> m_udtSupplier;
	/**
	 * Set by initialize and cleared near the end of connect, so a later connect needs a fresh
	 * initialize.
	 */
	volatile PropertySource icaProfile;
	Context context;

	public TCPTransportDriver()
	{
		super(TCPTD_MODULE_PARAMETERS, "ICA Transport Driver - TCP");
	}

	/**
	 * Strips the text after the last colon. For example, "host:1494" gives "host" and "host" is
	 * returned unchanged.
	 */
	private static String getAddress(String addressAndPort)
	{
		int colon = addressAndPort.lastIndexOf(':');
		if (colon < 0)
			return addressAndPort;
		return addressAndPort.substring(0, colon);
	}

	private static String getHostAddress(PropertySource source)
	{
		return getAddress(source.getProperty("Address"));
	}

	/**
	 * Resolves the port in order: the port in Address, then ICAPortNumber, then the global TCP/IP
	 * ICAPortNumber key, then 1494. Any value of zero or less counts as unset and moves on to the
	 * next source.
	 */
	public static int getHostPort(PropertySource source)
	{
		int port = getPort(source.getProperty("Address"));
		if (port > 0)
			return port;

		port = PropertySource.PropertyReader.getInt(source, "ICAPortNumber",
			10, 0);
		if (port > 0)
			return port;

		return PropertySource.PropertyReader.getInt(source,
			PropertySource.PropertyReader.buildKey(
				"global", "TCP/IP", "ICAPortNumber"),
			10, DEFAULT_PORT);
	}

	/**
	 * Returns 0 when there is no colon, when the colon is the last character ("host:") or when the
	 * suffix is not a number ("host:abc"). For example, "host:2598" gives 2598.
	 */
	private static int getPort(String addressAndPort)
	{
		int colon = addressAndPort.lastIndexOf(':');
		if (colon >= 0 && colon < addressAndPort.length() - 1)
		{
			String service = addressAndPort.substring(colon + 1);
			try
			{
				return Integer.parseInt(service);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
		}
		return 0;
	}

	// create new tcp socket factory
	private Socket newSocketFactory(String serverIP, int serverPort, FallbackTrigger trigger, String fallbackValue) throws IOException
	{
		// Passes the "preferred" setting as a boolean. If the first attempt returns null while
		// every IcaNetworkState flag is set, it resets those flags and retries once with the
		// address from the auto-reconnect profile.
		Socket newSocket = SocketFactory.connect(serverIP, serverPort, this.connectionConfig, this, trigger, m_udtSupplier,
				  fallbackValue.equalsIgnoreCase("preferred"));
		if (newSocket == null && IcaNetworkState.allFlagsSet()) {
			IcaNetworkState.reset();
			Logger2.debug("Network", "received null socket so calling again");
			newSocket = SocketFactory.connect(getHostAddress(autoReconnector.getProfile()), serverPort, this.connectionConfig,
					  this, trigger, m_udtSupplier, fallbackValue.equalsIgnoreCase("preferred"));
		}
		return newSocket;
	}

	private void notifyConnected()
	{
		if (stateListener == null)
			return;

		// Sends state code 2 to the listener. It does nothing when no listener is registered.
		SessionStateEvent sse = new SessionStateEvent(this, 2);
		stateListener.onStateChanged(sse);
	}

	// retain previous implementation
	private Socket oldSocketFactory(String serverIP, int serverPort, FallbackTrigger trigger, String fallbackValue) throws IOException
	{
		// Same retry rule as newSocketFactory, but connects through TCPSocketFactory. connect
		// chooses it when the TimeoutSettings override is off.
		Socket newSocket = TCPSocketFactory.connect(serverIP, serverPort, this.connectionConfig, this, trigger, m_udtSupplier,fallbackValue.equalsIgnoreCase("preferred"));
		if (newSocket == null && IcaNetworkState.allFlagsSet()) {
			IcaNetworkState.reset();
			Logger2.debug("Network", "received null socket so calling again");
			newSocket = TCPSocketFactory.connect(getHostAddress(autoReconnector.getProfile()), serverPort, this.connectionConfig, this, trigger, m_udtSupplier, fallbackValue.equalsIgnoreCase("preferred"));
		}
		return newSocket;
	}

	private final void setClientAddress()
	{
		// Needs the socket from connect. Bytes 0 and 1 hold Socket.getPort() with the high byte
		// first, so 1494 becomes 0x05, 0xD6. Bytes 2 to 5 hold the device IPv4 address and the
		// rest stay zero.
		int clientPort = socket.getPort();
		byte[] copy = new byte[20];
		copy[0] = (byte) (clientPort >>> 8);
		copy[1] = (byte) clientPort;
		System.arraycopy(HdxUtil.getDeviceIpv4Bytes(), 0, copy, 2, 4);
		clientAddress = copy;
	}

	int getUdtMss()
	{
		// With the MTU discovery flag on, this reads startMSS, then the user WFClient startMSS
		// key, defaulting to 1024. Otherwise it reads udtMSS and its WFClient key, defaulting to
		// 0, which leaves the UDT MSS unset. context must be non-null, and initialize only sets it
		// when SessionManager has an instance.
		return FeatureFlagManager.getInstance().isFeatureEnabled(context.getResources().getString(R.string.mtuDiscoveryFeatureName), EngineConstants.TRUE_VALUE) ?
			PropertySource.PropertyReader.getInt(icaProfile, "startMSS",
			10,
			PropertySource.PropertyReader.getInt(icaProfile,
				PropertySource.PropertyReader.buildKey(
					"user", "WFClient", "startMSS"),
				10,
				TD_OUTBUFLENGTH_MTUD)):
			PropertySource.PropertyReader.getInt(icaProfile, "udtMSS",
			10,
			PropertySource.PropertyReader.getInt(icaProfile,
				PropertySource.PropertyReader.buildKey(
					"user", "WFClient", "udtMSS"),
				10,
				0));
	}

	int getPotentialOutBufLength()
	{
		// Same flag choice as getUdtMss. When the flag is on it uses startMSS under the global
		// TCP/IP key, defaulting to 1024. When it is off it uses OutBufLength, defaulting to 1500.
		return FeatureFlagManager.getInstance().isFeatureEnabled(context.getResources().getString(R.string.mtuDiscoveryFeatureName), EngineConstants.TRUE_VALUE) ?
			PropertySource.PropertyReader.getInt(icaProfile, "startMSS",
			10,
			PropertySource.PropertyReader.getInt(icaProfile,
				PropertySource.PropertyReader.buildKey(
					"global", "TCP/IP", "startMSS"),
				10,
				TD_OUTBUFLENGTH_MTUD)):
			PropertySource.PropertyReader.getInt(icaProfile,
			"OutBufLength",
			10,
			PropertySource.PropertyReader.getInt(icaProfile,
				PropertySource.PropertyReader.buildKey(
					"global", "TCP/IP", "OutBufLength"),
				10,
				TD_OUTBUFLENGTH));
	}

	@Override
	protected void close() throws IOException
	{
		// Tries to close both streams even if the first close fails. Only the last IOException is
		// kept, so an output failure replaces an input failure. Both fields are nulled before that
		// exception is rethrown.
		IOException io = null;

		try
		{
			if (this.input != null){
				Logger2.debug("Network", "TCPTransportDriver.close() input is non null");
				input.close();
			}
		}
		catch (IOException ex)
		{
			io = ex;
		}
		catch (UnsupportedOperationException ioe)
		{}

		try
		{
            if (this.output != null) {
                Logger2.debug("Network", "TCPTransportDriver.close() output is non null");
                output.close();
            }

		}
		catch (IOException ex)
		{
			io = ex;
		}
		catch (UnsupportedOperationException ioe)
		{}

		this.input = null;
		this.output = null;


		if (io != null)
			throw io;
	}

	@Override
	protected final void connect() throws IOException
	{
		Logger2.beginTrace("TDConnect");

		Logger2.debug("MTU-Discovery", "td connect");
		// Reads the port and host before icaProfile is cleared further down.
		int port = getHostPort(this.icaProfile);
		String serverIP = getHostAddress(this.icaProfile);
		nextConnectProgress = 35;

		MutableIcaProfile profile = null;

		// Writes the resolved address back into the auto-reconnect profile with a port always
		// included, so a reconnect targets the same host directly.
		if (autoReconnector != null)
		{
			profile = autoReconnector.getProfile();
			if (profile != null)
			{
				profile.setProperty("Address", serverIP + ":" + port);
				profile.setProperty("BrowserProtocol", "HTTPonTCP");
				profile.setProperty("HttpBrowserAddress", "!");
				
			}
		}

		String hdx_over_udp =  PropertySource.PropertyReader.getString(icaProfile, "HDXoverUDP", "off");
		
		Logger2.debug("Network", "HDXOverUDP:" + hdx_over_udp );
		// WfAndroidEdt overrides HDXoverUDP, and the default is "off". The value "preferred" gives
		// a timed fallback, "on" lets the counter start with UDT, and anything else uses TCP.
		String fallbackValue =  PropertySource.PropertyReader.getString(icaProfile, "WfAndroidEdt", hdx_over_udp);

		configureMtuDiscovery(fallbackValue);

		//fallbackcounter waits for udt socket connect timeout before falling back to tcp
		FallbackCounter fallbackCounter;

		if (fallbackValue.equalsIgnoreCase("preferred"))
		{
			// With "preferred", UDT is tried for up to 10000 ms before falling back to TCP.
			fallbackCounter = new FallbackCounter(CONNECT_FALLBACK_TIMEOUT);
		}
		else
		{
			fallbackCounter = new FallbackCounter(fallbackValue.equalsIgnoreCase("on"));
		}

		// trigger lets the socket factory force fallback from edt to tcp
		FallbackTrigger trigger = FallbackTrigger.FallbackLogger.wrap(new MinimumDelayFallbackCounter(fallbackCounter,
			CONNECT_DELAY)
		{
			// Rewrites the counter's text only to make the log readable, for example ":true:"
			// becomes ": try UDT, ".
			@Override public String toString()
			{
				return super.toString()
					.replaceFirst(":true:", ": try UDT, ")
					.replaceFirst(":false:", ": try TCP, ")
					.replaceFirst("]", "ms remaining]");
			}
		}, LogHelper.createLogger(4, 64L, "UseUDT."));

		Logger2.debug("Network", "*********** Calling TCPSocketFactory.makeSocket(multiple params) to create socket");

		Logger2.beginSection("TDConnect", "TCPSocketFactory.makeSocket");
		if (TimeoutSettings.getOverrideEnabled()) {
			// call Socket factory API
			this.socket = newSocketFactory(serverIP, port, trigger, fallbackValue);
		} else {
			// call old socket factory API
			this.socket = oldSocketFactory(serverIP, port, trigger, fallbackValue);
		}
		Logger2.endSection("TDConnect", "TCPSocketFactory.makeSocket");

		Logger2.debug("Network", "*********** TCPSocketFactory.makeSocket(multiple params) Returned socket");

		// IPv6 header is larger than the IPv4 header already subtracted
		if (this.socket.getInetAddress() instanceof Inet6Address) // IPv6
			gPotentialOutBufLength += IPV4_OVERHEAD - IPV6_OVERHEAD;

		// if we've been trying UDT but we're now using TCP (either forced or auto-fallback)
		// then turn off HDXOverUDP to prevent subsequent connection retries trying
		// UDT then waiting for a connect timeout before falling back to TCP.
		if (profile != null && trigger.isForcedFallback())
		{
			Logger2.debug("Network", "TCPSocketFactory.makeSocket(multiple params) updated ica file to force TCP");
			profile.setProperty("HDXoverUDP", "off");
		}
		String protocolName;

		// Need to know if using reliable transport for analytics
		if (trigger.getAsBoolean())
		{
			protocolName = "EDT";
		}
		else
		{
			protocolName = "TCP";
		}

		// Report protocol used
		if (protocolName.equals("EDT"))
		{
			AnalyticsTracker.getInstance().trackEvent("ICA_Connections", "Protocol", "EDT");
		} 
		else if (protocolName.equals("TCP"))
		{
			AnalyticsTracker.getInstance().trackEvent("ICA_Connections", "Protocol", "TCP");
		}
		// Cleared here, so initialize must run again before the next connect.
		icaProfile = null;

		// Must follow socket creation because setClientAddress reads socket.getPort().
		setClientAddress();
		Logger2.debug("Network", "*********** TCPTransportDriver.connect is End. Creating input& output Stream");
		input = socket.getInputStream();
		// Uses exact class equality, so wrapping sockets such as CGP or UDT ones give false.
		m_bStackBottom = (socket.getClass() == Socket.class);
        output = socket.getOutputStream();
		Logger2.debug("Network", "*********** TCPTransportDriver.connect is End. Created input& output Stream");


		// Runs last, so listeners see the connected state only once both streams exist.
		notifyConnected();

		Logger2.endTrace("TDConnect");

	}

	@Override
	public void connectAttempt(String serverAddress)
	{
		// Formats the contacting message with the server address. The first call after connect
		// also moves progress to 35, and later calls only change the label.
		ResourceBundle b = LocalizedStrings.getBundle();
		Object[] args = { serverAddress };
		MessageFormat p = new MessageFormat(b.getString("ENG_PROGRESS_CONTACTING"));
		String progressMsg = p.format(args);
		if (nextConnectProgress != 0)
		{
			updateProgress(nextConnectProgress, progressMsg);
			nextConnectProgress = 0;
		}
		else
		{
			updateProgressLabel(progressMsg);
		}
	}

	public void connectInit(String messageKey)
	{
		ResourceBundle b = LocalizedStrings.getBundle();
		updateProgressLabel(b.getString(messageKey));
	}

	void configureMtuDiscovery(String fallbackValue)
	{

		// when UDP may be used, adjust the potential out buffer length for the UDP and EDT headers
		if (!fallbackValue.equalsIgnoreCase("off"))
		{
			IcaNetworkState.markUdpUsed();

			if (fallbackValue.equalsIgnoreCase("preferred"))
				IcaNetworkState.markHdxOverUdpPreferred();

			gPotentialOutBufLength += IPV4_OVERHEAD - UDP_OVERHEAD - EDT_OVERHEAD;
		}
	}

	@Override public CGPReconnectNotifier getCgpReconnectNotifier()
	{
		return m_notifier;
	}

	@Override
	public final byte[] getClientAddress()
	{
		return clientAddress;
	}

	public ThrowingSupplier<UDT_JNI, IOException> getM_udtSupplier() {
		return m_udtSupplier;
	}

	@Override
	public final int getOutBufLength()
	{
		return this.outbufLength;
	}

	@Override
	public final int getSSLStrength()
	{
		// Reports 128 when the proxy config marks SSL enabled, otherwise -1.
		return isSSLSecured() ? 128 : -1;
	}

	public SessionConfig getSessionInfo() {
		return sessionInfo;
	}

	public Socket getSocket()
	{
		return this.socket;
	}

	@Override
	public void initialize(final PropertySource properties)
	{
		// Rejects null with IllegalArgumentException before touching any state.
		if (properties == null)
			throw new IllegalArgumentException();

		if (SessionManager.getInstance() != null)
			context = SessionManager.getInstance().getContext();
		// set proxy information if applicable
		this.connectionConfig = new ProxySettings(properties);

		this.icaProfile = properties;

		// With defaults and the flag off, this gives 1500. After the IPv4 and TCP subtractions
		// below it becomes 1460. With the flag on, 1024 becomes 984.
		gPotentialOutBufLength = getPotentialOutBufLength();

		Logger2.debug("MTU-Discovery", "PotentialOutBufLength initial is " + gPotentialOutBufLength);

		//subtract for actual TCP/IPV4 overhead from potential Outbuflength
		gPotentialOutBufLength -=IPV4_OVERHEAD; //IP header

		gPotentialOutBufLength -=TCP_OVERHEAD; //TCP header

		final int udtMss = getUdtMss();

		Logger2.debug("MTU-Discovery", "udt mss initial is " + udtMss);


		// Each UDT tuning value reads the plain key first, then the user WFClient key, then 0.
		// Zero means the option is left unset in udt_socket.
		final int udtRcvBuf = PropertySource.PropertyReader.getInt(
			properties, "udtRCVBUF",
			10, PropertySource.PropertyReader
				.getInt(properties, PropertySource.PropertyReader.buildKey(
					"user",
					"WFClient",
					"udtRCVBUF"),
					10, 0));

		final int udtSndBuf = PropertySource.PropertyReader.getInt(
			properties, "udtSNDBUF",
			10, PropertySource.PropertyReader
				.getInt(properties, PropertySource.PropertyReader.buildKey(
					"user",
					"WFClient",
					"udtSNDBUF"),
					10, 0));

		final int udtUdpRcvBuf = PropertySource.PropertyReader.getInt(
			properties, "udtUDPRCVBUF",
			10, PropertySource.PropertyReader
				.getInt(properties, PropertySource.PropertyReader.buildKey(
					"user",
					"WFClient",
					"udtUDPRCVBUF"),
					10, 0));

		final int udtUdpSndBuf = PropertySource.PropertyReader.getInt(
			properties, "udtUDPSNDBUF",
			10, PropertySource.PropertyReader
				.getInt(properties, PropertySource.PropertyReader.buildKey(
					"user",
					"WFClient",
					"udtUDPSNDBUF"),
					10, 0));

		final int udtNsgHafTimeout = PropertySource.PropertyReader.getInt(
			properties, "udtNSGHAFTimeout",
			10, PropertySource.PropertyReader
				.getInt(properties, PropertySource.PropertyReader.buildKey(
					"user",
					"WFClient",
					"udtNSGHAFTimeout"),
					10, 0));

		// The settings above are captured once here, so later property changes do not reach
		// sockets this supplier creates.
		this.m_udtSupplier = new ThrowingSupplier<UDT_JNI, IOException>()
		{
			@Override public UDT_JNI getOrThrow() throws IOException
			{
				UDT_JNI udt = new UDT_JNI()
				{
					// Casts the stack's winstation driver to ICA30WinstationDriver, so it relies
					// on that driver being in use.
					@Override public void on_discovery_compelete()
					{
						ICA30WinstationDriver wd = (ICA30WinstationDriver) TCPTransportDriver.this.icaStack
							.getWinstationDriver();
						wd.OnDiscoveryCompleted();
					}

					@Override public UDTSOCKET udt_socket(int af, int type,
														  int protocol) throws UDTException
					{
						Logger2.debug("MTU-Discovery", "td udt_setsockopt mss called");
						// Applies each nonzero captured setting to the new socket before returning
						// it.
						UDTSOCKET v = super.udt_socket(af, type, protocol);
						if (udtSndBuf != 0)
							super.udt_setsockopt(v, 0, 5, udtSndBuf);
						if (udtRcvBuf != 0)
							super.udt_setsockopt(v, 0, 6, udtRcvBuf);
						if (udtMss != 0)
							super.udt_setsockopt(v, 0, 0, udtMss);
						if(udtUdpRcvBuf != 0)
							super.udt_setsockopt(v,0,9,udtUdpRcvBuf);
						if(udtUdpSndBuf != 0)
							super.udt_setsockopt(v,0,8,udtUdpSndBuf);
						if(udtNsgHafTimeout != 0)
							super.udt_setsockopt(v,0,14,udtNsgHafTimeout);
						return v;
					}
				};
				// A startup failure becomes an IOException, the exception type the supplier
				// declares.
				try
				{
					udt.udt_startup();
					Logger2.debug("MTU-Discovery", "udt_startup  called");
				}
				catch (UDT_JNI.UDTException e)
				{
					throw new IOException(e);
				}
				return udt;
			}
		};

	}

	@Override
	public final boolean isSSLSecured()
	{
		// SSL state comes from the proxy settings built in initialize, so this needs initialize to
		// have run.
		return this.connectionConfig.getConfig().isEnabled();
	}

	@Override
	protected void pumpData() throws Exception
	{
		try
		{
			// A null stream, for example after close, is reported as a normal end of connection.
			if (input == null)
				throw new EOFException(
					"Connection ended");

			// Uses a new buffer on each call, so dataArrived can hold on to the array without it
			// being overwritten by the next read.
			final byte[] tempBuffer = new byte[MAX_ICA_PACKET];
			int len = 0;

			// Only check for optional Bottom part since it is hard to tell if Stack is used:

			if (m_bStackBottom && LogHelper.isLogging(4, 65536L))
			{
                LogHelper.logTrace(65536L, "NET: pumpData() - bytes available: " + input.available());
                LogHelper.logTrace(65536L, "NET: Read Before: " + System.nanoTime());
			}
			Logger2.debug("Network", "TCPTransportDriver pumpdata going to read ica data");
			len = input.read(tempBuffer, 0, MAX_ICA_PACKET);
			Logger2.debug("Network", "TCPTransportDriver pumpdata read ica data over");
			// Only Check for optional Bottom part (since it is hard to tell if Stack is used:
			if (m_bStackBottom && LogHelper.isLogging(4, 65536L))
                LogHelper.logTrace(65536L, "NET: Read After: " + System.nanoTime());

			// read returns -1 at end of stream, which becomes an EOFException. A read of 0 bytes
			// is still passed upward.
			if (len < 0)
			{
				Logger2.debug("Network", "TCPTransportDriver pumpdata: len 0 so EOF");
				throw new EOFException("Connection ended");
			}

			m_bBytesArrived = true;


			// Send update to stats session layer:
			SessionStatsOverlay stats = this.m_stats;
			if (stats != null)
			{
				stats.addBytesReceived(len);
			}

			if (LogHelper.isLogging(3, 64L))
				LogHelper.logInfo(
					64L,
					"TcpTransportDriver.pumpData() - received " + len + " bytes");

			dataArrived(tempBuffer, 0, len);
		}
		catch (Exception e)
		{
			// if we haven't received any data let the normal
			// auto reconnect mechanism recover.
			// report.
			if (!m_bBytesArrived)
				throw e;
			else
				LogHelper.logWarning(64L, "TCP connection down");

			if (!ReceiverConfigManager.getSettings().getLingerOnDisconnect())
				throw e;
			LogHelper.logWarning(64L, "Lingering to allow debugging");

			// maybe linger for a while to allow us to connect a debugger.

			while (true)
				try
				{
					Thread.sleep(10000000L /* milliseconds */);
				}
				catch (InterruptedException ie)
				{
					// Restores the interrupt flag and rethrows the original error. Any other
					// exception leaves the loop, and the method then returns without throwing.
					Thread.currentThread().interrupt();
					throw e;
				}
				catch (Exception ex)
				{
					break;

				}
		}
	}

	@Override
	public void reliabilitySet(CGPProxy proxy)
	{
		// reliable is true exactly when a proxy is given. The proxy is kept so setStopped can
		// abort it.
		if (proxy == null)
			this.reliable = false;
		else
			this.reliable = true;

		this.cgpProxy = proxy;

	}

	@Override
	protected void sendData(byte[] data, int offset, int size)
		throws IOException
	{
		// Send update to stats session layer:

		SessionStatsOverlay stats = this.m_stats;
		// Byte counts go to the stats overlay before the write, so a failed write is still
		// counted.
		if (stats != null)
		{
			stats.addBytesSent(size);
		}

		if (LogHelper.isLogging(3, 64L))
			LogHelper.logInfo(64L, "TcpTransportDriver.pumpData() - sending " +
				size + " bytes");

        this.output.write(data, offset, size);
        // Flushes on every call, so each block is pushed to the socket without waiting for more
        // data.
        this.output.flush();
	}

	@Override
	public final void setMTU()
	{
		// Until this runs, getOutBufLength returns 1500 whatever MTU adjustments were made.
		this.outbufLength = gPotentialOutBufLength;

	}

	@Override
	public void setSessionInfo(SessionConfig info)
	{
		sessionInfo = info;

	}

	public void setStats(SessionStatsOverlay stats)
	{
		m_stats = stats;
	}

	@Override
	protected void setStopped()
	{
		super.setStopped();

		// Reads the field once so the null check and abort use the same reference.
		CGPProxy proxy = cgpProxy;
		if (proxy != null)
			proxy.abort();
	}

	public void setgPotentialOutBufLength(int gPotentialOutBufLength)
	{
		this.gPotentialOutBufLength = gPotentialOutBufLength;
	}

	@Override
	protected boolean shouldReconnect(Throwable t)
	{
		// BindException is a subclass of SocketException, so it must be checked first to stop
		// reconnects for it.
		if (t instanceof BindException)
			return false;

		if (t instanceof SocketException || t instanceof UnknownHostException
			|| t instanceof SocketTimeoutException)
			return true;

		return false;
	}

	@Override
	public void sslOverheadSet(int overhead)
	{
		this.sslOverhead = overhead;
	}

	/** Actually trigger mtudiscovery.*/
	public void startmtuDiscovery()
	{
		UDTSocket udt = null;

		// Accepts a UDTSocket either directly or inside a CgpSocket2. A plain TCP socket or a null
		// socket only logs.
		if (this.socket instanceof UDTSocket)
			udt = (UDTSocket) this.socket;
		else if (this.socket instanceof CgpSocket2 && ((CgpSocket2) this.socket).getSocket() instanceof UDTSocket)
			udt = (UDTSocket) ((CgpSocket2) this.socket).getSocket();
		if (udt != null){
			// Negotiation completes only when the server capability flag is set and the socket's
			// boolean option is true.
			if( this.isMtuDiscoveryEnabledInCapByServer && udt.getBooleanSockOpt()) {
				udt.completeMtuNegotiation();
				Logger2.debug("MTU-Discovery", "discovery  triggered ,  search strategy triggered from receiver "+ udt.getBooleanSockOpt());
			}
			else{
				Logger2.debug("MTU-Discovery", "isMtuDiscoveryEnabledInCapByServer is false, discovery not triggered");
			}
		}
		else {
			Logger2.debug("MTU-Discovery", "but socket is of TCP or null");
		}
	}

	@Override
	public void stopReceiving(final Throwable t)
	{
		// Takes the socket reference before the superclass call and closes it afterwards. Close
		// errors are ignored.
		Socket socket = this.socket;
		super.stopReceiving(t);
		if (socket == null)
			return;

		try
		{
			socket.close();
		}
		catch (IOException | UnsupportedOperationException ex) { /* too late to consider channel broken */ }
	}

	@Override
	public String getAddress() {

		return this.serverAddress;
	}


	@Override
	public void connectFailed() {

	}

	@Override
	public void connectSuccess() {

	}
	@Override
	public final int getClientAddressFamily() {

		return 2;
	}

}
