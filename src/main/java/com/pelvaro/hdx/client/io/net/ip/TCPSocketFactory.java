package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.CGPProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.hdx.client.io.net.ip.proxy.RetryException;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.util.Marker;
import com.pelvaro.hdx.client.util.ValueSupplier;
import com.pelvaro.udtlibrary.UDT_JNI;
import app.logging2.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * An entry point for creating an instance of a connection to an HDX server,
 * via a {@link java.net.Socket} or a {@link com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket}
 */
public final class TCPSocketFactory {

	// Allow connectThroughChain() to save a reference to the last opened socket
	/* default */ static Socket lastConnectedSocket = null;
	
    /**
	 * Creates a {@link java.net.Socket} connected to the specified host & port, either
	 * directly or through a proxy chain built from {@code settings}, and returns it.
	 * 
	 * @param host 		The IP host name of the socket endpoint
	 * @param port 		The endpoint IP port number
	 * @param settings 	A {@code ProxySettings} object that defines policies for connecting through proxies
	 * @param listener	Listener to callbacks that track various stages of connecting, negotiating, & establishing
	 * @param fallbackCounter	A FallbackTrigger instance that monitors connection attempts
	 * @param udtFactory 	Factory to be used to create UDT sockets
	 * @param retry			True if we should retry connecting when initial attempt returns an IOException
	 * @return A connected socket
	 */
	public static Socket connect(String host, int port,
			ProxySettings settings, CgpEventListener listener, FallbackTrigger fallbackCounter,
            ThrowingSupplier<UDT_JNI,IOException> udtFactory, boolean retry) throws IOException {
		
		HostPort endpoint 	= new HostPort(host, port, false);
		String cgpAddress 	= settings.getCgpAddress().host;
		// CGP is used only when it is permitted and there is either a security ticket or a
		// non-empty CGP address.
		boolean useCGP		= settings.isPermitCgp()
							&& 	(   settings.isCgpSecurityTicket() 
									|| !HdxUtil.isNullOrEmpty(cgpAddress));

		final boolean useSSL = settings.getConfig().isEnabled();
		final boolean finalUseCGP = useCGP;
		final String finalCgpAddress = cgpAddress;
		final FallbackTrigger finalFallbackCounter = fallbackCounter;
        final ThrowingSupplier<UDT_JNI,IOException> finalUdtFactory = udtFactory;
		
		// Create a baseProxy that opens the base socket towards the endpoint.
		
		AbstractProxy baseProxy = new AbstractProxy(null) {
			@Override
			public Socket connect(Socket base, HostPort ep, CgpEventListener listener)
			throws ProxyException, RetryException {
				try {
				    
				    Logger2.debug("Network", "TCPSocketFactory baseSocket code is called with force:"+finalFallbackCounter.isForcedFallback());
					
                    // With SSL and an active fallback counter, connect to the configured host
                    // instead of the requested endpoint.
	                
	                HostPort endpointToConnect;
	                
	                // With SSL on and the trigger active, the base socket goes to the configured
	                // host and port instead of the next hop.
	                if(useSSL && finalFallbackCounter.getAsBoolean())
	                {
	                    endpointToConnect = new HostPort(settings.getConfig().getProxyHost(),settings.getConfig().getProxyPort(),false);
	                }else{
	                    endpointToConnect = ep;
	                }
	                
					return connectDirect(endpointToConnect, listener, finalUseCGP, useSSL, finalFallbackCounter.getAsBoolean(), finalUdtFactory);
				}
				catch (IOException ex) {
				    Logger2.info("TCPSocketFactory", "TCPSocketFactory.getSocket() connection failed: Base socket could not be connected. might be network issue ");
				    // Wrapping the failure tells connectThroughChain to advance the chain and
				    // rethrow the underlying cause.
				    throw new BaseSocketException(ex);
				}
			}
		};

		// Create a nullProxy that marks the end of the current proxy chain.  This
		// instance will be used in the event that we run out of proxies to try.
		
		AbstractProxy nullProxy = new AbstractProxy(null) {
			@Override
			public Socket connect(Socket base, HostPort ep, CgpEventListener listener)
			throws ProxyException, RetryException {
			    
			    Logger2.debug("Network", "TCPSocketFactory baseSocket null proxy called");
			    Logger2.info("TCPSocketFactory", "All connection attempts failed using "+(finalFallbackCounter.getAsBoolean()?"UDT":"TCP"));
			    
			    // A count of 1 records one more failure with the trigger. This can flip the
			    // transport for the next loop iteration in connect().
			    finalFallbackCounter.countdown(1);
			    
				// This tells connectThroughChain that no base socket is possible, so it stops
				// trying combinations.
				throw new FinalBaseSocketException();
			}
		};

		// The proxies every chain starts with.
		final AbstractProxy[] proxies = new AbstractProxy[] {baseProxy, nullProxy};

		// If need be, supply CGP proxies as well
		ValueSupplier<AbstractProxy> cgpProxySupplier = null;

		if (useCGP) {
			cgpProxySupplier = new ValueSupplier<AbstractProxy>() {
				private ProxyChain buildChain(AbstractProxy[] proxies, FallbackTrigger trigger, ProxySettings s, String h, int p, CgpEventListener l) {
					ProxyChain  proxyChain  = (new ProxyChain()).addLayer(proxies);
					// When the trigger is active, the chain is used as is with no proxy discovery.
					// Otherwise ProxyFinder extends it with a supplier that always yields null.
					return trigger.getAsBoolean() ? proxyChain : ProxyFinder.findProxy(s, h, p, l, proxyChain, TCPSocketFactory.proxySupplier);
				}
				@Override
				public AbstractProxy get() {
					ValueSupplier chainSupplier = 
							() -> buildChain(proxies, finalFallbackCounter, settings, host, port, listener);
					
					String cgpHost = null;
					if (useSSL) {
					    Logger2.debug("Network", "TCPSocketFactory SSL Enabled");
		                // With SSL, "*" or a security ticket means connecting to the configured
		                // host. Without SSL, "*" means the requested host.
		                cgpHost = (finalCgpAddress != null && !finalCgpAddress.equals("*") && !settings.isCgpSecurityTicket()) ? finalCgpAddress : settings.getConfig().getProxyHost();
					} else {
					    Logger2.debug("Network", "TCPSocketFactory SSL Not enabled");
						cgpHost = (finalCgpAddress == null || finalCgpAddress.equals("*")) ? host : finalCgpAddress;
					}
					
					Logger2.info("TCPSocketFactory", "Creating CGPProxy (nextHost = "+cgpHost+":" + settings.getCgpAddress().port + ")");
					
					// With a security ticket, the requested host is passed on so the CGP layer can
					// name the final destination.
					CGPProxy cgpProxy = new CGPProxy(cgpHost, settings.getCgpAddress().port, chainSupplier, listener, settings.isCgpSecurityTicket() ? host : null, finalFallbackCounter,null,null, settings) {
						@Override
						public void onConnected() {
						    Logger2.info("TCPSocketFactory", "Connection established using "+(finalFallbackCounter.getAsBoolean()?"UDT":"TCP"));
						    // A count of -1 signals success, which resets failure tracking in
						    // counters such as MinimumDelayFallbackCounter.
						    finalFallbackCounter.countdown(-1);
							super.onConnected();
						}
					};
					return cgpProxy;
				}
			};
		}
		 
		while (true) {
			// Construct a proxy chain starting with the base socket
			ProxyChain proxyChain = new ProxyChain().addLayer(proxies);
            // When the trigger is active, the chain is the base proxies plus one CGP layer; when
            // cgpProxySupplier is null, it is the base proxies alone.
            if(finalFallbackCounter.getAsBoolean()){
                Logger2.info("TCPSocketFactory", " TCPSocketFactory Creating initial short ProxyChain for UDT");
                // Build the short chain from the supplied CGP proxy instead of using the ProxyFinder.
                if (cgpProxySupplier != null)
                    proxyChain.addLayer(new AbstractProxy[] {
                            cgpProxySupplier.get(), null });
            }else{
                Logger2.info("TCPSocketFactory", "Creating initial full ProxyChain for TCP");
                proxyChain = ProxyFinder.findProxy(settings, host, port, listener, proxyChain, cgpProxySupplier);
            }
			
			// Try to complete the chain:  Return with a cgpSocket when the chain
			// is complete, or retry when allowed.
			try {
				Socket cgpSocket = connectThroughChain(endpoint, proxyChain, listener);
				// This records success again, even if onConnected already did.
				finalFallbackCounter.countdown(-1);
				return cgpSocket;
			}
			catch (IOException ex) {
			    Logger2.error("Network", "Received IOEx: " + ex.getLocalizedMessage());
			    
			    if (retry) {
                        // Retrying continues only while the trigger stays active. Once it reads
                        // false, the next failure is rethrown.
                        retry=finalFallbackCounter.getAsBoolean();
                }
			    else {
			        throw ex;
			    }
			}
		}
	}

