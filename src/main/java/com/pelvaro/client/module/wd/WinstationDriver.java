/*
 * Keeps the session's table of up to 32 named virtual channels, hands out channel numbers and
 * VirtualStream objects for them, and writes the client's init response body. A call to
 * getVirtualStream(name, size, isFramed) goes through getChannelFromName, which binds the name to
 * a slot in gVirtualNames and gUsedChannels. The stream is then cached in gVirtualStreams.
 * writeInitResponseBody reads the same name table back through getUsedVirtualChannels to list the
 * bound channels. close stops writing, ends every cached stream and tears down the stack.
 * setWriteStream and setICAStack must run before close, endWriting or any error report. Subclasses
 * supply the wire protocol through the abstract methods.
 */
package com.pelvaro.client.module.wd;

import android.view.PointerIcon;

import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.hdx.client.BuildInfo;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.Marker;
import com.pelvaro.hdx.client.util.OffsetPatchStream;
import com.pelvaro.hdx.client.util.TaggedValue;

import app.input.InputChain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public abstract class WinstationDriver extends LoadableICAModule implements WriteStreamUser, PingListener, MouseConstants
{
    /**
     * Bit values of the capability word in writeInitResponseBody, which ORs the equal literals
     * 0x1, 0x2, 0x4, 0x8 and 0x10 rather than these names.
     */
    private static final int WD_C2H_GRAPHICS = 1;
    private static final int WD_C2H_MOUSE = 2;
    private static final int WD_C2H_DOUBLE_CLICK = 4;
    private static final int WD_C2H_WINDOWS_KEY = 8;
    private static final int WD_C2H_AUTO_RECONNECT = 16;
    /**
     * Width of a channel name in the init response, matching the 7 passed to writeString there.
     */
    private static final int VIRTUALNAME_LENGTH = 7;
    /**
     * Size of all four per-channel tables, so channel numbers run 0 to 31.
     */
    private static final int MAX_VIRTUAL_CHANNELS = 32;
    /**
     * Equals the -1 that getChannelFromName returns when no slot is left, which getVirtualStream
     * turns into a null stream.
     */
    private static final int INVALID_VIRTUAL_CHANNEL = -1;
    protected static final int STATE_EXPECT_INIT_REQUEST = 1;
    protected static final int STATE_EXPECT_INIT_CONNECT = 2;
    protected static final int STATE_CONNECTED = 3;
    protected static final int MOUSE_MASK_PRESS = 42;
    protected static final int MOUSE_MASK_RELEASE = 84;
    private SessionConfig sessionInfo;
    protected IcaSessionStack stack;
    protected SessionComponents display;
    protected WriteStream gWriteStream;
    protected WDStream wdStream;
    protected HighThroughputExtractor highThroughputExtractor;
    protected boolean bUseSmartCard;
    protected boolean m_bReducerEnabled;
    protected boolean interactiveMode;
    protected boolean dontResetInteractiveMode;
    protected AutoReconnector autoReconnector;
    /**
     * volatile, so a value set on one thread is seen by readers on another without locking.
     */
    private volatile boolean numLockCorrection;
    private String keyboardLayout;
    private Vector<ModeChangeListener> gModeChangeListeners;
    /**
     * Bit i is set once channel i is bound to a name, and bits are never cleared in the shown
     * code.
     */
    private BitSet gUsedChannels;
    /**
     * Holds the well-known channel numbers, which the free-slot scan skips so that only their own
     * names can take them.
     */
    private BitSet gResdChannels;
    /**
     * Slot i holds the name bound to channel i, or null if the slot is free.
     */
    private String[] gVirtualNames;
    /**
     * Filled lazily by getVirtualStream and emptied by close.
     */
    private VirtualStream[] gVirtualStreams;

    protected WinstationDriver(final ModuleParameters parameters) {
        super(parameters);
        bUseSmartCard = false;
        m_bReducerEnabled = ReceiverConfigManager.getSettings().getReducerEnabled();
        interactiveMode = false;
        dontResetInteractiveMode = false;
        autoReconnector = null;
        numLockCorrection = false;
        keyboardLayout = "(Server Default)";
        gModeChangeListeners = new Vector<ModeChangeListener>();
        gUsedChannels = new BitSet(MAX_VIRTUAL_CHANNELS);
        gResdChannels = new BitSet(MAX_VIRTUAL_CHANNELS);
        gVirtualNames = new String[MAX_VIRTUAL_CHANNELS];
        // This abstract method runs while the superclass constructor is still running, before
        // subclass field initializers, so its result must not depend on subclass instance fields.
        // BitSet.set throws on a negative channel number.
        final int[] wellKnownVirtualChannels = this.getWellKnownVirtualChannels();
        for (int i = 0; i < wellKnownVirtualChannels.length; ++i) {
            gResdChannels.set(wellKnownVirtualChannels[i]);
        }
        gVirtualStreams = new VirtualStream[MAX_VIRTUAL_CHANNELS];
    }
    
    /**
     * Resolves a name in three passes. An already bound name returns its slot, so repeat calls
     * give the same channel. A name listed in getWellKnownVirtualNames gets the channel at the
     * same index and is marked used. Any other name gets the lowest free slot. Example: with
     * well-known channels {0, 1} and nothing bound, a new unknown name gets 2 and the next gets 3.
     */
    private int getChannelFromName(final String name) {
        int i = 0;
        while (i < 32) {
            final String slotName = gVirtualNames[i];
            if (slotName != null && slotName.equals(name)) {
                return i;
            }
            ++i;
        }
        final String[] wellKnownVirtualNames = getWellKnownVirtualNames();
        final int[] wellKnownVirtualChannels = getWellKnownVirtualChannels();
        int index = 0;
        while (index < wellKnownVirtualNames.length) {
            // Calls name.equals, so a null name throws here once the table scan finds no match.
            if (name.equals(wellKnownVirtualNames[index])) {
                // getWellKnownVirtualNames and getWellKnownVirtualChannels are read as parallel
                // arrays, so the channel array must be at least as long as the name array.
                final int channel = wellKnownVirtualChannels[index];
                gUsedChannels.set(channel);
                gVirtualNames[channel] = name;
                return channel;
            }
            ++index;
        }
        // Otherwise take the first channel that is neither used nor reserved
        i = 0;
        while (i < 32) {
            if (!this.gUsedChannels.get(i) && !this.gResdChannels.get(i)) {
                this.gUsedChannels.set(i);
                this.gVirtualNames[i] = name;
                return i;
            }
            ++i;
        }
        // Reached when all 32 slots are used or reserved.
        return -1;
    }
    
    /**
     * Writes exactly length bytes. A shorter or null string is padded with zero bytes, and a longer one
     * is cut off.
     */
    protected static final void writeString(final ByteArrayOutputStream byteArrayOutputStream, final String text, final int length) {
        // A negative length throws NegativeArraySizeException here.
        final byte[] array = new byte[length];
        if (text != null) {
            System.arraycopy(text.getBytes(), 0, array, 0, Math.min(text.length(), length));
        }
        byteArrayOutputStream.write(array, 0, length);
    }
    
    WDStream getReadStream() {
        return wdStream;
    }
    
    public final void addModeChangeListener(final ModeChangeListener modeChangeListener) {
        gModeChangeListeners.addElement(modeChangeListener);
    }
    
    /**
     * Lists the bound channels in ascending channel order, each with the channel number as tag and
     * the name as payload. It gives an empty array when nothing is bound.
     */
    final TaggedValue[] getUsedVirtualChannels() {
        final Vector<TaggedValue> vector = new Vector<TaggedValue>();
        for (int i = 0; i < gVirtualNames.length; ++i) {
            final String s = gVirtualNames[i];
            if (s != null) {
                vector.addElement(new TaggedValue(i, s));
            }
        }
        final TaggedValue[] array = new TaggedValue[vector.size()];
        int n = 0;
        final Iterator<TaggedValue> iterator = vector.iterator();
        while (iterator.hasNext()) {
            array[n] = iterator.next();
            ++n;
        }
        return array;
    }
    
    /**
     * Calls listeners in the order they were added. Neither this method nor addModeChangeListener
     * may run after close, which sets the list to null.
     */
    protected final void broadcastModeChange(final int sClientDesktopWidth) {
        final Iterator<ModeChangeListener> iterator = gModeChangeListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().modeChange(sClientDesktopWidth);
        }
    }
    
    /**
     * Shares this object's monitor with endWriting. The false passed here differs from the true
     * that close passes for the same report.
     */
    synchronized void reportException(final Throwable t) {
        stack.reportException(t, false);
    }
    
    /**
     * The steps run in order. Writing stops first, listeners are dropped, and each cached stream
     * is ended and its slot cleared. Only then are the stack's drivers joined and the stack
     * disposed, and the cause is reported last. A second call skips the listener step and finds no
     * streams left to end.
     */
    public void close(final int errorCode, final Throwable t) {
        this.endWriting(t);
        if (this.gModeChangeListeners != null) {
            this.gModeChangeListeners.removeAllElements();
            this.gModeChangeListeners = null;
        }
        if (this.gVirtualStreams != null) {
            for (int i = 0; i < this.gVirtualStreams.length; ++i) {
                if (this.gVirtualStreams[i] != null) {
                    this.gVirtualStreams[i].endConsuming(0, null);
                }
                this.gVirtualStreams[i] = null;
            }
        }
        stack.joinAndInterruptDrivers();
        stack.dispose();
        if (t != null) {
            stack.reportException(t, true);
        }
    }
    
    public synchronized void endWriting(final Throwable t) {
        gWriteStream.endWriting(t);
    }
    
    public IcaSessionStack getICAStack() {
        return stack;
    }
    
    protected SessionConfig getSessionInfo() {
        return sessionInfo;
    }
    
    /**
     * Gives the stream in slot channel, or null if none was created yet or close has run. channel must be
     * between 0 and 31.
     */
    public final VirtualStream getVirtualStream(final int channel) {
        return gVirtualStreams[channel];
    }
    
    public String getmKeyboardLayout() {
        return keyboardLayout;
    }
    
    public boolean isInteractive() {
        return interactiveMode;
    }
    
    public boolean isNumLockCorrection() {
        return numLockCorrection;
    }
    
    public void registerAutoReconnector(final AutoReconnector autoReconnector) {
        this.autoReconnector = autoReconnector;
    }
    
    /**
     * Only an exception that also implements Marker counts as fatal and stops writing. Every
     * non-null one is reported to the stack and printed, and a null argument does nothing.
     */
    public void reportVDError(final VirtualDriverException ex) {
        final boolean fatal = ex != null && ex instanceof Marker;
        if (ex != null) {
            stack.reportLaunchFailure(ex.getErrorKey(), ex);
            System.err.println((fatal ? "Fatal" : "Ignorable") + " error in " + ex.getSourceModuleName() + ":");
            ex.getException().printStackTrace(System.err);
        }
        if (fatal) {
            this.endWriting(ex);
        }
    }
    
    /**
     * While dontResetInteractiveMode is true, interactive mode stays as it is.
     */
    public void resetInteractive() {
        if (!dontResetInteractiveMode) {
            interactiveMode = false;
        }
    }
    
    public void setCtxSessionInfo(final SessionConfig sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
    
    public void setDisplay(final SessionComponents display) {
        this.display = display;
    }
    
    public void setICAStack(final IcaSessionStack stack) {
        this.stack = stack;
    }
    
    protected void setKeyboardLayout(final String keyboardLayout) {
        this.keyboardLayout = keyboardLayout;
    }
    
    protected void setNumLockCorrection(final boolean numLockCorrection) {
        this.numLockCorrection = numLockCorrection;
    }
    
    public void setReadStream(final WDStream wdStream) {
        this.wdStream = wdStream;
    }
    
    public void setUseSmartCardField(final boolean bUseSmartCard) {
        this.bUseSmartCard = bUseSmartCard;
    }
    
    @Override
    public void setWriteStream(final WriteStream gWriteStream) {
        this.gWriteStream = gWriteStream;
    }
    
    /**
     * Writes, in order, the serial number (4 bytes), the local date and time (7 bytes), the
     * capability flags (4 bytes), the text-mode count and data, five 16-bit buffer settings, the
     * build number, the client serial number, and the channel count and table. All multi-byte
     * values are little-endian. The text modes and the channel table go through addShortFixup
     * rather than being written inline.
     */
    public void writeInitResponseBody(final OffsetPatchStream offsetPatchStream) {
        LittleEndianCodec.writeInt32(offsetPatchStream, this.getSerialNumber());
        final GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        // MONTH starts at 0, so 1 is added, giving 1 to 12.
        offsetPatchStream.write((byte)gregorianCalendar.get(Calendar.DAY_OF_MONTH));
        offsetPatchStream.write((byte)(gregorianCalendar.get(Calendar.MONTH) + 1));
        // The full year is written as 16 bits, for example 0xE8 then 0x07 for 2024.
        LittleEndianCodec.writeInt16(offsetPatchStream, gregorianCalendar.get(Calendar.YEAR));
        // 24-hour clock: add 12 to the hour when in PM
        int pmHours = ((gregorianCalendar.get(Calendar.AM_PM) != 0) ? 1 : 0) * 12;
        offsetPatchStream.write((byte)(gregorianCalendar.get(Calendar.HOUR) + pmHours));
        offsetPatchStream.write((byte)gregorianCalendar.get(Calendar.MINUTE));
        offsetPatchStream.write((byte)gregorianCalendar.get(Calendar.SECOND));
        // Hundredths of a second, 0 to 99. For example, 987 ms gives 98.
        offsetPatchStream.write((byte)(gregorianCalendar.get(Calendar.MILLISECOND) / 10));
        int flags = 0;
        if (this.isGraphicsEnabled()) {
            flags |= 0x1;
        }
        if (this.isMouseEnabled()) {
            flags |= 0x2;
        }
        if (this.autoReconnector != null && this.autoReconnector.getReconnecting()) {
            flags |= 0x10;
        }
        // 0x4 and 0x8 are always set. With graphics and mouse on and no reconnect in progress the
        // word is 0xF (15), and a running reconnect raises it to 0x1F (31).
        LittleEndianCodec.writeInt32(offsetPatchStream, flags | 0x4 | 0x8);
        final byte[] textModes = this.getTextModes();
        // Counts 12-byte records, so 36 bytes give 3. A remainder that is not a multiple of 12 is
        // left out of the count but still sent.
        LittleEndianCodec.writeInt16(offsetPatchStream, textModes.length / 12);
        offsetPatchStream.addShortFixup(textModes);
        LittleEndianCodec.writeInt16(offsetPatchStream, this.getICABufferLength());
        LittleEndianCodec.writeInt16(offsetPatchStream, this.getOutBufCountHost());
        LittleEndianCodec.writeInt16(offsetPatchStream, this.getOutBufCountClient());
        LittleEndianCodec.writeInt16(offsetPatchStream, this.getOutBufDelayHost());
        LittleEndianCodec.writeInt16(offsetPatchStream, this.getOutBufDelayClient());
        LittleEndianCodec.writeInt16(offsetPatchStream, BuildInfo.getBuildNumber());
        LittleEndianCodec.writeInt32(offsetPatchStream, this.getClientSerialNumber());
        // Each table entry is 10 bytes: a 7-byte name, a zero byte and a 16-bit channel number.
        // Three bound channels give 30 bytes.
        final TaggedValue[] usedVirtualChannels = this.getUsedVirtualChannels();
        LittleEndianCodec.writeInt16(offsetPatchStream, usedVirtualChannels.length);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < usedVirtualChannels.length; ++i) {
            final String name = (String)usedVirtualChannels[i].getPayload();
            final int tag = usedVirtualChannels[i].getTag();
            writeString(byteArrayOutputStream, name, 7);
            // Makes the name field 8 bytes whatever the name's length.
            byteArrayOutputStream.write(0);
            LittleEndianCodec.writeInt16(byteArrayOutputStream, tag);
        }
        offsetPatchStream.addShortFixup(byteArrayOutputStream.toByteArray());
    }
    
    public abstract boolean canUseWDHighThroughput();
    
    public abstract int getKeyboardLayout();
    
    public abstract int getMaxPacketSize();
    
    public abstract int getMaxReadAheadK();
    
    public abstract int getSSLOverhead();
    
    public abstract String getServerEncoding();
    
    public abstract void highLatencyThreshhold();
    
    @Override
    public void initialize(final PropertySource propertySource) {
    }
    
    public void initializeKeyboardState() {
    }
    
    public abstract void lowLatencyThreshhold();
    
    public final void open() {
    }
    
    public abstract void pingReceived();
    
    public abstract void queueVirtualAck(final int channel, final int credits);
    
    public abstract void queueVirtualWrite(final int channel, final byte[] data, final int offset, final int length);
    
    public abstract void registerHIDDispatcher(final InputChain inputChain);
    
    public abstract void registerZLVirtualDriver(final AbstractZLDriver zlDriver);
    
    public abstract void sendPingRequest(final PingListener listener);
    
    public void setActivityFound(final boolean activityFound) {
    }
    
    public abstract void setDisplayCursor(final PointerIcon cursor);
    
    public abstract void setExpander(final Expander expander);
    
    public abstract void setHighThroughputExtractor(final HighThroughputExtractor highThroughputExtractor);
    
    public abstract void setPauseDisplay(final boolean pause);
    
    public abstract void setTransportDriver(final TransportDriver transportDriver);
    
    public abstract void startPingTimer();
    
    public abstract void submitExtendedMouseData(final int x, final int y, final int buttons, final short delta);
    
    public abstract void submitMouseData(final int x, final int y, final int buttons);
    
    public abstract void virtualFlush(final int channel) throws IOException;
    
    public abstract void writeCachePacket(final byte[] data) throws IOException;
    
    public abstract void writeCachePacket(final byte[] data, final int length) throws IOException;
    
    public abstract void writeCharacterKey(final char key, final boolean isKeyDown);
    
    protected abstract int getClientSerialNumber();
    
    protected abstract int getConnectState();
    
    protected abstract int getICABufferLength();
    
    protected abstract int getOutBufCountClient();
    
    protected abstract int getOutBufCountHost();
    
    protected abstract int getOutBufDelayClient();
    
    protected abstract int getOutBufDelayHost();
    
    protected abstract int getSerialNumber();
    
    /**
     * writeInitResponseBody reads the result as 12-byte records.
     */
    protected abstract byte[] getTextModes();
    
    /**
     * Also called from the constructor. Every number in it must be non-negative and below 32,
     * because getChannelFromName uses it to index the 32-slot name table.
     */
    protected abstract int[] getWellKnownVirtualChannels();
    
    protected abstract String[] getWellKnownVirtualNames();
    
    protected abstract boolean isGraphicsEnabled();
    
    protected abstract boolean isMouseEnabled();
    
    protected abstract boolean processNextCmd(final byte command, final int length) throws IOException;
    
    public abstract void writePacketPingNOP();
    
    public abstract void writePacketPingRequest(final int lastLatency, final int averageLatency);
    
    public abstract void writePacketPingResponse();
    
    public abstract void writePacketRedraw(final int x, final int y, final int width, final int height) throws IOException;
    
    public void writePacketSetLed(final byte bitmap) {
    }
    
    public abstract void writeSpecialKey(final short keyCode, final boolean keyDown);
    
    public abstract void writeSpecialKeyUpDown(final short keyCode);
    
    public void checkForvalidactivitySendRTStartPacket(final byte[] msg, final int offset, final boolean inputEventDetected) throws Exception {
    }

    /**
     * Returns null when no channel is free. A later call with the same name gets back the stream
     * already cached, and the size and isFramed arguments are then ignored.
     */
    public final VirtualStream getVirtualStream(final String name, final int size, final boolean isFramed) {
        final int channelFromName = this.getChannelFromName(name);
        VirtualStream virtualStream;
        if (channelFromName != -1) {
            if (this.gVirtualStreams[channelFromName] != null) {
                virtualStream = this.gVirtualStreams[channelFromName];
            }
            else {
                virtualStream = new VirtualStream(channelFromName, this, size, isFramed, name.equals("CTXTW  "));
                this.gVirtualStreams[channelFromName] = virtualStream;
            }
        }
        else {
            virtualStream = null;
        }
        return virtualStream;
    }
}
