/*
 * Runs a network transport on the module's thread and bridges it to a DataConsumer. run connects
 * through the subclass, then calls pumpData repeatedly, and pumpData feeds received bytes into
 * dataArrived. dataArrived first performs the ICA detect handshake: it matches the server's detect
 * string, echoes it back, and then passes later bytes to the consumer. Outgoing bytes go through
 * the synchronized writeBytes to the subclass's sendData. The consumer must be set before run, and
 * the progress monitor must be set before the thread is alive. When run ends, it turns the
 * exception it caught into an exit code and a cause, closes the transport, and tells the listener
 * whether a reconnect was chosen.
 */
package com.pelvaro.client.module.td;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.RunnableICAModule;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.CoverageTracker;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.gui.ClientCallbacks;
import com.pelvaro.hdx.client.io.net.ip.ConnectionCancelledException;
import com.pelvaro.hdx.client.io.net.ip.ProxySettings;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.session.SessionStateEvent;
import com.pelvaro.hdx.client.session.SessionStateListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;

import app.cas.events.CasEventHandler;
import app.logging2.Logger2;

import app.network.ica.IcaNetworkState;

public abstract class TransportDriver extends RunnableICAModule implements DataProvider, WriteStream
{
	//MTURelated field
	public boolean isBufferResizeEnabled = false;
	
    /**
     * Consulted only in run's IOException handler. It is seeded in run from the registered
     * AutoReconnector and set to true once the handshake completes, but only if a reconnector is
     * registered.
     */
    private boolean allowReconnect;
    /**
     * States move from UNCONNECTED to WAITING_FOR_ICADETECT after connect returns. They move to
     * WAITING_FOR_NON_ICADETECT after the full detect string is matched and echoed, and to
     * CONNECTED when a byte breaks the pattern. dataArrived rejects data in UNCONNECTED and
     * DISCONNECTED.
     */
    private static final int STATE_UNCONNECTED = 0;
    private static final int STATE_WAITING_FOR_ICADETECT = 1;
    private static final int STATE_WAITING_FOR_NON_ICADETECT = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_DISCONNECTED = 4;
    private static final int READ_TIMEOUT = 20;
	private static final String TAG = "TransportDriver";
    private int state = STATE_UNCONNECTED;
    /**
     * The same six bytes are both expected from the server and written back to it during the
     * handshake.
     */
    private static final byte[] ICA_DETECT_STRING = { (byte)0x7f,(byte)0x7f,'I','C','A',0 };
    protected static final int TD_AF_INET       = 2;
    /**
     * Written by stopReceiving or endConsuming on other threads. run reads it to tell a deliberate
     * stop apart from a network failure.
     */
    private volatile boolean stopped = false;
    /**
     * Passed to the consumer as the cause when a stopped session ends through an interrupt or an
     * IOException.
     */
    private volatile Throwable reasonToStop;
    protected boolean reliable = false;
    protected AutoReconnector autoReconnector = null;
	public Boolean isMtuDiscoveryEnabledInCapByServer = false;

    protected SessionStateListener stateListener;

    /**
     * Only one listener is supported. A second call throws IllegalStateException, even if it
     * passes the same listener.
     */
    public void addSessionStateListener(SessionStateListener stateListener)
    {
        if (this.stateListener != null)
        {
            throw new IllegalStateException();
        }
        this.stateListener = stateListener;
    }
    
    protected TransportDriver( ModuleParameters params, String dataStreamName )
    {
        super( params, dataStreamName );
        CoverageTracker.registerUsage(this);
    }

    /**
     * Updates the state, but does not fire changed events.
     *
     * @param newState
     */
	private final void changeState(int newState)
    {
        this.state = newState;
    }

    private ClientCallbacks progress;

    /**
     * Calls onReady at most once. Clearing the field turns later calls here and in updateProgress
     * into no-ops.
     */
    private void dismissProgress()
    {
        if( progress == null )
        {
            return;
        }
        progress.onReady();
        progress = null;
    }