	private static Socket connectDirect(HostPort endpoint, CgpEventListener listener, boolean useCGP, boolean useSSL, boolean useUDT, ThrowingSupplier<UDT_JNI,IOException> udtFactory)
			throws IOException {
	    
	    Logger2.debug("Network", "TCPSocket Factory getSocket called with useUDT:"+useUDT+" CGP:"+useCGP);
		// Lookup all addresses for the desired host
		if (listener != null) listener.connectAttempt(endpoint.host);
		
		// This throws UnknownHostException when the name does not resolve. It also returns every
		// address, and each one is tried in order.
		InetAddress[] addresses = InetAddress.getAllByName(endpoint.host);
		
		Socket connection = null;
		IOException lastException = null;
		
		// Loop on all addresses until one connects
		for (int ix=0; ix<addresses.length; ix++) {
			try {
			    if(useUDT){
                    connection = new UDTSocket(udtFactory.getOrThrow(), addresses[ix], endpoint.port, useSSL);
                }else{
                    connection = new java.net.Socket(addresses[ix], endpoint.port);
                }
			    
			    try {
                    // A failure to set no-delay is logged only, so the connection is still
                    // returned.
                    connection.setTcpNoDelay(true);
                }catch (SocketException e) {
                    Logger2.error("TCPSocketFactory", "Error message : "+Logger2.describe(e));
                }
			    
			    try {
                    
			        if(useCGP)
			        {
                        LogHelper.logDebug(64L, "The socket timeout has been set");
                        // The 25 second read timeout applies only to CGP connections.
                        connection.setSoTimeout(25000);
			        }
                    // This message is logged even when the timeout was just set.
                    LogHelper.logDebug(64L, "The socket timeout has NOT been set");
			    
			    } catch (SocketException e) {
			        Logger2.error("TCPSocketFactory", "Error message : "+Logger2.describe(e));
			    }
			    
				return connection;
			}
			catch (IOException ex) {
				lastException = ex;
			}
		}

		// Reached only when the address array was empty, because any failed attempt would have set
		// lastException.
		if (lastException == null)
			lastException = new IOException("No address found for " +
					endpoint.toString());

		// If we get here, we failed to make a connection to any address.
		throw lastException;
	}

