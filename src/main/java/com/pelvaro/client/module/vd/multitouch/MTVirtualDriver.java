package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCCmdBindCommit;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCCmdBindRequest;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCCmdBindResponse;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCHost2ClientCommand;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.logging2.Logger2;

/**
 * MTVirtualDriver is the client virtual driver that implements the HDX Multitouch specific
 * virtual channel behavior. This is responsible for exchanging the capabilities between the Client
 * and server. And sending the raw touch data to the server.
 * 
 *
 */
public final class MTVirtualDriver extends VirtualDriver
{
    private static final String TAG = "MTVirtualDriver";

    /**
     * Channel parameters passed to the base driver; the channel name must match the one the server
     * binds to.
     */
    private static VirtualDriverParameters MT_VD_PARAMETERS = new VirtualDriverParameters(
        "Multitouch Virtual Channel",
        1,
        4,
        MtVcConstants.CTXMT_VIRTUAL_CHANNEL_NAME ,
        8*1024,
        1,
        0
        );

    // host that receives the touch events callback once the capabilities are committed
    private IMultitouchVirtualChannelHost m_vcHostCallback; 
    
    /**
     * Guarded by m_vcWriteLock; touch sends, command processing and shutdown all read or write it
     * under that lock.
     */
    private boolean m_bDriverRunning;
    private Map<Integer, WireCap> m_finalCaps;
    /**
     * Shared by the touch callback, start, shutdown and command processing so a write never
     * overlaps the running flag changing.
     */
    private final Object m_vcWriteLock = new Object();
    
    // Touch events callback definition
    private final IMtVcTouchEventsCallback m_iMtVcTouchEventsCallback = new IMtVcTouchEventsCallback()
    {
        @Override
        public void sendTouchData(MtVcTouchData data)
        {
            // This function will construct and send the touch data iff driver is running.

            synchronized (m_vcWriteLock) // we don't want the driver to shutdown while we are writing data
            {
                // Touch data arriving before driverStart or after driverShutdown is dropped
                // silently.
                if (m_bDriverRunning) {
                    MtVcTouchData.send(MTVirtualDriver.this.vStream, data);
                }
            }
        }
    };
    
    /**
     * Consumer side of the host-to-client queue; exits only once the queue reference has been set
     * to null under the queue lock.
     */
    private class CommandsDequeueAndProcessThread extends Thread {
        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            Logger2.info(TAG, "CommandsDequeueAndProcessThread:run()");