    /**
     * Marks the driver stopped first. It then reads the consumer and closes the transport while
     * holding the lock, which serializes the close with writeBytes and endWriting. A failed close
     * is only reported as a warning. The consumer's endConsuming runs outside the lock, with the
     * original exit code.
     */
    private void endConsuming(int exitCode, Throwable cause)
    {
        setStopped();

        DataConsumer consumer = null;
        synchronized(this)
        {
            consumer = this.consumer;
            try
            {
                Logger2.debug("Network", "TransportDriver.endConsuming()");
                close();
            }
            catch( java.io.IOException ex )
            {
                if( consumer != null )
                {
                    consumer.warn( ex );
                }
            }
        }

        if( consumer != null )
        {
            consumer.endConsuming( exitCode, cause );
        }
    }

    public AutoReconnector getAutoReconnector() {
    	return autoReconnector;
        }
    
	public ProxySettings getConnectionConfig()
	{
		return connectionConfig;
	}

	/**
	 * run calls this in an endless loop, so an implementation must either deliver bytes through
	 * dataArrived or throw to end the session.
	 */
	protected abstract void pumpData() throws Exception;

    /**
     * This is called by the subclass when the ICA protocol data arrives over the
     * socket.
     *
     * @param data
     * @param offset
     * @param len
     * @throws Exception
     */
    protected final void dataArrived(byte[] data, int offset, int len) throws Exception
    {
    	Logger2.debug("Network","TransportDriver data arrived");
        // Loops until every byte is handled. While handshaking, each pass takes at most the room
        // left in the header, so a single buffer can finish the handshake and have its remaining
        // bytes handled by the next pass under the new state.
        while (len > 0)
        {
            switch (state)
            {
                case STATE_WAITING_FOR_ICADETECT:
                case STATE_WAITING_FOR_NON_ICADETECT:
                    // For example, with a 6-byte header already holding 4 bytes and 10 bytes
                    // arriving, tocopy is 2. This completes the header and leaves 8 bytes for the
                    // next pass.
                    int tocopy = Math.min( icaDetectHeader.length - icaDetectByteCount, len );
                    System.arraycopy( data, offset, icaDetectHeader, icaDetectByteCount, tocopy );
                    offset += tocopy;
                    icaDetectByteCount += tocopy;
                    len -= tocopy;

                    if( state == STATE_WAITING_FOR_ICADETECT )
                    {
                        // Only the bytes received so far are compared, so a correct partial prefix
                        // waits for more data, while any mismatching byte fails the connection at
                        // once.
                        if( !isICADetectString(icaDetectHeader, icaDetectByteCount) )
                        {
                            throw new ProtocolException("Server did not send ICA detect string");
                        }
                        else if( icaDetectByteCount == icaDetectHeader.length )
                        {
                        	// With all six bytes matched, the client echoes the string and resets
                        	// the count so that the next bytes refill the header from the start.
                        	IcaNetworkState.setIcaDetectStringPending(false);
                            updateProgress( 60, LocalizedStrings.getBundle().getString("ENG_PROGRESS_CONTACTED"));
                            Logger2.debug("Network","TransportDriver data arrived: writing ica bytes");
                            writeBytes( ICA_DETECT_STRING, 0, ICA_DETECT_STRING.length );
                            Logger2.debug("Network","TransportDriver data arrived: writing ica bytes over");
                            changeState( STATE_WAITING_FOR_NON_ICADETECT );
                            icaDetectByteCount = 0;
                        }
                    }
                    else if( !isICADetectString(icaDetectHeader, icaDetectByteCount) )
                    {
                        // Valid detect string less the last char means this is not
                        // actually a detect string. We should take all the bytes in
                        // the string and feed them to the client.
                        updateProgress(70, LocalizedStrings.getBundle().getString("ENG_PROGRESS_CONTACTED"));
                         
                        //Set reconnects allowed  				
                		if(autoReconnector != null)
                		{
                			allowReconnect = true;

                		}          
                        changeState(STATE_CONNECTED);
                        Logger2.debug("Network","TransportDriver data arrived: consume data STATE_WAITING_FOR_NON_ICADETECT");
                        // Hands over everything buffered so far, including the byte that broke the
                        // pattern. The rest of the current buffer is delivered by the CONNECTED
                        // case on the next pass.
                        consumer.consumeData(icaDetectHeader, 0, icaDetectByteCount);
                        Logger2.debug("Network","TransportDriver data arrived: consume data over STATE_WAITING_FOR_NON_ICADETECT");
                        // Dropped because the CONNECTED state never touches the header again.
                        icaDetectHeader = null;
                    }
                    else
                    {
                        // At this point, we have bumped into a valid ICA
                        // detect string, but down the road. Do something
                        // nice for the server and give it another.
                        //
                        if( icaDetectByteCount == icaDetectHeader.length )
                        {
                            // A complete repeated detect string is answered with another echo. A
                            // partial match simply waits for more bytes.
                            icaDetectByteCount = 0;
                            Logger2.debug("Network","TransportDriver data arrived: writeBytes else");
                            writeBytes( ICA_DETECT_STRING, 0, ICA_DETECT_STRING.length );
                            Logger2.debug("Network","TransportDriver data arrived: writeBytes else over");
                        }
                    }
                    break;

                case STATE_CONNECTED:
                    Logger2.debug("Network","TransportDriver data arrived: STATE_CONNECTED consuming");
                    // Passes the whole remainder in one call, and setting len to 0 ends the loop.
                    consumer.consumeData( data, offset, len );
                    Logger2.debug("Network","TransportDriver data arrived: STATE_CONNECTED consuming end");
                    len = 0;
                    break;

                case STATE_UNCONNECTED:
                case STATE_DISCONNECTED:
                    throw new IllegalStateException( "Data arrived when not expected" );
            }
        }
    }