	/**
	 * Create a {@link java.net.Socket}, attached to the proxy chain specified by
	 * <code>proxyChain</code>.
	 * 
	 * @param finalEndpoint The ultimate destination to connect to (after traversing all proxies)
	 * @param proxyChain	The proxy chain to follow to connect to <code>finalEndpoint</code>.
	 * 						It is advanced past failed proxies.
	 * @param listener		A CgpEventListener instance to receive callbacks during the run of this method
	 * @return	A connected Socket instance
	 */
	public static Socket connectThroughChain(HostPort finalEndpoint, ProxyChain proxyChain, CgpEventListener listener)
	throws IOException {
	    
		IOException lastIOException = null;
		
		while (true) {
			
	        // Connect or reconnect the base socket proxy.
			AbstractProxy[] currentCombination = proxyChain.currentCombination();
	        AbstractProxy baseSocketProxy = null;
	        Socket baseSocket = null;
	        
			// Break here when chain exhausted
			if (currentCombination == null) {
				break;
			}
			
			if (listener != null) listener.reliabilitySet(null);
			
			// Figure out where we start in the combination.  If we find a non-null
	        // proxy, then it drives the baseSocket connection.
	        
	        int currentProxyEnd = 0, currentProxyStart;
	        
	        // Leading null slots are skipped. An all-null combination would leave the index at the
	        // array length and fail on the next access.
	        for (currentProxyStart = 0; currentProxyStart < currentCombination.length && currentCombination[currentProxyStart] == null; currentProxyStart++);
			
			try {
			    try {
			        baseSocketProxy = currentCombination[currentProxyStart];
	            
	                // Determine our ultimate destination.
	            
	                for (currentProxyEnd = currentProxyStart+1; currentProxyEnd < currentCombination.length && currentCombination[currentProxyEnd] == null; currentProxyEnd++);
	            
	                HostPort nextEndpoint = currentProxyEnd < currentCombination.length ? currentCombination[currentProxyEnd].endpoint : finalEndpoint;
	            
	                // Try to connect the basesocket driving proxy.
	            
			        Logger2.debug("Network","Calling baseSocketProxy.connect()");
				    baseSocket = baseSocketProxy.connect(null, nextEndpoint, listener);
				
				    if (baseSocket instanceof UDTSocket) {
				        Logger2.debug("Network","baseSocketProxy.connect() returned UDTSocket");
				    }
				    else {
				        Logger2.debug("Network","baseSocketProxy.connect() returned TCPSocket");
				    }
			    }
			    catch (FinalBaseSocketException ex) {
			        Logger2.error("Network","FinalBaseSocketException");
				    break;
			    }
			    catch (BaseSocketException ex) {
			        Logger2.error("Network","BaseSocketException");
			        Logger2.info("TCPSocketFactory",ex.getCause().getMessage()==null?"":ex.getCause().getMessage());
				    // Create the next chain combination, then handle the cause below.
				    proxyChain.advance(currentProxyEnd);
				    throw ex.getCause();
			    }
			
			    // If we managed to create a baseSocket, continue building the chain
			    // with the proxies that follow the base socket proxy.

                Socket chainTail = baseSocket;
                int ix = currentProxyEnd;

                while (ix < currentCombination.length) 
                {
                    AbstractProxy currentProxy = currentCombination[ix];
                    HostPort hop = currentProxy.endpoint;

                    // Figure out our ultimate destination this time.
                    for (ix = ix+1; ix < currentCombination.length && currentCombination[ix] == null; ix++);
                    if (ix < currentCombination.length) {
                        if (currentCombination[ix].endpoint != null) {
                        	hop = currentCombination[ix].endpoint;
                        }
                    } else {
                        hop = finalEndpoint;
                    }
                    
                    // Connect the NEXT socket.
                    Logger2.debug("TCPSocketFactory", "Connecting proxy "+currentProxy.toString() + " to " + hop);
                    
                    try {
                    	Logger2.debug("Network","Calling currentProxy.connect(), currentProxy = "  + currentProxy);
                        chainTail = currentProxy.connect(chainTail, hop, listener);
                    }
                    
                    catch ( ProxyException ex )
                    {
                    	Logger2.error("Network","Proxy Failed, ex = " + ex.getMessage());
                    	Logger2.error("Network","skipping proxy and rethrowing exception ");
                        // The failed proxy is skipped, then the exception propagates out of this
                        // method.
                        proxyChain.advance(currentProxyEnd+1);
                        throw ex;
                    }
                }
                
				if (listener != null) listener.connectSuccess();
				
				// save reference to the last opened client socket
				if (chainTail != null)
					lastConnectedSocket = chainTail;
				Logger2.debug("Network", "All proxies connected");
				return chainTail;
            }
            catch (RetryException ex) {
                // A retry closes the partial base socket and tries the same chain position again.
                if (baseSocket != null) baseSocket.close();
            	continue;
            }
			catch (IOException ex)							
			{
				lastIOException = ex;
			    Logger2.error("Network", "Received Exception  in parent catch");
				if (listener != null) listener.connectFailed();
				Logger2.debug("Network", "Closing base socket");
				if ( baseSocket!= null )
				{
					Logger2.debug("Network", "base socket is not null");
					baseSocket.close();
					// Once a base socket existed, any failure is final and does not move on to the
					// next combination.
					throw lastIOException;
				}
				// A Marker exception is final even without a base socket. Any other exception
				// loops on to the next combination.
				if ( lastIOException instanceof Marker )
				{
					throw lastIOException;
				}
			}
		}

		Logger2.debug("Network", "lastIOException = " + lastIOException);
		throw lastIOException == null ? new IOException("Proxy chain creation failed to generate a base socket") : lastIOException;
	}

	/**
	 * An exception that is thrown when the base socket could not be
	 * connected, so the next attempt should deal with the next chain
	 * element.
	 */
	private static class BaseSocketException extends RetryException {
		
		private final IOException m_cause;
		
		BaseSocketException(IOException cause) {
			m_cause = cause;
		}
		
		@Override
		public IOException getCause() {
			return m_cause;
		}
	}
	
	/**
	 * An exception that is thrown when we run out of possible proxy
	 * combinations and the base socket connection cannot be established.
	 */
	private static class FinalBaseSocketException extends RetryException {
		
	}
	
    /**
     * A supplier that always yields null, so proxy discovery adds no CGP layer.
     */
    private static final ValueSupplier<AbstractProxy> proxySupplier = () -> TCPSocketFactory.noProxy();

    private static AbstractProxy noProxy() {
        return null;
    }
}
