package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.RunnableICAModule;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.session.SessionStateListener;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import app.input.InputChain;

import java.io.EOFException;

/**
 * Base class of a virtual driver. A virtual driver reads, processes and
 * writes data over its own virtual stream in the ICA channel system.
 */
public abstract class VirtualDriver extends RunnableICAModule {

    // virtual driver flow identifiers
    public final static int VD_FLOW_NONE = 0;

    public final static int VD_FLOW_ACK = 1;

    public final static int VD_FLOW_DELAY = 2;

    public final static int VD_FLOW_CDM = 3;

    /*
     * !!!Use RunnableICAModule#getModuleName for driver name!!!!
     */

    /* Virtual stream associated with this driver. */
    protected VirtualStream vStream;

    /* Track the fatal status. */
    private boolean terminationFatal = false;

    // flag indicating the activity focus state of the ICA session
    private boolean curActivityStatus = true;

    /**
     * @return this virtual driver internal number for identifying which channel
     */
    public final int getChannelMask() {
        // Copied to a local because run() sets vStream to null when it ends. Channel 3 gives mask
        // 0x8.
        VirtualStream stream = vStream;
        if (stream != null)
            return 1 << stream.getChannel(); /*
                                             * just basically making a 1 shift
                                             * left by the channel number
                                             */
        else
            return 0; /* No stack, return 0 as if we are bound to no channels */
    }

    /**
     * This returns the bandwidth contribution of this driver.
     * 
     * @return the bandwidth quota.
     */
    public final int getBandwidthQuota() {
        // Always 0 in this base class.
        return 0;
    }

    /**
     * @return a list of other drivers that this driver depends on.
     */
    public String[] getDependents() {
        // Returns a new empty array on each call.
        return new String[0];
    }

    /**
     * 
     * @return the name of the stream of this driver.
     */
    public final String getStreamName() {
        return vdParams.streamName;
    }

    private final VirtualDriverParameters vdParams;

    public final VirtualStream getStream() {
        return vStream;
    }

    /**
     * @param othDriver
     *            - this method will add Vd dependency on another driver
     */
    public void addDependent(VirtualDriver othDriver) {
        // default Do nothing, it is expected that some VDs do something
    }

    /**
     * Adds this driver's data to the supplied init response stream.
     * 
     * @param os
     */
    public void addInitResponseData(OffsetPatchStream os) {
        // default Do nothing, it is expected that some VDs do something
    }

    /******************************************************************************
     * To add session state listener to be clean up or shutdown VD for session end
     ******************************************************************************/
    public void addSessionStateListener(SessionStateListener listener) {
        // default Do nothing, it is expected that some VDs do something
    }

    /******************************************************************************
     * setSessionInfo() - This method will set the session related information
     * for VD 
     ******************************************************************************/
    private SessionConfig sessionInfo;

    public void setSessionInfo(SessionConfig sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public SessionConfig getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Must run before run(), which dereferences vStream; a null stream from the stack throws here.
     */
    public void setStack(IcaSessionStack code) {
        vStream =
                code.openVirtualStream(vdParams.streamName,
                        vdParams.streamSize, vdParams.streamFramed);
        if (vStream == null) {
            throw new IllegalStateException(
                    "Stack couldn't create a VD for: " + getModuleName());
        }
    }

    /**
     * Derived classes can override this to do whatever when their driver is
     * shutting down.
     */
    protected void driverShutdown() {
        // defaulted to do nothing
    }

    /**
     * Called when the VD is being run, but before any commands will be
     * processed. Derived classes can add initialization code here.
     */
    protected void driverStart() {
        // default Do nothing, it is expected that some VDs do something
    }

    /**
     * The session display, set through setDisplay.
     */
    protected SessionComponents display;

    public void setDisplay(SessionComponents d) {
        display = d;
    }

    /**
     * Returns whether the virtual driver should consider the current
     * activity as being in focus.
     * 
     * @return true, if the activity is in focus.
     */
    protected boolean isCurrentActivityInFocus() {
        return curActivityStatus;
    }

    /**
     * Derived classes implement processCommand. The run() method loops
     * continuously calling this method until an EOFException occurs, or a
     * fatal error.
     */
    protected abstract void processCommand() throws Exception;

    /**
     * Constructor for all virtual drivers.
     * 
     * @param params
     *            the parameters of this driver.
     */
    protected VirtualDriver(VirtualDriverParameters params) {
        // The module name is the display name with a fixed prefix.
        super(params, "Virtual Driver - " + params.displayName);
        vdParams = params;
    }

    /**
     * Starts the driver, processes commands until the stream ends or an error
     * occurs, and then shuts the driver down.
     */
    @Override
    public final void run() {
        // driverStart runs outside the try, so an exception from it skips driverShutdown and
        // endWriting.
        driverStart();
        try {
            // Loops until processCommand throws; end of stream is reported by EOFException.
            for (;;) {
                processCommand();
            }
        }

        catch (EOFException e) {
            // End of stream closes writing with no error and leaves terminationFatal false.
            vStream.endWriting();
        } catch (Exception e) {
            // Any other exception marks the termination fatal. Whether the session ends depends on
            // the essential flag, which picks the exception type.
            terminationFatal = true;
            if ((vdParams.vdFlags & VDFLAGS_ESSENTIAL) == 0) {
                vStream.endWriting(new VirtualDriverException(e, this));
            } else {
                vStream
                        .endWriting(new FatalVirtualDriverException(
                                e, this));
            }
        } catch (Error e) {
            // the error caught here is fatal, therefore other thread need to be
            // notified to stop
            terminationFatal = true;
            if ((vdParams.vdFlags & VDFLAGS_ESSENTIAL) == 0) {
                vStream.endWriting(new VirtualDriverException(e, this));
            } else {
                vStream
                        .endWriting(new FatalVirtualDriverException(
                                e, this));
            }
            throw e;
        } finally {
            // Always runs; vStream is cleared afterwards, so getStream returns null and
            // getChannelMask returns 0 after the driver stops.
            driverShutdown();
            vStream = null;
        }
    }

    /**
     * Sets whether the current activity is in focus.
     */
    public void setCurrentActivityFocusState(boolean isCurrentActivityFocus) {
        // Only stores the flag; drivers read it through isCurrentActivityInFocus.
        this.curActivityStatus = isCurrentActivityFocus;
    }

    /**
     * Chance for register VD hid dispatcher.
     * 
     * @param compInputProcessor
     */
    public void registerHIDDispatcher(InputChain compInputProcessor) {
        // empty
    }

    /**
     * Gets whether the termination was fatal. A fatal termination is considered
     * fatal to the session. A non-fatal termination does not cause the session
     * to disconnect.
     * 
     * @return True if the driver terminated fatally.
     */
    protected final boolean terminatedFatally() {
        // True only after run() caught a non-EOF exception or an Error.
        return terminationFatal;
    }

    /**
     * A fatal termination is considered fatal to the session. A non-fatal
     * termination does not cause the session to disconnect. So if the vital
     * flag is set, the session will be terminated if the VD crashes.
     */
    protected static final int VDFLAGS_ESSENTIAL = 1;

}