    private void notifyDisconnected(boolean reconnected)
    {
        // The event code is 5 when run chose to reconnect and 0 otherwise.
        if (stateListener == null)
            return;

        SessionStateEvent event1 = new SessionStateEvent(this,
              reconnected ? 5 : 0);
        stateListener.onStateChanged(event1);
    }

	/**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        // setDataConsumer must have been called first, because the handshake and the exit handling
        // both depend on the consumer.
        if( consumer == null )
        {
            throw new IllegalStateException("Attempting to connect in uninitialized state");
        }

        //Set reconnects allowed
		allowReconnect = autoReconnector != null && autoReconnector.getReconnecting();
        
        // Set only in the IOException handler and reported by notifyDisconnected in finally.
        boolean reconnected = false;

        ResourceBundle bundle = LocalizedStrings.getBundle();
        Throwable exit = null;
        try
        {
            updateProgress( 10, bundle.getString("ENG_PROGRESS_CONNECTING"));
			CasEventHandler.getInstance().sendSessionManagerLaunch(
					"Start",
					"SessionManager.Connect.Start",
					"Engine connecting.");
			// A connect failure is recorded as a launch error and rethrown, so the outer
			// IOException handler classifies it.
			try {
				connect();
			} catch (IOException ex) {
				CasEventHandler.getInstance().sendSessionManagerLaunch(
						"Error",
						"SessionManager.Launch.ConnectionFailed",
						"Engine terminated before connecting.");
				throw ex;
			}
			CasEventHandler.getInstance().sendSessionManagerLaunch(
					"End",
					"SessionManager.Connect.Success",
					"Engine connected successfully.");

			Logger2.debug("Network", "Transport Driver 50% Connected");

			updateProgress(50, bundle.getString("ENG_PROGRESS_CONTACTED_WAITING"));
			// The state is set only after connect returns, so dataArrived accepts handshake bytes
			// only from the pumping loop below.
			changeState(STATE_WAITING_FOR_ICADETECT);
			Logger2.debug("Network", "Transport Driver.run() state changed");

			Logger2.mark("WaitForSessionLogin");

			try {
				// This loop ends only through an exception.
				while (true) { pumpData(); }
			} catch (java.io.EOFException ex) {
				Logger2.error("Network", "Transport Driver.run() EOF exception", ex);
				// An EOF during a live session becomes an IOException, so it goes through the
				// reconnect and exit classification below. An EOF after a stop is rethrown as is
				// and ends cleanly with code 0.
				if (!stopped) {
					Logger2.debug("Network", "Transport Driver.run() EOF exception: Not stopped");
					throw new IOException("Server dropped connection");
				}
				throw ex;
			}
        }
        catch( java.io.EOFException ex )
        {
            Logger2.debug("Network", "Transport Driver.run() EOF exception");
            endConsuming( 0, null );
        }
        catch( ConnectionCancelledException ex )
        {
            // A cancelled connection ends with code 0 and no cause.
            endConsuming( 0, null );
        }
        catch( InterruptedException ex )
        {
            Logger2.debug("Network", "Transport Driver.run() interuppted exception");
            // stopReceiving interrupts the thread. In that case the caller's reason is reported
            // instead of the InterruptedException.
            endConsuming( 0, stopped ? reasonToStop : ex );
        }
        catch( Error ex )
        {
            Logger2.debug("Network", "Transport Driver.run() Error");
            // Errors and runtime exceptions end with code 2 and are rethrown after cleanup, and
            // the finally block still runs first.
            endConsuming( 2, ex );
            throw ex;
        }
        catch( RuntimeException ex )
        {
            Logger2.debug("Network", "Transport Driver.run() Runtime exception");
            endConsuming( 2, ex );
            throw ex;
        }
        catch( java.io.IOException ex )
        {
        	Logger2.debug("Network", "Transport Driver.run() IO exception");

        		// A stop reports reasonToStop, and the code is 0 if that reason is null. A chosen
        		// reconnect leaves exit null, which gives code 0 with reconnected set to true. Any
        		// other failure reports the exception with code 1.
        		if (stopped)
        		{
        			exit = reasonToStop;
        		}
        		else if (allowReconnect && shouldReconnect(ex))
        		{
        			reconnected = true;
        		}
        		else
        		{
        			exit = ex;
        		}

 			int code = (exit == null)? 0 : 1;
			if (exit != null){
				Logger2.log(TAG, "Error message : " + Logger2.describe(exit));
			}
			endConsuming(code, exit);
        }
		catch (Exception ex) {
			// Other checked exceptions, which pumpData may throw, end with code 1.
			endConsuming( 1, ex );
		}
		finally {
			// Runs on every exit path, including rethrown errors, so the progress UI is dismissed
			// and the listener is notified exactly once per run.
			dismissProgress();
			notifyDisconnected(reconnected);
			CoverageTracker.unregisterAndExit(this, 0);
		}
    }

	/**
	 * The subclass decides which IOExceptions are recoverable. It is asked only when the session
	 * was not stopped and reconnects are allowed.
	 */
	protected abstract boolean shouldReconnect(Throwable ex);