            while (true) {
                MtVCHost2ClientCommand cmd = null;
                m_h2cCommandsQueueLock.lock();
                try {
                    // A null queue is the shutdown signal, so the thread ends here rather than
                    // waiting again.
                    if (null == m_h2cCommandsQueue) {
                        break;
                    }
                    // Try to get commands from the queue until a command is dequeued
                    // or queue is set to null - that means that the VD was voided
                    do
                    {
                        cmd = m_h2cCommandsQueue.poll();
                        if (cmd != null) {
                            break;
                        }
                        
                        Logger2.debug(TAG, "Thread is polling for the command");
                        try {
                            // await releases the queue lock while waiting and reacquires it before
                            // returning, so the null check below runs under the lock.
                            m_h2cCommandsNotEmpty.await();
                            // check if this is possible null queue case:
                            if (null == m_h2cCommandsQueue) {
                                Logger2.debug(TAG, "Queue was null after the call to await - breaking out");
                                // Leaves the inner loop with cmd still null; the outer loop then
                                // sees the null queue and exits.
                                break;
                            }
                        } catch (InterruptedException e) {
                            // break from while loop
                            break;
                        }
                    } while (true);
                } finally {
                    m_h2cCommandsQueueLock.unlock();
                }

                // Without a command the outer loop checks the queue again
                if (null != cmd) {
                    // Processing runs outside the queue lock so the receive thread can keep
                    // enqueuing while a command is handled.
                    try {
                        Logger2.debug(TAG, "Thread calling processCommand() ");
                        processCommand(cmd);
                    } catch (EOFException e) {
                        Logger2.warn(TAG, Logger2.getStackTraceString(e));
                    } catch (IOException e) {
                        Logger2.warn(TAG, Logger2.getStackTraceString(e));
                    }
                }
            }
        }
    }
    
    private LinkedList<MtVCHost2ClientCommand> m_h2cCommandsQueue; // This is the queue that stores the MT commands
    private Lock m_h2cCommandsQueueLock; // this is the Lock for the MtVCHost2ClientCommand_Queue
    private Condition m_h2cCommandsNotEmpty; // Condition variable signaled when a command is added to the queue
    
    /**
     * Constructor
     */
    public MTVirtualDriver() {
        super(MT_VD_PARAMETERS);
        Logger2.info(TAG, "MTVirtualDriver()");
        
        // Initialize members related to h2c commands queue
        m_h2cCommandsQueueLock = new ReentrantLock();
        m_h2cCommandsNotEmpty = m_h2cCommandsQueueLock.newCondition();
        m_h2cCommandsQueue = new LinkedList<MtVCHost2ClientCommand>();
 
        // Start receive thread
        new CommandsDequeueAndProcessThread().start();
    }

    @Override
    protected void driverShutdown() {
        synchronized (m_vcWriteLock) {
            m_bDriverRunning = false;
        }

        // Setting the queue to null is how the dequeue thread learns to stop.
        m_h2cCommandsQueueLock.lock();
        try {
            // The signal wakes a thread already blocked in await so it sees the null queue.
            m_h2cCommandsQueue = null; // Clear the queue
            m_h2cCommandsNotEmpty.signalAll();
        } finally {
            m_h2cCommandsQueueLock.unlock();
        }

    }

    @Override
    protected void driverStart() {
        Logger2.info(TAG, "driverStart()");
        // Sharing this lock with sendTouchData means a send in progress finishes before the
        // running flag is read as changed.
        synchronized (m_vcWriteLock) // Touch events listener is protected. So locking this as well
        {
            m_bDriverRunning = true;
        }

    }

    public void initialize() {
        Logger2.info(TAG, "initialize(): called");
    }
    
    /**
     * Public routine utilized by applications for Host to receive the touch event callback implementation of the VD
     * 
     * @param mtchannelhost host that will be given the callback to send touch data to the server.
     */
    public void initializeMtVcChannel(IMultitouchVirtualChannelHost mtchannelhost)
    {
        // Must be set before a bind commit arrives, because commit processing calls this host
        // directly.
        m_vcHostCallback = mtchannelhost;  // reference to the host
    }

    /**
     * Runs on the channel receive thread; it reads only the header and the known command bodies,
     * and the dequeue thread does the rest.
     */
    @Override
    protected void processCommand() throws Exception {
        // The virtual channel receive thread should come here only when the VD receives a command over the virtual channel.
        // The command header will be read by this thread itself, but the other data related with the command needs to be processed
        // on a separate thread.  Hence we extract the command and schedule it (for processing by the dequeue thread).
        MtVdCommandHeader cmdHeader = MtVdCommandHeader.createFromStream(this.vStream);
        MtVCHost2ClientCommand cmd = null;
        int rawCommandId = cmdHeader.getCommandId();
        Logger2.debug(TAG, "processCommand() command id: 0x" + Integer.toHexString(rawCommandId) );

        switch(rawCommandId)
        {
            case MtVcConstants.CMD_BIND_REQUEST:
                Logger2.debug(TAG, "processCommand() before calling createBindRequest");
                Logger2.debug(TAG, "createBindRequest()");
                cmd = new MtVCCmdBindRequest(cmdHeader, this.vStream);
                break;

            case MtVcConstants.CMD_BIND_COMMIT:
                Logger2.debug(TAG, "createBindCommit()");
                cmd = new MtVCCmdBindCommit(cmdHeader, this.vStream);
                break;

            default:
                // Byte count includes the 4-byte header; a declared count of 10 leaves 6 payload
                // bytes to skip, so the stream stays aligned for the next command.
                int bytesLeft = cmdHeader.getByteCount() - MtVdCommandHeader.HEADER_SIZE;
                Logger2.warn(TAG, "processCommand, received unknown command: " + rawCommandId + ", skipping: " + bytesLeft + " bytes");
                if (bytesLeft > 0)
                {
                    this.vStream.skipBytes(bytesLeft); // advance the stream past the unknown command
                }
                break;
        }

        if (null != cmd) {
            m_h2cCommandsQueueLock.lock();
            try {
                // Add the command to queue and notify condition
                Logger2.debug(TAG, "processCommand() before checking  commandId == MtVcConstants.CMD_BIND_REQUEST");
                // A new bind request restarts negotiation, so commands still queued from an
                // earlier exchange are discarded.
                if (rawCommandId == MtVcConstants.CMD_BIND_REQUEST) {
                    // clear queue first
                    m_h2cCommandsQueue.clear();
                }
                Logger2.debug(TAG, "processCommand() adding command to the queue");
                m_h2cCommandsQueue.add(cmd);
                // Wakes the dequeue thread; signal is enough because only one consumer thread
                // waits on this condition.
                m_h2cCommandsNotEmpty.signal();
            } finally {
                m_h2cCommandsQueueLock.unlock();
            }
        } 
    }
    
    @Override
    public void initialize(PropertySource ps) throws ModuleException
    {
        Logger2.info(TAG, "initialize()");
    }
    
    /**
     * Runs on the dequeue thread. Commands that arrive while the driver is not running are
     * dropped, not kept for later.
     */
    private void processCommand(MtVCHost2ClientCommand cmd) throws IOException {
        Logger2.debug(TAG, "processCommand(MtVCHost2ClientCommand cmd)");
        
        // first check if the driver has started or not
        synchronized (m_vcWriteLock) // Touch event is also protected field. So we can use the same lock
        {
            if (!m_bDriverRunning)
                return; // driver not started yet
        }

        try
        {
            Logger2.debug(TAG, "processCommand(MtVCHost2ClientCommand cmd) command id: 0x" +  Integer.toHexString(cmd.getVdCommandHeader().getCommandId()));

            int rawCommandId = cmd.getVdCommandHeader().getCommandId();
            // Before caps are committed, only bind request and bind commit get through; once
            // m_finalCaps is set, every command passes.
            if (   (  (m_finalCaps == null)
                   && (  (rawCommandId == MtVcConstants.CMD_BIND_REQUEST)
                      || (rawCommandId == MtVcConstants.CMD_BIND_COMMIT)
                      )
                   )
                || (m_finalCaps != null)
                )
            {
                // This is an expected command. Process it.
                switch(rawCommandId)
                {
                    case MtVcConstants.CMD_BIND_REQUEST:
                    {
                        Logger2.debug(TAG, "processBindRequest()");
                        // Reply with the capabilities received in the request
                        MtVCCmdBindResponse.send(this.vStream, ((MtVCCmdBindRequest)cmd).getCaps(), 10);
                        break;
                    }

                    case MtVcConstants.CMD_BIND_COMMIT:
                    {
                        Logger2.debug(TAG, "processBindCommit()");

                        // From here on every command passes the negotiation check above.
                        m_finalCaps = ((MtVCCmdBindCommit)cmd).getCaps();

                        // VD is ready to receive touch events now
                        this.m_vcHostCallback.setMtVcEventsCallback(this.m_iMtVcTouchEventsCallback);

                        break;
                    }
                }
            }
            else
            {

                // Ensure that we are supposed to be receiving this message
                // server already violated the multiTouch protocol by sending us this command prior to capability negotiation, ignore it
                Logger2.info(TAG, "Rejecting command id " + rawCommandId + " since capabilities negotiation is incomplete");
            }
        }
        catch (RuntimeException ex)
        {
            Logger2.warn(TAG, Logger2.getStackTraceString(ex));
        }
        catch (Exception  ex)
        {
            Logger2.warn(TAG, Logger2.getStackTraceString(ex));
        }
        catch (Throwable  thr)
        {
            Logger2.warn(TAG, Logger2.getStackTraceString(thr));
        }
    }
}