    public boolean isReliable()
    {
        return reliable;
    }
    
    
    public void registerAutoReconnector(AutoReconnector reconnector) {
    	this.autoReconnector = reconnector;
    }

    // ICADetect bits
    private static boolean isICADetectString(byte[] buffer, int len)
    {
        // Compares min(len, 6) bytes, so a len of 0 counts as a match.
        for( int i = 0, e = Math.min( len, TransportDriver.ICA_DETECT_STRING.length );
             i < e;
             i++ )
        {
            if( buffer[i] != TransportDriver.ICA_DETECT_STRING[i] )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDataConsumer( DataConsumer consumer )
    {
        // Must be called before run starts.
        this.consumer = consumer;
    }

    /**
     * Sized to the detect string. It is set to null once the session reaches CONNECTED.
     */
    private byte[] icaDetectHeader = new byte[TransportDriver.ICA_DETECT_STRING.length];

    private int icaDetectByteCount = 0;

    /**
     * Volatile because it is set from another thread and read on the transport thread.
     */
    private volatile DataConsumer consumer;

    protected abstract void connect() throws IOException;
	
    protected int sslOverhead;

    public int getSSLOverhead()
    {
        return sslOverhead;
    }

    protected ProxySettings connectionConfig;
    protected SessionConfig sessionInfo;

    public abstract void setSessionInfo(SessionConfig session);
    
    protected abstract void sendData( byte[] buf, int offset, int len )
        throws java.io.IOException;

    /**
     * Do any clean up work necessary. Close sockets, stop pumping, etc.
     *
     * @throws IOException
     */
    protected abstract void close() throws IOException;

    /**
     * {@inheritDoc}
     */
    public void setProgressMonitor( ClientCallbacks progress )
    {
        // The monitor may only change before the thread starts. Afterwards, run's progress updates
        // would race with the change.
        if( this.isAlive() )
        {
            throw new java.lang.IllegalThreadStateException(
                "Attempting to set progress monitor on running TransportDriver" );
        }

        this.progress = progress;
    }

    /**
     * {@inheritDoc}
     */
    public void stopReceiving(final Throwable reasonToStop)
    {
        // Only the first call takes effect, and reasons given by later calls are ignored.
        if( stopped )
        {
            return;
        }

        setStopped();
        this.reasonToStop = reasonToStop;
        // The interrupt is meant to wake a blocked pumpData, which routes run into its
        // InterruptedException path.
        if (isAlive())
            interrupt();
    }

    protected void setStopped()
    {
        this.stopped = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void endWriting(final Throwable reasonToStop)
    {
        // Set first, so that writes attempted during or after the close return silently.
        writeClosed = true;
        stopReceiving( reasonToStop );

        try
        {
            Logger2.debug("Network", "TransportDriver.endWriting()");
            close();
        }
        catch( java.io.IOException ignore )
        {
        }
    }

    private volatile boolean writeClosed = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void writeBytes( byte[] buf, int offset, int len )
    {
        // After endWriting, writes are dropped without any error.
        if( writeClosed )
        {
            return;
        }

        try
        {
            Logger2.debug("Network", "TransportDriver.writeBytes-> Sendingdata" );
            sendData( buf, offset, len );
            Logger2.debug("Network", "TransportDriver.writeBytes-> Sendingdata over");
        }
        catch( java.io.IOException ex )
        {
            Logger2.debug("Network", "TransportDriver.writeBytes-> Recieved IO exception:" + ex.getLocalizedMessage());
            // A failed send closes the write side and stops receiving with the same exception as
            // the reason, and run then reports that exception as the cause.
            endWriting(ex);
        }
    }

    /**
     * Forwards a non-fatal problem to the consumer. It does nothing before a consumer is set.
     */
    protected synchronized void warn( Throwable tw )
    {
        if( consumer != null )
        {
            consumer.warn( tw );
        }
    }

    protected void updateProgressLabel(String text)
    {
        if( progress == null )
        {
            return;
        }

        progress.showMessage(text);
    }

    /**
     * Forwards the percentage and text to the callback's onTerminated. run and dataArrived report
     * 10, 50, 60 and 70 as the connection advances. It does nothing without a monitor.
     */
    protected void updateProgress( int percentDone, java.lang.String description )
    {
        if( progress == null )
        {
            return;
        }

        progress.onTerminated(percentDone, description);
    }

    public abstract byte[] getClientAddress();

    public abstract int getClientAddressFamily();
    
    public abstract boolean isSSLSecured();
    
    public abstract int getOutBufLength();
    
    public abstract String getAddress();
    
    public abstract int getSSLStrength();
    
    /**
     * Stored for subclasses, and only assigned here.
     */
    protected CGPReconnectNotifier m_notifier;

    public void setCgpReconnectNotifier(CGPReconnectNotifier notifier)
    {
        m_notifier = notifier;
    }

    public void setIcaStack(IcaSessionStack session)
    {
      this.icaStack = session;
    }

    protected IcaSessionStack icaStack;

	public abstract void setMTU();

}
