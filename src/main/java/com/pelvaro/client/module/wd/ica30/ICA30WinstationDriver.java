/*
 * Runs the ICA 3.0 winstation layer of one client connection. processNextCmd decodes each server
 * command, and every outgoing packet goes through writeBytes, which compresses it together with
 * queued virtual-channel writes, adds a high-throughput header and passes it to the write stream.
 * The handshake runs in a fixed order: initialize reads the profile; an InitRequest makes the
 * driver build its own capability list, negotiate each module's list and answer with one
 * InitResponse per module; an InitConnect then activates the expander and reducer, starts the
 * virtual-write timer and enables keyboard and mouse input. Several TickThreads share the tick
 * callback: one drains queued virtual writes, one sends coalesced mouse moves, and others drive
 * pings and held-back mouse presses. Compression state (gExpanderPow2, gReducerPow2,
 * gExpanderLevel, gRedExEnabled) is set during the handshake and read by every later write.
 */
package com.pelvaro.client.module.wd.ica30;

import android.text.TextUtils;
import android.view.PointerIcon;

import display.DeviceUtils;

import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.RedExOutputBuffer;
import com.pelvaro.client.module.Reducer;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.td.tcp.TCPTransportDriver;
import com.pelvaro.client.module.vd.FlowAckUser;
import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.FlowDelayUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.EuemInfo;
import com.pelvaro.client.module.vd.euem.EuemVirtualDriver;
import com.pelvaro.client.module.vd.nsap.CtxNSAPContextKt;
import com.pelvaro.client.module.wd.AbstractZLDriver;
import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.PingListener;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.ClientVersion;
import com.pelvaro.hdx.client.DeviceIdHolder;
import com.pelvaro.hdx.client.capability.BufferResizeCap;
import com.pelvaro.hdx.client.capability.CDMAcceleratorCap;
import com.pelvaro.hdx.client.capability.Capability;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.capability.ChannelMonitorCap;
import com.pelvaro.hdx.client.capability.CookieCap;
import com.pelvaro.hdx.client.capability.CredentialsCap;
import com.pelvaro.hdx.client.capability.EUKSCap;
import com.pelvaro.hdx.client.capability.HighThroughputCap;
import com.pelvaro.hdx.client.capability.IntelliMouseCap;
import com.pelvaro.hdx.client.capability.LongNameCap;
import com.pelvaro.hdx.client.capability.MTUCap;
import com.pelvaro.hdx.client.capability.MtuDiscoveryCapability;
import com.pelvaro.hdx.client.capability.NSAPCapability;
import com.pelvaro.hdx.client.capability.ReducerCap;
import com.pelvaro.hdx.client.capability.SSLOverheadCap;
import com.pelvaro.hdx.client.capability.ServerVersionCap;
import com.pelvaro.hdx.client.capability.TSLicensingInfoCap;
import com.pelvaro.hdx.client.capability.TimeZoneCap;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.EngineConstants;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;
import com.pelvaro.hdx.client.util.TickThread;
import com.pelvaro.hdx.client.util.TickListener;

import app.input.InputChain;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import app.logging2.Logger2;

import app.featureflag.FeatureFlagManager;

import app.cgp.CgpSocket2;

import geometry.CursorPosition;

import analytics.AnalyticsTracker;

/**
 * Takes care of everything regarding WD-ICA30 network protocol. A single instance of this class
 * represents a single opening of a connection to a server, starting with stack initialization
 * (InitRequest/InitResponse) and ending with either a disconnection or logoff of the user from the
 * server.
 *
 * Reducer/expander (ReDEx) operation is controlled by {@link #gRedExEnabled},
 * {@link #gExpanderPow2} and {@link #gReducerPow2}.
 */
public final class ICA30WinstationDriver extends WinstationDriver implements TickListener {

    /** LED state bits received in PACKET_SET_LED */
    private static final int ICA_CAPS_LOCK_SET = 64;

    /**
     * Together with the caps-lock bit, these masks are ORed in handlePacketSetLed; any one of them
     * set in a received LED byte counts as a lock key being on.
     */
    private static final int ICA_NUM_LOCK_SET = 32;

    private static final int ICA_SCROLL_LOCK_SET = 16;

    /** Maps spacing dead-key characters to their combining forms */
    private static final Map<Short, Short> S_DEADKEYMAP = new HashMap<Short,Short>() {{
        // The lookup runs at the top of writePacketKeyboardUnicode, before the input checks, so
        // any code sent through that path is replaced when it is a key here, special keys
        // included.
        put((short)0x02C6, (short)0x0302);
        put((short)0x02CB, (short)0x0060);
        put((short)0x02CA, (short)0x0301);
        put((short)0x00A8, (short)0x0308);
        put((short)0x02DC, (short)0x0303);
    }};

    /** Cache packets */
    private static final byte PACKET_RAW_WRITE0 = 0x14;

    /**
     * The server commands here are matched by value in processNextCmd; most are read past with a
     * fixed-size or len-sized skip so that the stream stays aligned for the next command.
     */
    private static final byte PACKET_RAW_WRITE1 = 0x15;

    private static final byte PACKET_RAW_WRITE2 = 0x16;

    private static final byte PACKET_WRTCHARSTRATTR1 = 0x17;

    private static final byte PACKET_WRTCHARSTRATTR2 = 0x18;

    private static final byte PACKET_WRTNCELL1 = 0x19;

    private static final byte PACKET_WRTNCELL2 = 0x1A;

    private static final byte PACKET_CLEAR_SCREEN = 0x10;

    private static final byte PACKET_CLEAR_EOL = 0x12;

    private static final byte PACKET_SETCUR_POSITION = 0x1E;

    private static final byte PACKET_SETCUR_ROW = 0x1F;

    private static final byte PACKET_SETCUR_COLUMN = 0x20;

    private static final byte PACKET_SETCUR_SIZE = 0x21;

    private static final byte PACKET_BEEP = 0x1B;

    private static final byte PACKET_SCROLL_SCREEN = 0x22;

    private static final byte PACKET_SCROLLUP = 0x23;

    private static final byte PACKET_SCROLLDN = 0x24;

    private static final byte PACKET_SCROLLLF = 0x25;

    private static final byte PACKET_SCROLLRT = 0x26;

    private static final byte PACKET_SCROLLUP1 = 0x27;

    private static final byte PACKET_SCROLLDN1 = 0x28;

    private static final byte PACKET_SCROLLLF1 = 0x29;

    private static final byte PACKET_SCROLLRT1 = 0x2A;

    private static final byte PACKET_SCROLLUP2 = 0x2B;

    private static final byte PACKET_SCROLLDN2 = 0x2C;

    private static final byte PACKET_SCROLLLF2 = 0x2D;

    private static final byte PACKET_SCROLLRT2 = 0x2E;

    private static final byte PACKET_SETMOU_POSITION = 0x1C;

    private static final byte PACKET_SETMOU_ATTR = 0x1D;

    private static final byte PACKET_SET_TEXT = 0x34;

    private static final byte PACKET_SET_GRAPHICS = 0x33;

    private static final byte PACKET_SET_LED = 0x37;

    private static final byte PACKET_VIRTUAL_FLUSH = 0x38;

    /**
     * setPauseDisplay sends this when pausing and PACKET_REDISPLAY when resuming; both are single
     * bytes with no length field.
     */
    private static final byte PACKET_STOP_REQUEST = 0x07;

    private static final byte PACKET_REDISPLAY = 0x09;

    private static final byte PACKET_SET_GLOBAL_ATTR = 0x35;

    /**
     * The payload is a 7-byte ASCII name, one byte that is not copied, and the value, which is
     * stored on the stack under that name.
     */
    private static final byte PACKET_SET_CLIENT_DATA = 0x3B;

    private static final byte PACKET_SET_VIDEO_MODE = 0x36;

    /**
     * processNextCmd throws a RuntimeException for these three commands instead of reading them.
     */
    private static final byte PACKET_VIRTUAL_WRITE0 = 0x2F;

    private static final byte PACKET_VIRTUAL_WRITE1 = 0x30;

    private static final byte PACKET_VIRTUAL_WRITE2 = 0x31;

    private static final byte PACKET_CHANNEL_MONITORING = 0x3F;

    private static final byte PACKET_COOKIE = 0x41;

    /**
     * The InitConnect handler reads gWDCapabilities, gRedExEnabled and the exponents, which the
     * InitRequest handler sets, so an InitRequest must be processed first.
     */
    private static final byte PACKET_INIT_CONNECT = 0x02;

    /**
     * The first payload byte selects disconnect or logoff, and any further bytes are skipped.
     */
    private static final byte PACKET_TERMINATE = 0x05;

    private static final byte PACKET_INIT_REQUEST = 0x00;

    private static final byte PACKET_CALLBACK = 0x03;

    /**
     * It arrives as a query whose first two payload bytes are 1, 1, and the same command is sent
     * back carrying username, domain and password.
     */
    private static final byte PACKET_WDCREDENTIALS = 0x44;

    /** Command byte and the two length bytes, which writePacketWDCredentials fills in. */
    private static final byte[] PACKET_WDCREDENTIALS_HEADER = {PACKET_WDCREDENTIALS, 0, 0};

    /**
     * Client commands whose bytes the code leaves implicit; they follow the client's numbering
     * (INIT_RESPONSE 0x01, REDRAW 0x06, mouse 0x0D, Unicode keyboard 0x3C).
     */
    private static final byte PACKET_INIT_CONNECT_RESPONSE = 0x04;

    /**
     * writePacketTerminateAck sends it as a three-byte packet whose low length byte is 1.
     */
    private static final byte PACKET_TERMINATE_ACK = 0x0A;

    /**
     * First byte of extendedMousePacket; bytes 1 and 2 hold the little-endian payload length 7,
     * which covers x, y, buttons and the wheel delta in bytes 3 to 9.
     */
    private static final byte PACKET_MOUSE_EXTENDED = 0x3D;

    /** Channel-monitoring packet types (one-byte length, then the type) */
    private static final byte MONITOR_PING_NOP = 0;

    /**
     * A ping request carries two 32-bit latencies after the type, hence length byte 9; NOP and
     * response packets carry only the type, hence length 1.
     */
    private static final byte MONITOR_PING_REQUEST = 1;

    private static final byte MONITOR_PING_RESPONSE = 2;

    /**
     * processNextCmd accepts this reply to a stop request without reading any payload.
     */
    private static final byte PACKET_STOP_OK = 0x08;

    /** Cookie sub-commands */
    private static final byte COOKIE_COMMAND_DATA = 0x01;

    /**
     * A request is answered with COOKIE_COMMAND_DATA holding the stored auto-reconnect cookie, or
     * with an empty cookie when none is stored or it exceeds the negotiated maximum.
     */
    private static final byte COOKIE_COMMAND_REQUEST = 0x02;

    /**
     * 0x11 is 17 and 0x12 is 18; handlePacketInitRequest picks the higher one only when
     * MaximumCompression is set and the level is at least 2.
     */
    private static final byte WD_V2EXPBUFFERPOW2 = 0x11;

    private static final byte WD_V2HIGHEXPBUFFERPOW2 = 0x12;

    private static final int DEF_MOU_SAMPLING_INTRVL = 0;

    /**
     * Caps gMaxExpanderSize before the server supplies its own value: with the default exponent
     * 0x11, 1 << 17 - 1 parses as 1 << 16, which is 65536, so the minimum is 4096.
     */
    private static final int DEFAULT_MAX_NEW_DATA = 4096;

    private static final int IPV4_OVERHEAD = 20;

    private static final int IPV6_OVERHEAD = 40;

    /**
     * Seven characters, matching the 7-byte name field of PACKET_SET_CLIENT_DATA, so that a value
     * stored under this name triggers the version analytics event.
     */
    private static final String VDA_VERSION_KEY = "CTXVERS";

    /** Matched by index with gWellKnownVChannels; the names as NativeCodeWD lists them. */
    private static final String gWellKnownVNames[] = {"CTXSCRN", "CTXLPT1", "CTXLPT2", "CTXINT ", "CTXCPM ",
            "CTXCOM1", "CTXCOM2", "CTXINT ", "CTXCCM ", "CTXTW  ", "CTXCDM ", "CTXSHDW", "CTXOEM ", "CTXOEM2",
            "CTXCLIP", "CTXMM  ", ""};

    /**
     * Both arrays have 17 entries, so index i pairs one channel number with one name; the numbers
     * 12, 13 and 15 are absent, and the last name is empty.
     */
    private static final int gWellKnownVChannels[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 16, 17, 18, 19};

    private static final boolean WD_GRAPHICSENABLED = true;

    private static final boolean WD_MOUSEENABLED = true;

    /** Various sizing constants */
    private static final int WD_CLIENTLICENSELENGTH = 32;

    /**
     * uiHelper limits: each string is cut to this many characters before its NUL is appended, so a
     * field takes up to limit + 1 UTF-16 units.
     */
    private static final int WD_WORKDIRLENGTH = 256;

    private static final int WD_INITIALPROGLENGTH = 256;

    private static final int WD_CLIENTDIRLENGTH = 256;

    private static final int WD_VERSIONLENGTH = 256;

    private static final int WD_LAUNCHERLENGTH = 256;

    private static final int WD_LAUNCHREFERENCE = 256;

    /**
     * The short limits apply until writeUserInterfaceBody finds that long fields were negotiated
     * and calls increaseFieldLengths, which switches to the 256-character limits.
     */
    private static final int WD_DOMAINLENGTH_SHORT = 17;

    private static final int WD_PASSWORDLENGTH_SHORT = 14;

    private static final int WD_USERNAMELENGTH_SHORT = 20;

    private static final int WD_DOMAINLENGTH_LONG = 256;

    private static final int WD_PASSWORDLENGTH_LONG = 256;

    private static final int WD_USERNAMELENGTH_LONG = 256;

    private static final int WD_CLIENTNAMELENGTH = 20;

    // Winstation driver input buffer length
    private static final int WD_ICABUFFERLENGTH = 2048;
    /**
     * getICABufferLength returns this size once enableHighThroughput has been set from the host's
     * high-throughput capability.
     */
    private static final int WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT = 5000;

    // Winstation driver number of output buffers by client and host
    private static final int WD_OUTBUFCOUNTHOST = 6;
    private static final int WD_OUTBUFCOUNTCLIENT = 6;
    /**
     * getOutBufCountClient and getOutBufCountHost choose these counts the same way, by
     * enableHighThroughput.
     */
    private static final int WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT = 44;
    private static final int WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT = 44;

    // Winstation driver output buffer delay
    private static final int WD_OUTBUFDELAYHOST = -1;
    private static final int WD_OUTBUFDELAYCLIENT = -1;

    // Winstation driver serial number
    private static final int WD_CLIENTSERIALNUMBER = 0;

    /**
     * Passed to the superclass constructor, so every instance reports the same module parameters.
     */
    private static final ModuleParameters ICA_MODULE_PARAMETERS = new ModuleParameters("ICA 3.0", 2, 1, 9,
            "WinstationDriver.class", "WDICA", null, 0, 1);

    /** Key pressed */
    private static final int KEY_DOWN_FLAG = 0;

    /** Key released */
    private static final int KEY_UP_FLAG = 1;

    /** Special (non-character) key */
    private static final int SPECIAL_KEY_FLAG = 2;

    /** Injected key */
    private static final int INJECTION_FLAG = 4;

    /** Client requests 32-bit icons */
    private static final int UI_C2H_TWI_ICON_32BPP = 0x0010;

    // Virtual driver counters
    static private int vdCounts[] = new int[64];

    private static final byte CREDENTIALS_XOR_ENCRYPTION_ALGORITHM = 0x01;

    private static final byte CREDENTIALS_DATA = 0x02;

    /** Terminate type: disconnect */
    private static final byte TERMINATE_DISCONNECT = 0x00;

    /** Terminate type: logoff */
    private static final byte TERMINATE_LOGOFF = 0x01;

    private static final byte CREDENTIALS_QUERY = 0x01;

    /**
     * Interval in milliseconds of the timer that sends queued virtual write packets to the host
     */
    private static final int VIRTUAL_WRITE_INTERVAL = 20;

    /**
     * Interval in milliseconds at which a ping request gets sent to the host
     */
    private static final int PING_DELAY = 5000;

    /**
     * Milliseconds for which submitMouseData holds back a press with a 0x0a button bit; a second
     * such press inside this window is merged with it into one chord event.
     */
    private static final int CHORD_TIME = 80;

    /**
     * Static, so the value computed by getSerialNumber is shared by every driver instance;
     * haveSerialNumber marks it valid, and -1 itself is never tested.
     */
    private static int gSerialNumber = -1;

    private static boolean haveSerialNumber;

    /**
     * Buffer object for virtual write packets that have not yet been written to the underlying
     * transport driver/socket.
     */
    private VirtualWriteQueue virtualWrites;

    /**
     * Timer which sends the queued virtual write packets to the host at a fixed interval.
     */
    TickThread virtualWriteTimer;

    /**
     * Set by setupKeyboard; when true it also turns euksEnabled off, which keeps EUKSCap out of
     * the capability list.
     */
    private boolean disableIME;

    /** Set to true if we sent our own led status back */
    private volatile boolean sentOurLeds = false;

    /**
     * Channel monitor object. This handles the sending/receiving of ping packets to/from the host.
     */
    private ChannelMonitor channelMonitor;

    /** Has the HID dispatcher been started? */
    private boolean m_bHidDispatcherStarted = false;

    /** Whether Keyboard is active */
    private boolean gKeyboardActive = false;

    /** Mouse Timer */
    TickThread mouseTimer;

    /** Current cursor */
    private PointerIcon currentCursor;

    /**
     * Specifies whether a virtual write has been queued since the last check.
     */
    private AtomicBoolean activityFound = new AtomicBoolean(true);

    /**
     * These three profile flags all default to true and are passed to CDMAcceleratorCap in
     * processWDCapabilities.
     */
    private boolean enableReadAhead;

    private boolean enableAsyncWrites;

    private boolean enableDirCaching;

    /**
     * Decides whether EUKSCap is offered; the host's answer goes into euks, which
     * writeCharacterKey checks.
     */
    private boolean euksEnabled = true;

    /** Server code page received in InitConnect */
    private int gServerCodepage = 0;

    /** userInputEnabled is used to determine if keyboard and mouse inputs should be sent. */
    boolean userInputEnabled = false;

    /**
     * Compresses the outgoing data.
     */
    private Reducer reducer = new Reducer();

    /**
     * Decompresses the incoming data.
     */
    private Expander expander;

    /**
     * Reduction buffer size exponent negotiated with the host; 0 disables the reducer.
     */
    private byte gReducerPow2 = WD_V2EXPBUFFERPOW2;

    /**
     * Expansion buffer size exponent negotiated with the host; 0 disables the expander.
     */
    private byte gExpanderPow2 = WD_V2EXPBUFFERPOW2;

    /**
     * The profile this driver was initialized from.
     */
    private PropertySource icaProfile;

    /** Server initial program */
    private String gInitProg;

    /** Username associated with current session */
    private String gUsername;

    /** Domain associated with current session */
    private String gDomain;

    /** Password associated with current session */
    private String gPassword;

    /** From the "workdirectory" entry. */
    private String gWorkDir;

    /** Client name sent to the host */
    private String gClientName;

    /** Keyboard layout code */
    private int keyboardLayoutCode;

    /** Keyboard subtype code, set from "KeyboardType" entry */
    private int keyboardSubtypeCode;

    /** WD Capability enabled? */
    private boolean gCapabilityEnabled = false;

    /** Capabilities received from the host */
    private CapabilityList gHostCapabilities = null;

    /** Capabilities that this WD supports */
    private CapabilityList gWDCapabilities = null;

    /** Server version capability reported by the host */
    private ServerVersionCap serverVersion = null;

    /** Channel Monitoring Enabled? */
    private boolean gChannelMonitoringEnabled = false;

    /** Tick rate of channel monitor thread */
    private int gChannelMonitorTickRate;

    /** Server version? */
    private int gServerLevel;

    /** Encryption level from the profile */
    private int encryptionLevel = 0;

    /** Value of the "Compress" parameter in the profile file. */
    private boolean noExpander = false;

    /**
     * Both flags are set together when Compress is false, and they force both exponents to 0 in
     * handlePacketInitRequest.
     */
    private boolean noReducer = false;

    /** Value of the "MaximumCompression" parameter in the profile file. */
    private boolean highExpanderPow2 = false;

    /** The level of reducer and expander components to be used */
    private int gExpanderLevel = 2;

    /** Whether the reducer and expander are enabled */
    private boolean gRedExEnabled = true;

    /** Whether to allow to use v3 protocol or not */
    private boolean allowV3 = true;

    /** Maximum expander data size */
    private int gMaxExpanderSize = Math.min(DEFAULT_MAX_NEW_DATA, 1 << gExpanderPow2 - 1);

    /** Whether to show mouse feedback for slow links */
    private boolean gShowMouseFeedback = false;

    private boolean keyboardDebug = false;

    /** Is mouse chording supported? False if mouse supports only "button2" */
    private boolean gChordingSupported = true;

    /** Length of the domain name in the response to InitConnect */
    private int domainLength = WD_DOMAINLENGTH_SHORT;

    /** Length of the user name in the response to InitConnect */
    private int usernameLength = WD_USERNAMELENGTH_SHORT;

    /** Length of the password in the response to InitConnect */
    private int passwordLength = WD_PASSWORDLENGTH_SHORT;

    /** Mtu Determination capability enabled ? */
    private boolean gMTUDetermine = false;

    /** Support extended string lengths? */
    private boolean gLongFields = false;

    /**
     * Set when a protocol driver of class 11 is written into an InitResponse;
     * handlePacketInitConnect then fails unless the InitConnect had protocol type 4 with byte 8
     * equal to 0x0b.
     */
    private boolean encryptionRequired = false;

    private boolean encryptionAvailable = false;

    /** ZLMouseMode from profile */
    private int gZLMouseMode;

    /** ZLKeyboardMode from profile */
    private int gZLTextMode;

    /** ZLMouseLowLimit from profile */
    private int gZLMouseLowerThreshold;

    /** ZLMouseHiLimit from profile */
    private int gZLMouseUpperThreshold;

    /** Client version string sent to the host */
    private String versionString;

    /** Launch reference string from the profile */
    private String launchReference;

    /** Launcher string from the profile */
    private String launcherString;

    /** Whether to allow the connection to automatically logon or not */
    private boolean autoLogonAllowed = false;

    /** Whether to allow TS equivalency features */
    private boolean supportTSEquivalencyOnWinXP = true;

    /** Do we support credentials command? */
    private boolean gCredentialsCommand = false;

    /** Can Mouse Wheel be used? */
    private volatile boolean mouseWheel = false;

    /** Can EUKS be used? */
    private volatile boolean euks = false;

    /** Can High Throughput functionality be used? */
    private volatile boolean enableHighThroughput = false;

    /**
     * Created together with the mouse timer in initialize, so it is null when there is no mouse
     * timer; tick compares it with gMouPos to decide whether a move is due.
     */
    private CursorPosition gLastMouSent;

    /**
     * Reused for every mouse event: byte 0 is command 13, bytes 1-2 and 3-4 hold x and y
     * little-endian, and byte 5 holds the buttons; there is no length field.
     */
    private final byte[] mousePacket = new byte[] {13, 0, 0, 0, 0, 0};

    /**
     * Reused for every wheel event: byte 0 is the command and bytes 1-2 the length, followed by
     * the fields that writePacketMouseExtended fills in.
     */
    private final byte[] extendedMousePacket = new byte[] {PACKET_MOUSE_EXTENDED, 7, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Encapsulates state context required by the stack */
    private final WDContext context = new WDContext(this);

    /** Encapsulates High Throughput functionality */
    private HighThroughputContext htContext;

    /** High throughput data extractor */
    private HighThroughputExtractor highThroughputExtractor;

    /** ZL Driver referenced */
    private AbstractZLDriver gZLDriver;

    /**
     * submitMouseData replaces it on each held-back press, and tick recognises its expiry by
     * comparing references.
     */
    private TickThread gMouseChordTimer;

    /**
     * Filled by getServerEncoding on its first call and reused afterwards.
     */
    private String serverEncoding = null;

    /** Is the connection made through the Secure Gateway? */
    private boolean usingSG;

    /**
     * The shared latest position: the submit methods overwrite it before sending, and the mouse
     * timer reads it.
     */
    private CursorPosition gMouPos = new CursorPosition(0, 0);

    /** Maximum read ahead K size */
    private int maxReadAheadK;

    /** Mouse buttons currently held down */
    private int pressedMouseButtons;

    /**
     * Set when the InitConnect response is written and cleared in close; HID dispatching is
     * started only while it is true.
     */
    private boolean gConnectionOpen = false;

    /**
     * Set by setTransportDriver; several methods cast it to TCPTransportDriver, so those paths
     * need that type.
     */
    private TransportDriver transportDriver;

    /**
     * From the WDHighThroughput profile entry; when false, the high-throughput capability is not
     * offered and the extractor is told it cannot be used.
     */
    private boolean useWDHighThroughput = true;

    /**
     * 1 until an InitRequest has been processed, 2 after that, and 3 after InitConnect; read
     * through getConnectState.
     */
    private int connectState = 1;

    public ICA30WinstationDriver() {
        super(ICA_MODULE_PARAMETERS);
    }

    /**
     * Called when the chording check timer expires: sends the mouse event that was held back.
     */
    private synchronized void chordTimeout() {
        // The timer is cancelled first; the waiting flag then makes sure the held press is sent at
        // most once, even if submitMouseData has already merged or flushed it.
        TickThread timer = gMouseChordTimer;
        if (timer != null) timer.cancel();

        // If we're still waiting on chord checks
        if (waitingForChordingCheck) {
            waitingForChordingCheck = false;

            // Send the held back packet
            CursorPosition mp = gMouPos;
            // The stored coordinates overwrite gMouPos, so the press is sent at the position where
            // it happened rather than at the latest move.
            mp.setX(waitingX);
            mp.setY(waitingY);
            writePacketMouse(mp, waitingFlags);
        }
    }

    /**
     * Creates a Buffer Resize Packet and writes it to the server
     */
    private void createAndSendPacketBufferResizePacket() {
        // Looks for the UDT socket either directly or wrapped inside a CgpSocket2; with any other
        // socket nothing is sent and sendBufferResize stays set.
        Socket sock = ((TCPTransportDriver) transportDriver).getSocket();
        UDTSocket udtSocket1 = null;
        if (sock instanceof UDTSocket) {
            udtSocket1 = (UDTSocket) sock;
        } else if (sock instanceof CgpSocket2) {
            CgpSocket2 _cgpSocket = (CgpSocket2) sock;
            if (_cgpSocket.getSocket() instanceof UDTSocket) {
                udtSocket1 = (UDTSocket) _cgpSocket.getSocket();
            }
        }
        if (udtSocket1 != null) {
            int mtuSize = 0;
            int _socketMSS = 0;
            try {
                // Option 0 is read into _socketMSS and option 26 into mtuSize; a failed read
                // leaves its value at 0, and the packet is still sent.
                _socketMSS = udtSocket1.getSockIntOption(0);
                mtuSize = udtSocket1.getSockIntOption(26);
            } catch (final SocketException e) {
                Logger2.debug("MTU-Discovery", e.getMessage());
            }

            int _sslOverHead = transportDriver.getSSLOverhead();
            Logger2.debug("MTU-Discovery", "createAndSendPacketBufferResizePacket called with  mss value " + _socketMSS
                    + " payload =" + mtuSize + " ssloverHead = " + _sslOverHead);
            // Clamps the size so that payload plus SSL overhead fits. With MSS 1500, overhead 30
            // and mtuSize 1400, 1470 > 1400, so the MSS becomes 1430; on an IPv6 peer the +20 and
            // -40 then make it 1410.
            if ((_socketMSS - _sslOverHead) > mtuSize) {
                _socketMSS = mtuSize + _sslOverHead;
                if (udtSocket1.getInetAddress() instanceof Inet6Address) {
                    _socketMSS += 20;
                    _socketMSS -= 40;
                }
            }
            ((TCPTransportDriver) transportDriver).setgPotentialOutBufLength(_socketMSS);
            transportDriver.setMTU();
            // Layout: command 0x4a, the MSS as little-endian 16 bits, the SSL overhead as
            // little-endian 16 bits, then two zero bytes.
            byte[] packet = {
                (byte) 0x4a, (byte) _socketMSS, (byte) (_socketMSS >>> 8), (byte) _sslOverHead,
                (byte) (_sslOverHead >>> 8), (byte) 0, (byte) 0 };
            writeBytes(packet, 0, packet.length);
            Logger2.info("MTU-Discovery", "Buffer Resize Packet sent ");
            // Clearing the flag keeps handlePacketWDCredentials from sending the resize packet
            // again after later credentials.
            sendBufferResize = false;
        } else {
            Logger2.debug("MTU-Discovery", "udtSocket  is null ");
        }
    }

    /**
     * While this flag is false, the keyboard and mouse writers drop their events without sending
     * anything.
     */
    private final synchronized void disableUserInput() {
        userInputEnabled = false;
    }

    /**
     * Helper method that sets current user input field on true and starts the mouse timer.
     */
    private final synchronized void enableUserInput() {
        // The mouse timer is started only here, on InitConnect; a timer that is already alive is
        // left running.
        if (mouseTimer != null && !mouseTimer.isAlive()) {
            mouseTimer.start();
        }
        userInputEnabled = true;
    }

    private byte getExpansionBufferSize() {
        return gExpanderPow2;
    }

    // Return the size used for virtual writes/reads
    private int getMaximumTransmissionBufferSize() {
        // Subtracts 2, 1 and the SSL overhead from the output buffer length: a 1460-byte buffer
        // with 25 bytes of overhead gives 1432.
        return transportDriver.getOutBufLength() - 2 - 1 - transportDriver.getSSLOverhead();
    }

    // Returns 0 if reducer is disabled, or the reducer level
    private byte getReductionBufferSize() {
        // Below level 3 this zeroes gReducerPow2 for good, so later calls keep returning 0 even if
        // the level rises.
        gReducerPow2 = gExpanderLevel >= 3 ? gReducerPow2 : 0;
        return gReducerPow2;

    }

    /**
     * Returns the static array itself, shared by all instances, so callers read and can change the
     * live counters.
     */
    static public int[] getVdCounts() {
        return vdCounts;
    }

    /**
     * Processes the InitConnect packet.
     */
    private final void handlePacketInitConnect(final byte[] p) throws IOException {
        byte Command;
        byte SubCode;
        int ResultCode;
        int ProtocolType;

        // p is the payload after the header consumed by processNextCmd; byte 2 holds the result
        // and byte 3 the protocol type, and the compression fields at 26-31 are read only for type
        // 2.
        Command = p[0];
        SubCode = p[1];
        ResultCode = p[2] & 255;
        ProtocolType = p[3] & 255;

        // Identify if the server will support encryption
        if (ProtocolType == 0x04) {
            if (p[8] == 0x0b) encryptionAvailable = true;
        }

        if (ProtocolType == 2) {
            // Save the Compression Flags here
            if (gRedExEnabled) {
                // The server's values replace what the InitResponse offered: the exponents come
                // from bytes 26 and 27, and the maximum size and the level are little-endian words
                // at 28-29 and 30-31, so bytes 0x00 0x10 give 4096.
                int HighWinVersion = (p[6] & 255);
                gReducerPow2 = p[26];
                gExpanderPow2 = p[27];
                gMaxExpanderSize = (p[28] & 0x00FF) | ((p[29] << 8) & 0xFF00);
                gExpanderLevel = (p[30] & 0x00FF) | ((p[31] << 8) & 0xFF00);

                // Process the capabilities here
                int crtIndex = 32;
                // Without capabilities, crtIndex stays 32 and the code page is read from there;
                // with capabilities it moves past the 4-byte length and offset header to 36.
                if (gCapabilityEnabled) {
                    // Get the Capability length and the Capability offset
                    int LenCap = (p[crtIndex] & 255);
                    crtIndex++; // 33
                    LenCap |= (p[crtIndex] << 8) & 0xFF00;
                    crtIndex++; // 34
                    int OffCap = (p[crtIndex] & 255);
                    crtIndex++; // 35
                    OffCap |= (p[crtIndex] << 8) & 0xFF00;
                    crtIndex++; // 36
                    // Bounds check before parsing: offset 40 with length 100 needs at least 140
                    // payload bytes, or the connection fails with a ProtocolException.
                    if (OffCap + LenCap > p.length) {
                        throw new ProtocolException("Invalid capability list length: " + LenCap);
                    }
                    // The server's list is read into gWDCapabilities, so processNextCmd's cookie
                    // handling and the MTU discovery check read from it afterwards.
                    gWDCapabilities.readWDCapabilityList(p, OffCap, icaProfile);
                    Capability cap = gWDCapabilities.getCapability(Capability.CAPABILITY_CHANNEL_MONITORING);
                    setIsMtuDiscoveryEnabaled(gWDCapabilities);
                    if (cap != null && cap instanceof ChannelMonitorCap) {
                        ChannelMonitorCap channelMonitorCap = (ChannelMonitorCap) cap;
                        if (channelMonitorCap.isEnabled()) {
                            gChannelMonitoringEnabled = true;
                            gChannelMonitorTickRate = channelMonitorCap.getRepeatDelay();
                            // The monitor exists only if the server enables channel monitoring; it
                            // is enabled near the end of this method, and the ping and packet
                            // paths check it for null.
                            channelMonitor = new ChannelMonitor(this,
                                    display.display,
                                    channelMonitorCap.getMouseThresholdLower(),
                                    channelMonitorCap.getMouseThresholdUpper());
                            if (channelMonitorCap.isMouseEnabled()) {
                                gShowMouseFeedback = true;
                            }
                        }
                    }
                    Capability versionCap = gWDCapabilities.getCapability(Capability.CAPABILITY_SERVER_VERSION);
                    if (versionCap != null && versionCap instanceof ServerVersionCap) {
                        serverVersion = (ServerVersionCap) versionCap;
                    }
                }

                // The session code page follows the capability header
                if (HighWinVersion >= 9) {
                    // The code page is a little-endian word at crtIndex: bytes 0xE4 0x04 give
                    // 1252, which getServerEncoding later turns into a charset name.
                    int sessCodePage = p[crtIndex] & 255;
                    gServerCodepage = (p[crtIndex + 1] << 8) & 0xFF00 | sessCodePage;
                }
            }
        }

        // Success
        if (ResultCode == 0) {
            // Fails before anything is activated when a class-11 protocol driver was offered but
            // the server did not report encryption.
            if (encryptionRequired && !encryptionAvailable) {
                throw new ProtocolException("WD-ICA30 server doesn't support the requested "
                        + "encryption");
            }

            // Activate the expander based on the parameters from the server
            if (isExpanderEnabled() || gExpanderLevel == 3 || gExpanderLevel == 4) {
                // Levels 3 and 4 activate the expander even when isExpanderEnabled is false, for
                // example when the expansion exponent is 0.
                expander.ActivateExpander(getExpansionBufferSize(),
                        gMaxExpanderSize,
                        gExpanderLevel);
            }
            // The response also starts HID dispatching and marks the connection open; it is
            // written before ActivateReducer is called below.
            writePacketInitConnectResponse();
            Logger2.info("MTU-Discovery", "mtu discovery called from init connect");
            ((TCPTransportDriver) transportDriver).startmtuDiscovery();

            // From level 3 up, writeBytes leaves interrupt handling to the reducer, so the
            // extractor's interruption is switched off.
            if (gExpanderLevel >= 3) {
                highThroughputExtractor.setUseInterruption(false);
            } else {
                highThroughputExtractor.setUseInterruption(true);
            }
            highThroughputExtractor.setUseHighThroughput();

            stack.onConnectionEstablished();

            // The reducer level is 0 unless the reduction exponent is positive or the level is 3
            // or 4; at level 2 getReductionBufferSize returns 0, so the reducer gets level 0.
            if (isExpanderEnabled() || gExpanderLevel == 3 || gExpanderLevel == 4) {
                // Activate the reducer based on the parameters from the server
                reducer.ActivateReducer(getReductionBufferSize(),
                        gMaxExpanderSize,
                        (getReductionBufferSize() > 0 || gExpanderLevel == 3 || gExpanderLevel == 4)
                                ? gExpanderLevel : 0);
            }

            // if a previous virtual write timer is running, shut it down and create a new one
            if (virtualWriteTimer != null && virtualWriteTimer.isAlive()) {
                // A timer still running from an earlier connect is cancelled and replaced before
                // the start below; a timer that is stopped or never started is started as it is.
                virtualWriteTimer.cancel();
                virtualWriteTimer = new TickThread(this, VIRTUAL_WRITE_INTERVAL, "ICA30WinstationDriver.VirtualWriteTimer");
            }

            // Fire up the timer to start sending queued virtual writes
            if (virtualWriteTimer != null) virtualWriteTimer.start();

            // now enable sending of keyboard and mouse data
            enableUserInput();

            // Starts the monitor created from the server's ChannelMonitorCap, after user input has
            // been enabled.
            if (gChannelMonitoringEnabled) {
                channelMonitor.enable();
            }
            // ZLMouseMode 1 turns ZL on for the whole session; mode 2 is switched later by the
            // latency threshold callbacks.
            setZLMode(gZLMouseMode == 1 ? true : false);
        }
    }

    /**
     * Handles the arrival of an InitRequest packet and answers with an InitResponse per module.
     *
     * @param LenPacket
     *            server protocol level
     */
    private final void handlePacketInitRequest(final int LenPacket) throws IOException {
        int Index;
        ICAModule protocolDriver;
        // Modules come in the stack's order, and each one gets exactly one InitResponse below.
        ICAModule modules[] = stack.getAllModules();

        // gServerLevel drives what follows: 5 or more enables ReDEx, below 6 the connection is
        // refused, and 0 later skips both credential encryption and the InitConnect response
        // packet.
        gServerLevel = LenPacket;
        Logger2.beginTrace("WaitForSessionLogin", "IcaPacketInitialization");
        // Each module's offered list is narrowed by the host's list and stored back on that
        // module; buffer resize is switched on in the transport when a negotiated list carries the
        // default resize values.
        if (gCapabilityEnabled) {
            if (gHostCapabilities.size() != 0) {
                for (Index = 0; Index < modules.length; Index++) {
                    protocolDriver = modules[Index];
                    CapabilityList protocolCaps = protocolDriver.getCapabilityList();
                    if (protocolCaps != null) {
                        CapabilityList negotiatedCaps = gHostCapabilities.negotiateWithClient(protocolCaps);
                        protocolDriver.setCapabilityList(negotiatedCaps);
                        setIsBufferResizeEnabled(negotiatedCaps);
                    }
                }
            }
        }
        gRedExEnabled = (gServerLevel >= 5) ? true : false;
        // Reads gExpanderLevel and the feature flags from the first class-2 module's negotiated
        // list; the exponents below depend on that level.
        if (gCapabilityEnabled) {
            setCapabilitiesInformation(modules);
        }
        // Set parameters for reducer and expander; disabled if compression is off
        gExpanderPow2 = noExpander == true ? 0
                : m_bReducerEnabled == true ? gExpanderLevel >= 2 ? highExpanderPow2 == true
                        ? WD_V2HIGHEXPBUFFERPOW2 : WD_V2EXPBUFFERPOW2 : 0 : 0;
        // Example: compression on, reducer enabled, level 2 and MaximumCompression off give an
        // expansion exponent of 0x11 and a reduction exponent of 0, since reduction needs level 3;
        // with Compress off both are 0.
        gReducerPow2 = noReducer == true ? 0
                : m_bReducerEnabled == true ? gExpanderLevel < 3 ? 0 : WD_V2EXPBUFFERPOW2 : 0;

        if (gMTUDetermine) {
            transportDriver.setMTU();
        }
        // Checked after the capabilities and exponents are set but before any InitResponse is
        // written, so a server below level 6 gets no reply.
        if (gServerLevel < 6) {
            throw new ProtocolException("WD-ICA30 cannot connect to a server that doesn't support Unicode");
        }
        // One buffer is reused for every module: it is reset, then gets the header with its 3-byte
        // zero prefix, then the body.
        OffsetPatchStream buf = new OffsetPatchStream();
        // iter counts how many modules remain after the current one
        int iter = modules.length;
        for (Index = 0; Index < modules.length; Index++) {
            iter--;
            protocolDriver = modules[Index];
            buf.reset();
            writeModuleHeader(buf, protocolDriver);
            writeModuleBody(buf, protocolDriver);
            byte[] bytes = buf.toByteArray();
            int modLength = bytes.length;
            // Patches the prefix with the record length, little-endian, and the number of modules
            // still to follow, so three modules carry 2, 1 and 0.
            bytes[0] = (byte) modLength;
            bytes[1] = (byte) (modLength >> 8);
            bytes[2] = (byte) iter;
            writePacketInitResponse(bytes);
        }
        // The init responses named the protocol drivers loaded; from here on both sides run them
        // (framing, encryption), starting with what the server sends next.
        stack.enableProtocolDrivers();
    }

    private void handlePacketSetLed(byte ledState) {
        printLedState("Received LEDs ", ledState);

        // With num-lock correction on, a report with any lock key on is answered with an all-clear
        // LED byte; writePacketSetLed then sets sentOurLeds, so later reports get no reply. For
        // example, 0x20 matches the num-lock mask.
        if (isNumLockCorrection()
                && ((ledState & (ICA_CAPS_LOCK_SET | ICA_NUM_LOCK_SET | ICA_SCROLL_LOCK_SET)) != 0)) {
            // found at least one locking key in pressed state
            if (!sentOurLeds) {
                writePacketSetLed((byte) 0x0000);
            }
        }
    }

    /**
     * Handle the incoming PACKET_TERMINATE packet.
     *
     * @param type
     *            Type of termination. TERMINATE_DISCONNECT for disconnect.
     *            TERMINATE_LOGOFF for logoff.
     * @return true if we stay connected, false otherwise.
     */
    private final boolean handlePacketTerminate(final byte type) throws ProtocolException {
        boolean result;
        switch (type) {
            // A disconnect blocks input, sends the ack, turns ReDEx off and pauses both codecs,
            // and returns true so that processNextCmd keeps reading.
            case TERMINATE_DISCONNECT:
                userInputEnabled = false;
                writePacketTerminateAck();
                stack.onDisconnect();
                gRedExEnabled = false;
                expander.pause();
                reducer.pause();
                result = true;
                break;

            // A logoff sends the ack and ends writing with no error; false tells processNextCmd
            // that the connection is to be closed.
            case TERMINATE_LOGOFF:
                writePacketTerminateAck();
                endWriting(null);
                result = false;
                break;

            default:
                throw new ProtocolException("Invalid termination type: " + type);
        }

        return result;
    }

    /**
     * Handle the incoming PACKET_WDCREDENTIALS packet.
     *
     * @param p
     *            payload
     */
    private final void handlePacketWDCredentials(byte[] p) {
        // Only a payload starting 1, 1 is answered. wdCredentialSent then lets
        // OnDiscoveryCompleted send the buffer resize directly, and a resize already waiting from
        // discovery goes out right after the credentials.
        if (p[0] == 1 && p[1] == 1) {
            writePacketWDCredentials();
            wdCredentialSent = true;
            Logger2.info("MTU-Discovery", "writePacketWDCredentials called");
            if (sendBufferResize) {
                createAndSendPacketBufferResizePacket();
            }
        }
    }

    /**
     * Increases the credential field lengths so they can store long strings
     */
    private final void increaseFieldLengths() {
        // These larger limits then govern uiHelper's truncation in both the UI module body and
        // writePacketWDCredentials.
        domainLength = WD_DOMAINLENGTH_LONG;
        usernameLength = WD_USERNAMELENGTH_LONG;
        passwordLength = WD_PASSWORDLENGTH_LONG;
    }

    /**
     * Determine whether the expander is enabled
     */
    private boolean isExpanderEnabled() {
        // False whenever ReDEx is off or the negotiated expansion exponent is 0.
        return gRedExEnabled && getExpansionBufferSize() != 0;
    }

    /**
     * Determine whether this connection was initiated through the Secure Gateway
     */
    private boolean isUsingSG(final PropertySource ppd) {

        // SSLEnable comes from the profile key, falling back to the user WFClient key, and counts
        // as false when both are missing. Only SSL with an Address starting with ';' counts; the
        // UI body then sets bit 0x40 of its capability word.
        final String address = ppd.getProperty("Address");
        Boolean b = PropertySource.PropertyReader.getOptionalBoolean(ppd, "SSLEnable");
        if (b == null) {
            b = PropertySource.PropertyReader.getOptionalBoolean(ppd, PropertySource.PropertyReader.buildKey(
                        "user",
                        "WFClient",
                        "SSLEnable"));
        }
        final boolean ssl = b == null ? false : b.booleanValue();

        return ssl && address != null && address.startsWith(";");
    }

    /**
     * Performs light XOR encryption of the credential data
     */
    private static void lightEncrypt(final byte[] data, final byte seed) {
        // Chained XOR in place: byte 0 is XORed with seed | 0x43, and each later byte with the
        // already-changed byte before it and the seed. With seed 0x01, bytes 0x41 0x42 become 0x02
        // and then 0x42 ^ 0x02 ^ 0x01 = 0x41.
        if (data == null) return;
        data[0] ^= seed | 0x43;
        for (int i = 1; i < data.length; ++i) {
            data[i] ^= data[i - 1] ^ seed;
        }
    }

    /**
     * Determines whether the credentials can be sent in the UI module body: the encryption level
     * must be 0 or 1, or the domain must start with a '\' and autologon must be allowed.
     */
    private boolean okToSendCredentials(final int encLevel, final String domain) {
        // && binds tighter than ||, so levels 0 and 1 always pass; any other level passes only
        // with a domain that starts with a backslash and AutoLogonAllowed set. Level 2 with domain
        // "x" fails.
        return encLevel == 0 || encLevel == 1 || !TextUtils.isEmpty(domain)
                && domain.charAt(0) == '\\' && autoLogonAllowed;
    }

    private void outputBytes(final byte[] bytes, final int offset, final int length) {
        final WriteStream w = gWriteStream;

        // Output is dropped when no write stream is set, and a write failure ends writing with
        // that exception instead of reaching the caller.
        if (w == null) return;
        try {
            w.writeBytes(bytes, offset, length);
        } catch (final Exception ex) {
            endWriting(ex);
        }
    }

    /**
     * Reads the compression related parameters from the profile
     */
    private void parseCompress(final PropertySource icaProfile) {
        // Check to see if compression is turned off
        if (!PropertySource.PropertyReader.getBoolean(
                icaProfile,
                "Compress",
                PropertySource.PropertyReader.getBoolean(
                        icaProfile,
                        PropertySource.PropertyReader.buildKey("user",
                                "WFClient",
                                "Compress"),
                        true))) {
            // Compress off disables both directions. Each setting here reads the plain key first,
            // then the user WFClient key, then the default: Compress defaults to on,
            // MaximumCompression to off and V3Protocol to on.
            noExpander = true;
            noReducer = true;
        }

        // Maximum compression
        highExpanderPow2 = PropertySource.PropertyReader.getBoolean(
                icaProfile,
                "MaximumCompression",
                PropertySource.PropertyReader.getBoolean(
                        icaProfile,
                        PropertySource.PropertyReader.buildKey("user",
                                "WFClient",
                                "MaximumCompression"),
                        false));

        // Check for V3 protocol
        allowV3 = PropertySource.PropertyReader.getBoolean(
                icaProfile,
                "V3Protocol",
                PropertySource.PropertyReader.getBoolean(
                        icaProfile,
                        PropertySource.PropertyReader.buildKey("user",
                                "WFClient",
                                "V3Protocol"),
                        true));
    }

    /**
     * Sets up protocol capabilites and add them to the module's capabilities list
     */
    private void processWDCapabilities() {

        // Builds a new list on each InitRequest from fields that initialize set, so initialize
        // must run first; the InitResponse sends this list, and handlePacketInitConnect reads the
        // server's answer into it.
        gWDCapabilities = new CapabilityList();

        int cap = allowV3 == true ? 14 : 2;
        // Add the capabilities
        gWDCapabilities.addCapability(new ReducerCap(cap));
        gWDCapabilities.addCapability(new ChannelMonitorCap(gChannelMonitorTickRate,
                gZLMouseLowerThreshold, gZLMouseUpperThreshold));
        gWDCapabilities.addCapability(new MTUCap());
        gWDCapabilities.addCapability(new LongNameCap());
        gWDCapabilities.addCapability(new ServerVersionCap());
        gWDCapabilities.addCapability(new CookieCap());
        // The SSL overhead capability is offered only when the transport's connection config is
        // enabled, and it carries the transport's current overhead.
        if (transportDriver.getConnectionConfig().getConfig().isEnabled()) {
            gWDCapabilities.addCapability(new SSLOverheadCap(transportDriver.getSSLOverhead()));
        }
        gWDCapabilities.addCapability(new CredentialsCap(0));
        gWDCapabilities.addCapability(new IntelliMouseCap(1));
        if (euksEnabled) {
            gWDCapabilities.addCapability(new EUKSCap(1, 1));
        }
        if (useWDHighThroughput) {
            gWDCapabilities.addCapability(new HighThroughputCap());
        }
        gWDCapabilities.addCapability(new CDMAcceleratorCap(enableReadAhead, enableAsyncWrites,
                enableDirCaching));

        if (CtxNSAPContextKt.isNSAPEnabledInFeatureFlag()) {
            gWDCapabilities.addCapability(new NSAPCapability());
        }

        // MTU discovery and buffer resize are offered together, and only when the feature flag
        // named in the app resources is on.
        if (FeatureFlagManager.getInstance().isFeatureEnabled(
                stack.getContext().getString(R.string.mtuDiscoveryFeatureName), EngineConstants.TRUE_VALUE)) {
            gWDCapabilities.addCapability(new MtuDiscoveryCapability());
            gWDCapabilities.addCapability(new BufferResizeCap());
        }

    }

    /**
     * Sends all pending virtual write packets to the underlying transport driver.
     */
    private void sendVirtualWrites() {
        // The emptiness check is repeated under the lock because writeBytes, holding the same
        // lock, also drains the queue; each pass sends at most one transmission buffer.
        while (!virtualWrites.isEmpty()) {
            synchronized (this) {
                if (!virtualWrites.isEmpty()) {
                    int transmissionBufferSize = getMaximumTransmissionBufferSize();
                    byte[] transmissionBuffer = new byte[transmissionBufferSize];
                    // Bytes kept free at the front of the buffer for the high-throughput header;
                    // the compressed data is written after them.
                    int bytesReserved = highThroughputExtractor.getMaximumOverheadBytes();
                    RedExOutputBuffer redexOutput = new RedExOutputBuffer(transmissionBuffer,
                            bytesReserved, transmissionBufferSize - bytesReserved);

                    boolean savePartial = reducer
                            .compressData(virtualWrites, redexOutput, context, htContext);

                    // remember whether the last write was only partially sent
                    context.setLastVirtualWriteWasPartial(savePartial);

                    int bytesToWrite = redexOutput.getLength();

                    // addHeader returns where the header starts inside the reserved area, and the
                    // send runs from there to the end of the data: with 4 bytes reserved and a
                    // 2-byte header, newOffset is 2 and bytesToWrite + 2 bytes go out.
                    int newOffset = highThroughputExtractor.addHeader(transmissionBuffer,
                            bytesReserved, bytesToWrite, context);

                    // The queue is compacted before the output, once compressData has taken what
                    // fits into this buffer.
                    virtualWrites.compact();
                    outputBytes(transmissionBuffer, newOffset, bytesToWrite
                            + (bytesReserved - newOffset));
                }
            }
        }
    }

    /**
     * Reads the negotiated capabilities of the first module of class 2
     */
    private void setCapabilitiesInformation(final ICAModule modules[]) {
        final int length = modules.length;
        for (int i = 0; i < length; i++) {
            // Only the first class-2 module is examined; the break at the end of the body stops
            // the loop there even when that module's list is null.
            if (modules[i].getModuleClass() != 2) continue;

            CapabilityList hostCaps = modules[i].getCapabilityList();
            if (hostCaps != null) {
                Capability cap;
                cap = hostCaps.getCapability(Capability.CAPABILITY_REDUCERS_SUPPORTED);
                if (cap != null && cap instanceof ReducerCap) {
                    // The reducer capability's high value becomes gExpanderLevel, which
                    // handlePacketInitRequest then uses to choose the exponents.
                    gExpanderLevel = ((ReducerCap) cap).getHighReducer();
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_MTU);
                if (cap != null && cap instanceof MTUCap) {
                    gMTUDetermine = true;
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT);
                if (cap != null && cap instanceof LongNameCap) {
                    gLongFields = true;
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_WD_CREDENTIALS_PASSING);
                if (cap != null && cap instanceof CredentialsCap) {
                    gCredentialsCommand = true;
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_INTELLIMOUSE);
                if (cap != null && cap instanceof IntelliMouseCap) {
                    mouseWheel = ((IntelliMouseCap) cap).canDoMouseWheel();
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_EUKS);
                if (cap != null && cap instanceof EUKSCap) {
                    euks = ((EUKSCap) cap).canDoEUKS();
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION);
                if (cap != null && cap instanceof CDMAcceleratorCap) {
                    maxReadAheadK = ((CDMAcceleratorCap) cap).getMaxReadAheadK();
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_COOKIE);
                if (cap != null && cap instanceof CookieCap) {
                    // The cookie capability's timeout is passed to the auto-reconnector.
                    autoReconnector.setAcrTimeout(((CookieCap) cap).getAcrTimeout());
                }

                cap = hostCaps.getCapability(Capability.CAPABILITY_HIGH_THROUGHPUT);
                if (cap != null && cap instanceof HighThroughputCap) {
                    // enableHighThroughput takes the host's answer whatever the profile says, and
                    // it sizes the buffers and flow windows; the extractor and context follow
                    // useWDHighThroughput.
                    enableHighThroughput = ((HighThroughputCap) cap).canDoHighThroughput();
                    if (useWDHighThroughput) {
                        highThroughputExtractor.setCanDoHighThroughput(enableHighThroughput);
                    } else {
                        highThroughputExtractor.setCanDoHighThroughput(false);
                    }
                    context.setHighThroughputSupported(useWDHighThroughput);
                } else {
                    // Without a high-throughput capability in the negotiated list, the context is
                    // told it is unsupported.
                    context.setHighThroughputSupported(false);
                }

            }
            break;
        }
    }

    private void setIsBufferResizeEnabled(CapabilityList list) {
        Capability bufferResizeCap = list.getCapability(Capability.CAPABILITY_BUFFER_RESIZE);
        if (bufferResizeCap instanceof BufferResizeCap) {
            BufferResizeCap cap = (BufferResizeCap) bufferResizeCap;
            // Resize is enabled only when both resize fields still hold
            // EngineConstants.DEFAULT_VALUE; a list without the capability leaves the transport
            // flag as it was.
            if (cap.getOutBufLengthResize() == EngineConstants.DEFAULT_VALUE
                    && cap.getSSLOverheadResize() == EngineConstants.DEFAULT_VALUE)
                transportDriver.isBufferResizeEnabled = true;
        }
    }

    private void setIsMtuDiscoveryEnabaled(CapabilityList list) {
        Capability capability = list.getCapability(Capability.CAPABILITY_MTU_DISCOVERY);
        // Only the server's inclusion of this capability in its InitConnect reply sets the
        // transport flag; when it is absent the flag is left untouched.
        if (capability instanceof MtuDiscoveryCapability) {
            transportDriver.isMtuDiscoveryEnabledInCapByServer = Boolean.TRUE;
            Logger2.debug("MTU-Discovery", "MtuDiscoveryCapability came in packet init connect");
        } else {
            Logger2.debug("MTU-Discovery", "MtuDiscoveryCapability didnt come in packet init connect");
        }
    }

    /**
     * Set the internal flag state and inform the ZL driver about mouse feedback.
     */
    private void setZLMode(boolean mode) {
        zlActive = mode;
        if (gZLDriver != null) {
            // Mouse feedback needs all three: ZL mode on, channel monitoring enabled by the
            // server, and the monitor capability's mouse flag.
            gZLDriver.setMouseFeedback(mode && gChannelMonitoringEnabled && gShowMouseFeedback);
        }
    }

    /**
     * Set up the keyboard so we know the correct layout and subtype, as well as the IME settings
     */
    private void setupKeyboard(final PropertySource icaProfile) {
        // KeyboardLayout defaults to "(Server Default)"; the name is turned into
        // keyboardLayoutCode through getKeyboardLayoutLcid or getKeyboardLayoutId, depending on
        // HdxUtil.isSupported(), and sent in the UI module body.
        setKeyboardLayout(PropertySource.PropertyReader.getString(
                icaProfile,
                PropertySource.PropertyReader.buildKey("user",
                        "WFClient",
                        "KeyboardLayout"),
                "(Server Default)"));
        keyboardSyncEnable = PropertySource.PropertyReader.getBoolean(
                icaProfile,
                ICAProfile.keyboardSyncKey,
                false);
        if (HdxUtil.isSupported()) {
            keyboardLayoutCode = HdxUtil.getKeyboardLayoutLcid(getmKeyboardLayout(),
                    keyboardSyncEnable);
        } else {
            keyboardLayoutCode = HdxUtil.getKeyboardLayoutId(getmKeyboardLayout(),
                    keyboardSyncEnable);
        }
        keyboardSubtypeCode = HdxUtil.getKeyboardTypeCode(PropertySource.PropertyReader.getString(
                icaProfile,
                PropertySource.PropertyReader.buildKey("user",
                        "WFClient",
                        "KeyboardType"),
                "(Default)"));

        {
            Boolean localIMEEnabled = PropertySource.PropertyReader.getOptionalBoolean(
                    icaProfile,
                    PropertySource.PropertyReader.buildKey("user",
                            "WFClient",
                            "LocalIMEEnabled"));
            euksEnabled = PropertySource.PropertyReader.getBoolean(
                    icaProfile,
                    "EUKSEnabled",
                    PropertySource.PropertyReader.getBoolean(
                            icaProfile,
                            PropertySource.PropertyReader.buildKey("user",
                                    "WFClient",
                                    "EUKSEnabled"),
                            true));
            // Without HdxUtil support, disableIME is always true; otherwise it takes the
            // LocalIMEEnabled value when present and isJapaneseServerIme's answer for the layout
            // when absent.
            if (!HdxUtil.isSupported()) {
                disableIME = true;
            } else if (localIMEEnabled == null) {
                disableIME = HdxUtil.isJapaneseServerIme(getmKeyboardLayout());
            } else {
                disableIME = localIMEEnabled.booleanValue();
            }
            // This runs before processWDCapabilities reads euksEnabled, so a disabled IME also
            // keeps EUKS out of the offer.
            if (disableIME) {
                euksEnabled = false;
            }
        }

        // Num-lock correction
        setNumLockCorrection(PropertySource.PropertyReader.getBoolean(
                icaProfile,
                PropertySource.PropertyReader.buildKey("user",
                        "WFClient",
                        "NumLockCorrection"),
                false));
    }

    /**
     * Starts dispatching input from the given input chain
     */
    private void startHidDispatcher(final InputChain inputChain) {
        // The flag makes start and stop idempotent, so setDisplay and registerHIDDispatcher can
        // call them freely; gKeyboardActive gates writePacketKeyboardUnicode.
        if (!m_bHidDispatcherStarted) {
            gKeyboardActive = true;
            inputChain.startDispatching();
            m_bHidDispatcherStarted = true;
        }
    }

    /**
     * Stops dispatching input from the given input chain
     */
    private void stopHidDispatcher(final InputChain inputChain) {
        if (m_bHidDispatcherStarted) {
            gKeyboardActive = false;
            inputChain.stopDispatching();
            m_bHidDispatcherStarted = false;
        }
    }

    private static final int stringAppender(final String s, final StringBuffer strbuf) {
        // Returns the number of UTF-16 units added, including the NUL, or 0 for null, so a null
        // field adds nothing and produces a zero-length range.
        int n = 0;
        if (s != null) {
            n = s.length() + 1;
            strbuf.append(s);
            strbuf.append('\0');
        }
        return n;
    }

    /**
     * Truncates a string to maxLen and appends to strbuf.
     */
    private static final int uiHelper(final String str, final StringBuffer strbuf, final int maxLen) {
        // Example: "abcdef" with maxLen 4 appends "abcd" plus a NUL and returns 5, which callers
        // double to 10 bytes.
        final String s;
        if (str != null) {
            final int n = Math.min(maxLen, str.length());
            s = str.substring(0, n);
        } else {
            s = null;
        }
        return stringAppender(s, strbuf);
    }

    /**
     * Writes out a single byte command.
     */
    private void writeByteCommand(final byte command) {
        // Used for STOP_REQUEST and REDISPLAY, which are a single byte with no length field.
        writeBytes(new byte[] {command}, 0, 1);
    }

    /**
     * Writes the body of an ICA module to the given buffer
     */
    private final void writeModuleBody(final OffsetPatchStream buf, final ICAModule module) {

        // Dispatches by module type; a module that matches none of these gets only its header.
        if (module instanceof WinstationDriver) {
            ((WinstationDriver) module).writeInitResponseBody(buf);

        } else if (module instanceof TransportDriver) {
            ICA30WinstationDriver.writeTransportDriverBody(buf, (TransportDriver) module);

        } else if (module instanceof ProtocolDriver) {
            writeProtocolDriverBody(buf, (ProtocolDriver) module);

        } else if (module instanceof VirtualDriver) {
            writeVirtualDriverBody(buf, (VirtualDriver) module);

        } else if (module instanceof UserInterface) {
            writeUserInterfaceBody(buf, (UserInterface) module);
        }
    }

    /**
     * Writes the ICAModule header to the given buffer
     */
    private final void writeModuleHeader(final ByteArrayOutputStream buf, final ICAModule module) {
        // The first three bytes are placeholders for the length and the remaining-module count,
        // which handlePacketInitRequest patches after the body is written.
        LittleEndianCodec.writeInt16(buf, 0); /* place holder which will be assigned later */
        buf.write(0);
        buf.write(module.getModuleClass());
        buf.write(module.getVersionL());
        buf.write(module.getVersionH());
        // Names go into fixed-width fields of 12 and 8 characters, each followed by a zero byte.
        WinstationDriver.writeString(buf, module.getModuleName(), 12);
        buf.write(0);
        WinstationDriver.writeString(buf, module.getHostModuleName(), 8);
        buf.write(0);
        final Date date = module.getModuleDate();
        final Calendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        cal.setTime(date);
        // Date packing: day in bits 0-4, the Calendar month value in bits 5-8, and the year minus
        // 1980 in bits 9-15; Calendar.MONTH counts from 0.
        final int dosDate = (cal.get(Calendar.DAY_OF_MONTH) & 0x1f)
                | ((cal.get(Calendar.MONTH) << 5) & 0x1e0)
                | ((cal.get(Calendar.YEAR) - 1980 << 9) & 0xfe00);
        // Time packing: seconds halved in bits 0-4, minutes in bits 5-10, hour of day in bits
        // 11-15, so 10:30:20 becomes 10 | 30<<5 | 10<<11 = 21450.
        final int dosTime = (cal.get(Calendar.SECOND) / 2 & 0x1f)
                | ((cal.get(Calendar.MINUTE) << 5) & 0x7e0)
                | ((cal.get(Calendar.HOUR_OF_DAY) << 11) & 0xf800);
        LittleEndianCodec.writeInt16(buf, dosDate);
        LittleEndianCodec.writeInt16(buf, dosTime);
        LittleEndianCodec.writeInt32(buf, module.getModuleSize());
    }

    private final void writePacketCookieData(final byte[] cookie) {
        // The length counts the command, the two length bytes and the sub-command: a 16-byte
        // cookie gives 20 bytes with 17 in the length field, and a null cookie gives 4 bytes with
        // 1.
        final int length = 3 + 1 + (cookie == null ? 0 : cookie.length);

        final byte[] p = new byte[length];

        // Prepare the packet
        p[0] = PACKET_COOKIE;
        int wminus3 = p.length - 3;
        p[1] = (byte) (wminus3);
        p[2] = (byte) (wminus3 >> 8);
        p[3] = COOKIE_COMMAND_DATA;
        if (cookie != null && cookie.length > 0) {
            System.arraycopy(cookie, 0, p, 4, cookie.length);
        }
        writeBytes(p, 0, p.length);
    }

    /**
     * Writes the response to InitConnect and starts input dispatching.
     */
    private void writePacketInitConnectResponse() {

        // At server level 0 no response packet is sent, but dispatching and the open flag are
        // still set below.
        if (gServerLevel != 0) {
            writeBytes(new byte[] {PACKET_INIT_CONNECT_RESPONSE, 0, 0}, 0, 3);
        }

        // time to process input and send it to the server
        synchronized (this) {
            // Dispatching starts here only if a display is set; otherwise setDisplay starts it
            // later, since gConnectionOpen is then true.
            if (display != null) {
                startHidDispatcher(stack.getHidDispatcher());
            }
            gConnectionOpen = true;
        }
        // Stores in EuemInfo's static fields the end time and the shared-session flag at the
        // moment the connection opens.
        EuemInfo.scdEndTime = new Date().getTime();
        EuemInfo.isSharedSession = false;
        Logger2.endTrace("WaitForSessionLogin", "IcaPacketInitialization");
    }

    /**
     * Writes an InitResponse packet with the given module data.
     */
    private final void writePacketInitResponse(final byte p[]) {
        // The command header is always little endian
        final byte[] header = {1, 0, 0};
        // The header is command 1 followed by the little-endian payload length, so a 300-byte
        // module record gives 1, 0x2C, 0x01.
        header[1] = (byte) p.length;
        header[2] = (byte) (p.length >> 8);

        final int length = header.length + p.length;

        final byte[] buffer = new byte[length];

        int indx = 0;
        System.arraycopy(header, 0, buffer, indx, header.length);
        indx += header.length;
        System.arraycopy(p, 0, buffer, indx, p.length);

        writeBytes(buffer, 0, buffer.length);
    }

    /**
     * Writes out the Unicode keystroke information
     *
     * @param Char
     *            The key char value
     * @param bFlags
     *            Combination of KEY_UP_FLAG, SPECIAL_KEY_FLAG and INJECTION_FLAG
     */
    private void writePacketKeyboardUnicode(short Char, int bFlags) {

        if (S_DEADKEYMAP.containsKey(Char)) {
            Char = S_DEADKEYMAP.get(Char);
        }

        // Both gates must be open, dispatching started (gKeyboardActive) and InitConnect processed
        // (userInputEnabled); otherwise the key is only logged.
        if (!gKeyboardActive) {
            LogHelper.logInfo(262144L,
                    "writePacketKeyboardUnicode Returning without action due gKeyboardActive = false");
            return;
        }

        // Do not deliver any input if the user input is disabled
        if (!userInputEnabled) {
            LogHelper.logInfo(262144L,
                    "writePacketKeyboardUnicode Returning without action due gUserInputEnabled = false");
            return;
        }

        // Send a keyboard update.
        LogHelper.logInfo(262144L,
                "sending key "
                + ((bFlags & KEY_UP_FLAG) != 0 ? ""
                        : (bFlags & INJECTION_FLAG) != 0 ? "inject" : "down")
                + ((bFlags & SPECIAL_KEY_FLAG) != 0 ? " Special key " : " character"));
        if (gWriteStream == null) {
            return;
        }
        // Layout: command 0x3C, length 3, flags, then the UTF-16 unit little-endian, so 0x00E9
        // pressed down sends 3C 03 00 00 E9 00.
        final byte[] packet = {(byte) 0x3C, (byte) 0x03, (byte) 0x00, (byte) bFlags, (byte) Char,
                (byte) (Char >> 8)};

        writeBytes(packet, 0, packet.length);
        interactiveMode = true;
    }

    /**
     * Writes out PACKET_REDISPLAY (no payload)
     */
    private void writePacketRedisplay() {
        writeByteCommand(PACKET_REDISPLAY);
    }

    /**
     * Writes out PACKET_STOP_REQUEST (no payload)
     */
    private void writePacketStopRequest() {
        writeByteCommand(PACKET_STOP_REQUEST);
    }

    private void writePacketTerminateAck() {
        // disable expander for termination sequence
        expander.disableExpander();
        // The expander was disabled just above, before this check, so that happens even when the
        // ack cannot be sent.
        if (gWriteStream == null) {
            return;
        }

        byte[] packet = new byte[] {PACKET_TERMINATE_ACK, 0, 0};

        packet[1] = (byte) 1;

        writeBytes(packet, 0, 3);
    }

    /**
     * Write the credentials to the server.
     */
    private final void writePacketWDCredentials() {
        int index = 0;

        OffsetPatchStream buf = new OffsetPatchStream();

        StringBuffer temp = new StringBuffer();
        // The order here is username, domain, password, whereas the UI module body writes the
        // domain first; each length is in bytes and includes the NUL.
        final int userLen = uiHelper(gUsername, temp, usernameLength) * 2;
        final int domainLen = uiHelper(gDomain, temp, domainLength) * 2;
        final int passwordLen = uiHelper(gPassword, temp, passwordLength) * 2;

        // Each char becomes two little-endian bytes, so 'A' gives 0x41 0x00.
        byte[] p = new byte[2 * (temp.length())];
        // convert chars into little endian byte pairs
        for (int i = 0; i < temp.length(); i++) {
            p[index++] = (byte) temp.charAt(i);
            p[index++] = (byte) (temp.charAt(i) >> 8);
        }

        // The three ranges are consecutive slices of p: the domain starts at userLen and the
        // password at userLen + domainLen.
        buf.addLongFixupRange(p, 0, userLen);
        buf.addLongFixupRange(p, userLen, domainLen);
        buf.addLongFixupRange(p, userLen + domainLen, passwordLen);

        byte[] bytes = buf.toByteArray();

        byte[] packet = new byte[PACKET_WDCREDENTIALS_HEADER.length + bytes.length];
        System.arraycopy(PACKET_WDCREDENTIALS_HEADER, 0, packet, 0, PACKET_WDCREDENTIALS_HEADER.length);
        System.arraycopy(bytes,
                0,
                packet,
                PACKET_WDCREDENTIALS_HEADER.length,
                bytes.length);
        // The length field leaves out the three header bytes.
        int wminus3 = packet.length - 3;
        packet[1] = (byte) wminus3;
        packet[2] = (byte) (wminus3 >> 8);

        try {
            buf.close();
        } catch (IOException e) { // ignore
        }

        writeBytes(packet, 0, packet.length);
    }

    private final void writeProtocolDriverBody(final OffsetPatchStream buf,
            final ProtocolDriver protocolDriver) {
        // The protocol class byte and three zero bytes come before the driver's own data; class 11
        // sets encryptionRequired, which InitConnect enforces.
        buf.write((byte) protocolDriver.getProtocolClass());
        buf.write(0);
        buf.write(0);
        buf.write(0);
        protocolDriver.addInitResponseData(buf);

        int clazz = protocolDriver.getProtocolClass();
        if (clazz == 11) {
            encryptionRequired = true;
        }
    }

    private final static void writeTransportDriverBody(final OffsetPatchStream buf,
            final TransportDriver transportDriver) {
        // The client address field is fixed at 19 bytes, cut or zero-padded, plus one trailing
        // zero: a 4-byte IPv4 address gets 15 pad bytes, a 16-byte IPv6 address gets 3.
        final int maxLen = 19;
        LittleEndianCodec.writeInt16(buf, transportDriver.getOutBufLength());
        LittleEndianCodec.writeInt16(buf, transportDriver.getClientAddressFamily());
        final byte clientAddrRaw[] = transportDriver.getClientAddress();
        final int len = clientAddrRaw.length > maxLen ? maxLen : clientAddrRaw.length;
        buf.write(clientAddrRaw, 0, len);
        if (len < maxLen) {
            for (int i = len; i < maxLen; i++)
                buf.write(0);
        }
        buf.write(0);
    }

    private final void writeUserInterfaceBody(final OffsetPatchStream buf,
            final UserInterface userInterface) {

        // Long credential fields were negotiated with the host
        if (gLongFields) {
            // This runs while the UI body is built, so writePacketWDCredentials, sent later, also
            // uses the long limits.
            increaseFieldLengths();
        }

        // Capability word: 0x01 when sound is on, 0x04 without smart card, 0x10 in TWI mode, and
        // 0x40 when isUsingSG held; sound on without smart card gives 0x05.
        int Caps = userInterface.isSoundEnabled() ? 0x01 : 0x00;
        if (!bUseSmartCard) Caps |= 0x04;

        if (stack.isTwiMode()) {
            Caps |= 0x10;
        }
        if (usingSG) {
            Caps |= 0x40;
        }
        LittleEndianCodec.writeInt32(buf, Caps);
        LittleEndianCodec.writeInt32(buf, keyboardLayoutCode);

        // Credentials are left out of this body when the host supports the separate credentials
        // command, which sends them in PACKET_WDCREDENTIALS, or when okToSendCredentials fails.
        final boolean okToSend = okToSendCredentials(encryptionLevel, gDomain)
                && (!gCredentialsCommand);

        final StringBuffer temp = new StringBuffer();
        final int domainLen;
        final int userLen;
        final int passwordLen;
        if (okToSend) {
            domainLen = uiHelper(gDomain, temp, domainLength) * 2;
            userLen = uiHelper(gUsername, temp, usernameLength) * 2;
            passwordLen = uiHelper(gPassword, temp, passwordLength) * 2;
        } else {
            // Null fields append nothing and get length 0, so the offsets of the later strings
            // still line up.
            domainLen = uiHelper(null, temp, domainLength) * 2;
            userLen = uiHelper(null, temp, usernameLength) * 2;
            passwordLen = uiHelper(null, temp, passwordLength) * 2;
        }

        final int clientDirLen = uiHelper(userInterface.getClientDirectory(), temp, WD_CLIENTDIRLENGTH) * 2;
        final int workDirLen = uiHelper(gWorkDir, temp, WD_WORKDIRLENGTH) * 2;
        final int initProgLen = uiHelper(gInitProg, temp, WD_INITIALPROGLENGTH) * 2;

        final int clientNameLen = uiHelper(gClientName, temp, WD_CLIENTNAMELENGTH) * 2;
        final int licenseLen = uiHelper(null, temp, WD_CLIENTLICENSELENGTH) * 2;

        final int launcherLen = uiHelper(launcherString, temp, WD_LAUNCHERLENGTH) * 2;
        final int versionLen = uiHelper(versionString, temp, WD_VERSIONLENGTH) * 2;
        final int launchReferenceLen = uiHelper(launchReference, temp, WD_LAUNCHREFERENCE) * 2;

        // All the strings sit back to back in temp; the *Len values are byte counts, used below as
        // consecutive slices of p.
        final int totalLength = temp.length() * 2;
        final byte[] p = new byte[totalLength];
        int index = 0;
        for (int i = 0; i < temp.length(); i++) {
            p[index++] = (byte) temp.charAt(i);
            p[index++] = (byte) (temp.charAt(i) >> 8);
        }

        // The strings are encrypted when the server level is known
        final byte seed;
        final int encrypted;
        // The strings are encrypted whenever a server level was received, and the random seed byte
        // is written right after the flag.
        if (gServerLevel != 0) {
            seed = (byte) HdxUtil.nextRandomInt();
            lightEncrypt(p, seed);
            encrypted = 1;
        } else {
            encrypted = 0;
            seed = 0;
        }

        buf.write((byte) encrypted);
        buf.write(seed);
        int length = 0;
        // The offsets run in the same order in which the strings were appended, so reordering
        // either list would misplace every later field.
        buf.addShortFixupRange(p, length, domainLen);
        length += domainLen;
        buf.addShortFixupRange(p, length, userLen);
        length += userLen;
        buf.addShortFixupRange(p, length, passwordLen);
        length += passwordLen;
        buf.addShortFixupRange(p, length, clientDirLen);
        length += clientDirLen;
        buf.addShortFixupRange(p, length, workDirLen);
        length += workDirLen;
        buf.addShortFixupRange(p, length, initProgLen);
        length += initProgLen;

        buf.write(0x00); // Pad
        buf.write(0x00); // Pad
        buf.write(0x00); // Pad
        buf.write(0x00); // Pad
        buf.write(0x00); // Pad
        buf.write(0x00); // Pad

        buf.addShortFixupRange(p, length, 0);
        LittleEndianCodec.writeInt16(buf, 0x0000);
        buf.addShortFixupRange(p, length, clientNameLen);
        length += clientNameLen;

        LittleEndianCodec.writeInt16(buf, buf.size() + 25);
        LittleEndianCodec.writeInt16(buf, totalLength);
        buf.addShortFixupRange(p, length, licenseLen);
        length += licenseLen;
        LittleEndianCodec.writeInt16(buf, 0x0001); // Unicode
        LittleEndianCodec.writeInt16(buf, 0x0000);
        LittleEndianCodec.writeInt16(buf, keyboardSubtypeCode); // KB subtype
        // When the high bit of the top byte is set, the code page is derived from that byte
        final byte subtypeHigh = (byte) (keyboardSubtypeCode >>> 24);
        // Example: subtype 0x80040001 has top byte 0x80 with its high bit set, so
        // getCodePageForByte's code page is written as its low byte here and its high byte in the
        // last word.
        if ((subtypeHigh & 0x80) != 0) {
            final int codePage = HdxUtil.getCodePageForByte(subtypeHigh);
            buf.write((byte) codePage);
            buf.write((byte) (keyboardSubtypeCode >>> 16));
            LittleEndianCodec.writeInt16(buf, 0);
            LittleEndianCodec.writeInt16(buf, codePage >>> 8);
        } else {
            buf.write(subtypeHigh);
            buf.write((byte) (keyboardSubtypeCode >>> 16));
            LittleEndianCodec.writeInt16(buf, 0);
            LittleEndianCodec.writeInt16(buf, 0);
        }
        buf.addShortFixupRange(p, length, launcherLen);
        length += launcherLen;
        buf.addShortFixupRange(p, length, versionLen);
        length += versionLen;
        // buf.write takes an int and writes only its low byte, 0x10.
        buf.write(UI_C2H_TWI_ICON_32BPP); // Always use 32-bit icons
        buf.addShortFixupRange(p, length, launchReferenceLen);
    }

    private final void writeVirtualDriverBody(final OffsetPatchStream buf,
            final VirtualDriver virtualDriver) {
        // Channel mask and quota come first, then a flow block that is always 7 bytes: type 1 ack
        // windows, type 2 delay, type 3 window and byte count, or type 0 with six zero bytes.
        LittleEndianCodec.writeInt32(buf, virtualDriver.getChannelMask());
        buf.write(virtualDriver.getBandwidthQuota());

        if (virtualDriver instanceof FlowAckUser) {
            final FlowAckUser tmp = (FlowAckUser) virtualDriver;
            buf.write(0x01);
            buf.write(0x00);
            buf.write(0x00);
            // The larger "2" values are used only if the host accepted high throughput;
            // setCapabilitiesInformation sets that flag before these bodies are written.
            if (enableHighThroughput) {
                LittleEndianCodec.writeInt16(buf, tmp.getMaxWindowSize2());
                LittleEndianCodec.writeInt16(buf, tmp.getWindowSize2());
            } else {
                LittleEndianCodec.writeInt16(buf, tmp.getMaxWindowSize());
                LittleEndianCodec.writeInt16(buf, tmp.getWindowSize());
            }
        } else if (virtualDriver instanceof FlowDelayUser) {
            final FlowDelayUser tmp = (FlowDelayUser) virtualDriver;
            buf.write(0x02);
            buf.write(0x00);
            buf.write(0x00);
            LittleEndianCodec.writeInt32(buf, tmp.getDelayTime());
        } else if (virtualDriver instanceof FlowCdmUser) {
            final FlowCdmUser tmp = (FlowCdmUser) virtualDriver;
            buf.write(0x03);
            buf.write(0x00);
            buf.write(0x00);
            if (enableHighThroughput) {
                LittleEndianCodec.writeInt16(buf, tmp.getMaxWindowSize2());
                LittleEndianCodec.writeInt16(buf, tmp.getMaxByteCount2());
            } else {
                LittleEndianCodec.writeInt16(buf, tmp.getMaxWindowSize());
                LittleEndianCodec.writeInt16(buf, tmp.getMaxByteCount());
            }
        } else {
            buf.write(0x00);
            buf.write(0x00);
            buf.write(0x00);
            buf.write(0x00);
            buf.write(0x00);
            buf.write(0x00);
            buf.write(0x00);
        }

        virtualDriver.addInitResponseData(buf);
    }

    public void OnDiscoveryCompleted() {
        Logger2.info("MTU-Discovery", "Discovery Completed");
        // The resize is sent now only if the credentials have already gone out or a reconnect is
        // in progress; otherwise sendBufferResize stays set and handlePacketWDCredentials sends it
        // after the credentials.
        if (transportDriver.isBufferResizeEnabled == true) {
            sendBufferResize = true;
            // Otherwise the packet is sent once the credentials have been sent
            if (wdCredentialSent || autoReconnector.getReconnecting()) {
                createAndSendPacketBufferResizePacket();
            } else {
                Logger2.info("MTU-Discovery", "WD cred not sent");
            }
        }
    }


    public void button2Detected() {
        // Turns chording off for the rest of the session, so submitMouseData stops holding back
        // presses.
        gChordingSupported = false;
    }

    /**
     * @return whether HDX High Throughput is in use.
     */
    @Override
    public boolean canUseWDHighThroughput() {
        return enableHighThroughput;
    }

    /**
     * Sends the round trip start packet to the EUEM channel if there was activity in a virtual
     * channel or an input event was detected.
     */
    @Override
    public void checkForvalidactivitySendRTStartPacket(final byte[] msg, int poff, boolean inputEventDetected)
            throws EuemVirtualDriver.EuemException {

        // An input event always forwards the packet and returns. Otherwise the packet goes out
        // only if a virtual write was queued since the last check, that flag is cleared, and the
        // ack flags record whether activity was found.
        if (null == getSessionInfo()) {
            throw new EuemVirtualDriver.EuemException("Session Info in Windstation driver is null");
        }
        EuemVirtualDriver euemClient = CtxEuemMonitorClientRepository.getEuemClientForSession(String
                .valueOf(getSessionInfo().getMode()));

        if (inputEventDetected) {
            euemClient.getStream().writeBytes(msg, poff, msg.length);
            return;
        }

        boolean activityFound = this.activityFound.get() ? true : false;
        if (activityFound) {
            euemClient.getStream().writeBytes(msg, poff, msg.length);
            this.activityFound.set(false);
        }
        euemClient.getRoundTripAckreceived().set(true);
        euemClient.getRoundTripAcksuccess().set(activityFound);
    }

    @Override
    public final void close(final int errorCode, final Throwable errorObject) {

        disableUserInput();

        try {
            // Each timer is cancelled and dropped only while it is alive; a timer that never
            // started stays referenced.
            if (null != mouseTimer) {
                if (mouseTimer.isAlive()) {
                    mouseTimer.cancel();
                    mouseTimer = null;
                }
            }
            if (null != pingTimer) {
                if (pingTimer.isAlive()) {
                    pingTimer.cancel();
                    pingTimer = null;
                }
            }
            if (null != virtualWriteTimer) {
                if (virtualWriteTimer.isAlive()) {
                    virtualWriteTimer.cancel();
                    virtualWriteTimer = null;
                }
            }
        } catch (NullPointerException ex) {
            // ignored
        }

        // Cleared before the superclass closes, so a later setDisplay or registerHIDDispatcher
        // does not start dispatching.
        gConnectionOpen = false;
        super.close(errorCode, errorObject);
    }

    @Override
    public CapabilityList getCapabilityList() {
        return gWDCapabilities;
    }

    @Override
    protected int getConnectState() {
        return connectState;
    }

    /**
     * Returns the input buffer length depending on whether high throughput is on.
     */
    @Override
    public final int getICABufferLength() {
        return enableHighThroughput ? WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT : WD_ICABUFFERLENGTH;
    }

    @Override
    public int getKeyboardLayout() {
        return keyboardLayoutCode;
    }

    @Override
    public final int getMaxPacketSize() {
        return transportDriver.getOutBufLength();
    }

    @Override
    public int getMaxReadAheadK() {
        return maxReadAheadK;
    }

    /**
     * Returns the client output buffer count depending on whether high throughput is on.
     */
    @Override
    public final int getOutBufCountClient() {
        return enableHighThroughput ? WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT
                : WD_OUTBUFCOUNTCLIENT;
    }

    /**
     * Returns the host output buffer count depending on whether high throughput is on.
     */
    @Override
    public final int getOutBufCountHost() {
        return enableHighThroughput ? WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT
                : WD_OUTBUFCOUNTHOST;
    }

    @Override
    public final int getOutBufDelayClient() {
        return WD_OUTBUFDELAYCLIENT;
    }

    @Override
    public final int getOutBufDelayHost() {
        return WD_OUTBUFDELAYHOST;
    }

    @Override
    public int getSSLOverhead() {
        return transportDriver.getSSLOverhead();
    }

    /**
     * Returns the unique ID (serial number) of this device, computed once
     */
    @Override
    public final int getSerialNumber() {
        // Computed from the device id on the first call and cached in static fields for every
        // later call and instance.
        if (haveSerialNumber) {
            return gSerialNumber;
        } else {
            int hash = gSerialNumber = DeviceIdHolder.getInstance().hashCode2();
            haveSerialNumber = true;
            return hash;
        }
    }

    /**
     * Returns the charset name for the server's code page, computed once.
     */
    @Override
    public String getServerEncoding() {
        // Cached on the first call, so a call made before InitConnect sets gServerCodepage fixes
        // the charset for code page 0.
        if (serverEncoding == null) {
            serverEncoding = DeviceUtils.getWindowsCharset(gServerCodepage);
        }
        return serverEncoding;
    }

    @Override
    public final byte[] getTextModes() {
        return new byte[0];
    }

    @Override
    public final int[] getWellKnownVirtualChannels() {
        return gWellKnownVChannels;
    }

    @Override
    public final String[] getWellKnownVirtualNames() {
        return gWellKnownVNames;
    }

    public String getgInitProg() {
        return gInitProg;
    }

    @Override
    public void highLatencyThreshhold() {
        // Only mode 2 reacts to latency: mouse feedback and the ZL driver's text mode are switched
        // on here and off in lowLatencyThreshhold.
        if (gZLMouseMode == 2) {
            setZLMode(true);
        }

        if (gZLTextMode == 2) {
            if (null != gZLDriver) {
                gZLDriver.setZLMode(true);
            }
        }
    }

    @Override
    public final void initialize(final PropertySource icaProfile) {
        // The virtual-write queue and timer are created even without a profile, while the mouse
        // timer and gLastMouSent exist only for a positive MouseTimer value.
        super.initialize(icaProfile);
        this.icaProfile = icaProfile;
        final int tickRate;
        final int mouseTickRate;

        if (icaProfile != null) {
            encryptionLevel = SecureConfiguration.getEncryptionLevel(icaProfile);
            gUsername = icaProfile.getProperty("username");
            gDomain = icaProfile.getProperty("domain");
            gPassword = icaProfile.getProperty("password");
            gInitProg = icaProfile.getProperty("InitialProgram");
            gWorkDir = icaProfile.getProperty("workdirectory");
            useWDHighThroughput = PropertySource.PropertyReader
                    .getBoolean(
                            icaProfile,
                            "WDHighThroughput",
                            true);

            // Example: initial program "#App" with param "x" becomes #"App" "x".
            String param = icaProfile.getProperty("param");
            if (param != null && gInitProg != null && gInitProg.startsWith("#")) {
                // quote the published application name and its parameter
                gInitProg = "#\"" + gInitProg.substring(1) + "\" \"" + param + "\"";
            }
            gClientName = com.pelvaro.hdx.client.icaprofile.IcaProfileReader
                    .getClientName(icaProfile);

            tickRate = PropertySource.PropertyReader.getInt(
                    icaProfile,
                    PropertySource.PropertyReader.buildKey("user",
                            "WFClient",
                            "MouseTimer"),
                    10,
                    DEF_MOU_SAMPLING_INTRVL);
            // Negative values count as 0, and then no mouse timer exists, so submitMouseData sends
            // plain moves at once instead of leaving them to the timer.
            mouseTickRate = (tickRate < 0 ? 0 : tickRate);
            if (mouseTickRate > 0) {
                mouseTimer = new TickThread(this,
                        mouseTickRate,
                        "ICA30WinstationDriver.MouseTimer");
                gLastMouSent = new CursorPosition(0, 0);
            }

            gChannelMonitorTickRate = PropertySource.PropertyReader.getInt(
                    icaProfile,
                    PropertySource.PropertyReader.buildKey("user",
                            "WFClient",
                            "ChannelMonitorDelay"),
                    10,
                    20);

            // Each ZL setting reads the user WFClient key first, and a plain key of the same name
            // overrides it.
            gZLMouseMode = PropertySource.PropertyReader.getInt(
                    icaProfile,
                    PropertySource.PropertyReader.buildKey("user",
                            "WFClient",
                            "ZLMouseMode"),
                    10,
                    2);
            gZLMouseMode = PropertySource.PropertyReader.getInt(icaProfile,
                    "ZLMouseMode", 10, gZLMouseMode);
            gZLTextMode = PropertySource.PropertyReader.getInt(
                    icaProfile,
                    PropertySource.PropertyReader.buildKey("user",
                            "WFClient",
                            "ZLKeyboardMode"),
                    10,
                    0);
            gZLTextMode = PropertySource.PropertyReader.getInt(icaProfile,
                    "ZLKeyboardMode", 10, gZLTextMode);

            gZLMouseLowerThreshold = PropertySource.PropertyReader.getInt(
                    icaProfile,
                    PropertySource.PropertyReader.buildKey("user",
                            "WFClient",
                            "ZLMouseLowLimit"),
                    10,
                    150);
            gZLMouseUpperThreshold = PropertySource.PropertyReader.getInt(
                    icaProfile,
                    PropertySource.PropertyReader.buildKey("user",
                            "WFClient",
                            "ZLMouseHiLimit"),
                    10,
                    250);
            parseCompress(icaProfile);
            setupKeyboard(icaProfile);

            // Whether to allow the connection to autologon or not
            autoLogonAllowed = PropertySource.PropertyReader.getBoolean(
                    icaProfile,
                    "AutoLogonAllowed",
                    false);

            // TS Equivalency Flag. Off by default.
            supportTSEquivalencyOnWinXP = PropertySource.PropertyReader.getBoolean(
                    icaProfile,
                    "SupportTSEquivalencyOnWinXP",
                    false);

            versionString = ClientVersion.getVersionName();
            // Use an empty launch reference when none is given
            launchReference = PropertySource.PropertyReader.getString(
                    icaProfile,
                    "LaunchReference",
                    "");
            launcherString = PropertySource.PropertyReader.getString(icaProfile,
                    "launcher",
                    "PN Classic/Others");
            usingSG = isUsingSG(icaProfile);

            // Defaults to 168 here; setCapabilitiesInformation may replace it with the host's
            // value.
            maxReadAheadK = PropertySource.PropertyReader.getInt(icaProfile,
                    "MaxReadAheadK",
                    10,
                    168);
            enableReadAhead = PropertySource.PropertyReader.getBoolean(icaProfile,
                    "EnableReadAhead",
                    true);
            enableAsyncWrites = PropertySource.PropertyReader.getBoolean(icaProfile,
                    "EnableAsyncWrites",
                    true);
            enableDirCaching = PropertySource.PropertyReader.getBoolean(icaProfile,
                    "EnableDirectoryCaching",
                    true);
        }

        // Create storage for outgoing virtual writes
        virtualWrites = new VirtualWriteQueue();
        // Created but not started; handlePacketInitConnect starts it.
        virtualWriteTimer = new TickThread(this, VIRTUAL_WRITE_INTERVAL, "ICA30WinstationDriver.VirtualWriteTimer");
    }

    @Override
    public void lowLatencyThreshhold() {
        if (gZLMouseMode == 2) {
            setZLMode(false);
        }

        if (gZLTextMode == 2) {
            if (null != gZLDriver) {
                gZLDriver.setZLMode(false);
            }
        }
    }

    @Override
    public void pingReceived() {
        if (null != listener) {
            listener.pingReceived(this);
        }

    }

    /**
     * Processes a single command from the network stream.
     *
     * @param command
     *            the packet command
     * @param len
     *            the length of the packet data
     * @return false if the connection is to be closed
     */
    @Override
    public final boolean processNextCmd(byte command, int len) throws IOException {

        final WDStream wdStream = this.wdStream;
        wdStream.resetRead();
        boolean result = true;
        switch (command) {
            case PACKET_INIT_REQUEST: { // 0x00
                int serverLevel;
                // An empty InitRequest means server level 0; levels above 6 carry a capability
                // list in the remaining len - 1 bytes.
                if (0 == len) {
                    serverLevel = 0;
                } else {
                    serverLevel = wdStream.readUInt1();
                }
                if (serverLevel > 6) {
                    byte[] RecBuf = new byte[len - 1];
                    wdStream.readBytes(RecBuf, 0, RecBuf.length);
                    gCapabilityEnabled = true;
                    // The driver's own list is built before the host's is read;
                    // handlePacketInitRequest negotiates the module lists against the host's list,
                    // and the InitResponse sends the driver's list.
                    processWDCapabilities(); // First process own capabilities
                    gHostCapabilities = new CapabilityList();
                    gHostCapabilities.readWDCapabilityList(RecBuf, 0, icaProfile);
                    final Capability cap = gHostCapabilities.getCapability(Capability.CAPABILITY_SERVER_VERSION);
                    stack.setServerVersion(cap);
                }
                handlePacketInitRequest(serverLevel);
                connectState = 2;
                break;
            }

            case PACKET_INIT_CONNECT: { // 0x02
                byte[] RecBuf = new byte[len];
                wdStream.readBytes(RecBuf, 0, len);
                handlePacketInitConnect(RecBuf);
                connectState = 3;
                break;
            }

            case PACKET_TERMINATE: { // 0x05
                byte type = wdStream.readByte(); // Read termination type
                // Only the first byte is used; any further payload is skipped.
                if (len > 1) {
                    wdStream.skipBytes(len - 1);
                }
                result = handlePacketTerminate(type);
                break;
            }

            case PACKET_STOP_OK: // 0x08
                break;

            case PACKET_CLEAR_SCREEN: // 0x10
                wdStream.skipBytes(1);
                break;

            case PACKET_CLEAR_EOL: // 0x12
                wdStream.skipBytes(3);
                break;

            case PACKET_SET_CLIENT_DATA: { // 0x3b
                byte[] data = new byte[len];
                wdStream.readBytes(data, 0, len);
                try {
                    // The name is the first 7 ASCII bytes, byte 7 is not copied, and the value
                    // runs from byte 8 to the end, so len 12 gives a 4-byte value.
                    String vdName = new String(data, 0, 7, DeviceUtils.getCharsetName("ASCII"));
                    byte[] vdData = new byte[len - 8];
                    System.arraycopy(data, 8, vdData, 0, vdData.length);
                    stack.storeServerValue(vdName, vdData);
                    if (vdName.equals(VDA_VERSION_KEY)) {
                        String versionInfo = stack.getServerValue(VDA_VERSION_KEY);
                        if (versionInfo != null) {
                            AnalyticsTracker.getInstance().trackEvent("VDA_Version", "VDA_Version", versionInfo);
                        }
                    }
                } catch (UnsupportedEncodingException e1) {
                    // ignored
                }
                break;
            }

            case PACKET_CHANNEL_MONITORING: // 0x3F
                // Packets that arrive before the server enabled monitoring are not read here.
                if (null != channelMonitor) {
                    channelMonitor.handlePacket(wdStream, len);
                }
                break;

            case PACKET_COOKIE: { // 0x41
                // Cookies are handled only when the driver's list holds a cookie capability;
                // without one the payload is not read.
                Capability cookieCapability = gWDCapabilities.getCapability(Capability.CAPABILITY_COOKIE);
                if (cookieCapability != null) {
                    final CookieCap cookieCap = (CookieCap) cookieCapability;
                    final byte cookieCommand = wdStream.readByte();
                    switch (cookieCommand) {
                        case COOKIE_COMMAND_DATA: // Received a cookie to store
                            // len drops the sub-command byte; a cookie larger than the negotiated
                            // maximum clears the stored cookie and is not read.
                            len -= 1;
                            if (len > cookieCap.getMaxSize()) {
                                if (null != autoReconnector) {
                                    autoReconnector.setCookie(null);
                                }
                            } else {
                                byte[] buffer = new byte[len];
                                wdStream.readBytes(buffer, 0, len);
                                if (null != autoReconnector) {
                                    autoReconnector.setCookie(buffer);
                                }
                            }
                            break;
                        case COOKIE_COMMAND_REQUEST: // Host wants a cookie
                            if (null != autoReconnector) {
                                byte[] cookie = autoReconnector.getCookie();
                                // A missing or oversized cookie, or the lack of an
                                // auto-reconnector, is answered with an empty cookie packet.
                                if (null != cookie && cookie.length <= cookieCap.getMaxSize()) {
                                    writePacketCookieData(cookie);
                                } else {
                                    writePacketCookieData(null);
                                }
                            } else {
                                writePacketCookieData(null);
                            }
                            break;
                        default:
                            throw new ProtocolException("Unknown cookie command: "
                                    + HdxUtil.toHex(cookieCommand));
                    }
                }
                break;
            }

            case PACKET_WDCREDENTIALS: { // 0x44
                final byte[] buf = new byte[len];
                wdStream.readBytes(buf, 0, len);
                Logger2.info("MTU-Discovery", "PACKET_WDCREDENTIALS came");
                handlePacketWDCredentials(buf);
                break;
            }

            case PACKET_RAW_WRITE0: // 0x14
                wdStream.skipBytes(1);
                break;

            case PACKET_RAW_WRITE1: // 0x15
                wdStream.skipBytes(len);
                break;

            case PACKET_RAW_WRITE2: // 0x16
                wdStream.skipBytes(len);
                break;

            case PACKET_WRTCHARSTRATTR1: // 0x17
                wdStream.skipBytes(len);
                break;

            case PACKET_WRTCHARSTRATTR2: // 0x18
                wdStream.skipBytes(len);
                break;

            case PACKET_WRTNCELL1: // 0x19
                // Like the other fixed-size commands, this skips a set count of bytes rather than
                // len.
                wdStream.skipBytes(5);
                break;

            case PACKET_WRTNCELL2: { // 0x1A
                wdStream.skipBytes(6);
                break;
            }

            case PACKET_BEEP: { // 0x1b
                // Duration and wave length are read as two 16-bit values and passed to
                // handlePacketBeep.
                int dur = wdStream.readUInt2();
                int wavelen = wdStream.readUInt2();
                ICA30WinstationDriver.this.handlePacketBeep(dur, wavelen);
                break;
            }

            case PACKET_SETMOU_POSITION: // 0x1c
                wdStream.skipBytes(4);
                break;

            case PACKET_SETMOU_ATTR: // 0x1d
                wdStream.skipBytes(1);
                break;

            case PACKET_SETCUR_POSITION: // 0x1e
                wdStream.skipBytes(2);
                break;

            case PACKET_SETCUR_ROW: // 0x1f
                wdStream.skipBytes(1);
                break;

            case PACKET_SETCUR_COLUMN: // 0x20
                wdStream.skipBytes(1);
                break;

            case PACKET_SETCUR_SIZE: // 0x21
                wdStream.skipBytes(1);
                break;

            case PACKET_SCROLL_SCREEN: // 0x22
                wdStream.skipBytes(1);
                break;

            case PACKET_SCROLLUP: {
                wdStream.skipBytes(7);
                break;
            }

            case PACKET_SCROLLDN: {
                wdStream.skipBytes(7);
                break;
            }

            case PACKET_SCROLLLF: {
                wdStream.skipBytes(7);
                break;
            }

            case PACKET_SCROLLRT: {
                wdStream.skipBytes(7);
                break;
            }

            // These four commands have no payload.
            case PACKET_SCROLLUP1: // 0x27
            case PACKET_SCROLLDN1: // 0x28
            case PACKET_SCROLLLF1: // 0x29
            case PACKET_SCROLLRT1: // 0x2a
                break;

            case PACKET_SCROLLUP2: { // 0x2b
                // The single payload byte is read and not used.
                wdStream.readUInt1();
                break;
            }

            case PACKET_SCROLLDN2: // 0x2c
                wdStream.skipBytes(1);
                break;

            case PACKET_SCROLLLF2: // 0x2d
                wdStream.skipBytes(1);
                break;

            case PACKET_SCROLLRT2: // 0x2e
                wdStream.skipBytes(1);
                break;

            case PACKET_VIRTUAL_WRITE0: // 0x2F
            case PACKET_VIRTUAL_WRITE1: // 0x30
            case PACKET_VIRTUAL_WRITE2: // 0x31
                // The exception is unchecked, unlike the ProtocolException used for other bad
                // input.
                throw new RuntimeException("Command re-processing is invalid.");

            case PACKET_SET_GRAPHICS: // 0x33
                if (len != 0) wdStream.skipBytes(len);
                // Any payload is skipped first, then mode 1 (graphics) or 2 (text) is broadcast.
                broadcastModeChange(1);
                break;

            case PACKET_SET_TEXT: // 0x34
                if (len != 0) wdStream.skipBytes(len);
                broadcastModeChange(2);
                break;

            case PACKET_SET_GLOBAL_ATTR: // 0x35
                wdStream.skipBytes(1);
                break;

            case PACKET_SET_VIDEO_MODE: // 0x36
                wdStream.skipBytes(3);
                break;

            case PACKET_SET_LED: { // 0x37
                // read the LED disposition
                byte ledState = wdStream.readByte();
                handlePacketSetLed(ledState);
                break;
            }

            case PACKET_VIRTUAL_FLUSH: // 0x38
                wdStream.skipBytes(2);
                break;

            default:
                // Any command without a case is a protocol error, so new server commands must be
                // added here.
                throw new ProtocolException("Unknown command: " + HdxUtil.toHex(command));
        }
        wdStream.resetWrite();
        return result;
    }

    /**
     * This method queues up a virtual write acknowledgement packet for a given virtual channel.
     */
    @Override
    public void queueVirtualAck(final int channel, final int credits) {
        final VirtualWriteQueue virtualWrites = this.virtualWrites;
        final TickThread virtualWriteTimer = this.virtualWriteTimer;

        // Both references were read into locals once, since close nulls the timer field; before
        // initialize nothing is queued.
        if (virtualWrites != null && virtualWriteTimer != null) {
            virtualWrites.addAck(channel, credits);

            // notify the virtual write thread so it can send the ack packet.
            synchronized (virtualWriteTimer) {
                virtualWriteTimer.notifyAll();
            }
        }
    }

    /**
     * This method queues up a virtual write for a given virtual channel.
     */
    @Override
    public void queueVirtualWrite(final int channel, final byte[] data, final int offset,
            final int length) {
        final VirtualWriteQueue virtualWrites = this.virtualWrites;
        final TickThread virtualWriteTimer = this.virtualWriteTimer;
        if (virtualWrites != null && virtualWriteTimer != null) {
            virtualWrites.addWrite(channel, data, offset, length);

            // Notify the virtual write thread that data should be sent
            synchronized (virtualWriteTimer) {
                virtualWriteTimer.notifyAll();
            }
        }
        // Set even when nothing was queued; checkForvalidactivitySendRTStartPacket reads and
        // clears this flag.
        activityFound.set(true);
    }

    @Override
    public void registerHIDDispatcher(final InputChain inputChain) {
        // The old chain is stopped and unlinked before the new one gets the WD filter; the new
        // chain starts now only if InitConnect has already opened the connection, otherwise
        // writePacketInitConnectResponse starts it.
        InputChain old = stack.getHidDispatcher();
        if (old != null) {
            stopHidDispatcher(old);
            old.unlinkChain();
        }
        inputChain.addInputDriverFilter(new WDInputDriverFilter(this));
        synchronized (this) {
            if (gConnectionOpen) {
                startHidDispatcher(inputChain);
            }
        }
    }

    /**
     * Registers the ZL (Zero Latency) driver.
     */
    @Override
    public void registerZLVirtualDriver(final AbstractZLDriver zldriver) {
        gZLDriver = zldriver;
        if (null != zldriver) {
            // Text ZL is on from the start only for ZLKeyboardMode 1; mode 2 is switched by the
            // latency callbacks.
            zldriver.setZLMode(gZLTextMode == 1);
        }
    }

    @Override
    public void sendPingRequest(PingListener listener) {
        // One listener per driver: the same listener may register again, but a different one
        // throws; without a channel monitor the request is only recorded.
        if (null != this.listener && this.listener != listener) {
            throw new IllegalStateException("Cannot support multiple ping listeners");
        }
        this.listener = listener;
        if (null != channelMonitor) {
            channelMonitor.requestPing();
        }
    }

    /**
     * @param activityFound
     *            the activityFound to set
     */
    @Override
    public void setActivityFound(boolean activityFound) {
        this.activityFound.set(activityFound);
    }

    @Override
    public void setCapabilityList(CapabilityList capabilityList) {
        // Replaces the list and appends time-zone and TS licensing entries, the latter built from
        // SupportTSEquivalencyOnWinXP; processWDCapabilities builds a new list when an InitRequest
        // above level 6 arrives.
        gWDCapabilities = capabilityList;
        gWDCapabilities.addCapability(new TimeZoneCap());
        gWDCapabilities.addCapability(new TSLicensingInfoCap(supportTSEquivalencyOnWinXP));
    }

    @Override
    public void setDisplay(SessionComponents display) {
        super.setDisplay(display);
        // The current chain is always stopped and restarted only while the connection is open, so
        // a display change before InitConnect leaves input stopped.
        stopHidDispatcher(stack.getHidDispatcher());
        synchronized (this) {
            if (gConnectionOpen) {
                startHidDispatcher(stack.getHidDispatcher());
            }
        }
    }

    /**
     * Stores the current display cursor.
     */
    @Override
    public void setDisplayCursor(PointerIcon cursor) {
        currentCursor = cursor;
    }

    @Override
    public void setExpander(Expander WDExpander) {
        expander = WDExpander;
    }

    @Override
    public void setHighThroughputExtractor(final HighThroughputExtractor highThroughputExtractor) {
        this.highThroughputExtractor = highThroughputExtractor;
        // Must be set before any write: writeBytes, sendVirtualWrites and handlePacketInitConnect
        // use the extractor, and the reducer is handed htContext.
        htContext = highThroughputExtractor.getContext();
    }

    private boolean displayPaused = false;

    /**
     * Asks the host to stop or resume sending display updates.
     */
    @Override
    public void setPauseDisplay(final boolean pause) {
        // Repeated calls with the same value send nothing, so the host only ever sees stop and
        // redisplay requests alternating.
        if (displayPaused == pause) return;

        if (pause) {
            writePacketStopRequest();
        } else {
            writePacketRedisplay();
        }
        displayPaused = pause;
    }

    /**
     * Sets the transportDriver parameter.
     */
    @Override
    public void setTransportDriver(final TransportDriver transportDriver) {
        this.transportDriver = transportDriver;
    }

    @Override
    public void setWriteStream(final WriteStream writeStream) {
        super.setWriteStream(writeStream);
    }

    /**
     * Kick off the ping thread
     */
    @Override
    public void startPingTimer() {
        // Each call creates and starts a new timer; close cancels only the one stored last.
        pingTimer = new TickThread(this, PING_DELAY, "ICA30WinstationDriver.PingTimer");
        pingTimer.start();
    }

    /**
     * Sends an extended mouse event with a wheel delta.
     *
     * @param buttons
     *            mouse buttons
     */
    @Override
    public void submitExtendedMouseData(int x, int y, int buttons, short delta) {
        // Wheel events skip chording and the button-up filter, but still update the shared
        // position that the mouse timer reads.
        CursorPosition mp = gMouPos;
        mp.setX(x);
        mp.setY(y);

        writePacketMouseExtended(mp, buttons, delta);
    }

    /**
     * Sends a mouse event, holding back button presses briefly to detect chording.
     *
     * @param buttons
     *            mouse buttons
     */
    @Override
    public final void submitMouseData(final int x, final int y, int buttons) {

        CursorPosition mp = gMouPos;
        mp.setX(x);
        mp.setY(y);

        // Drop a subsequent button up event to avoid duplicate up event.
        final int released = buttonUpFilter & buttons;
        // buttonUpFilter holds up bits to swallow after a chord. With filter 0x14, event 0x04
        // leaves the filter at 0x10 and sends nothing; event 0x10 then clears it and 0x40 is sent.
        if (released != 0) {
            buttons = (buttons - (buttons & buttonUpFilter)) | 0x40;
            buttonUpFilter ^= released;
            // Don't send this request if there are other buttons still filtered.
            if (0 != buttonUpFilter) {
                return;
            }

        } else if (buttons == 0x01 && !(null == mouseTimer)) {
            // plain moves are sent by the mouse timer
            return;
        }

        if (gChordingSupported) {
            // A press with a 0x0a bit is held for CHORD_TIME, and chordTimeout sends it unless
            // another press with different 0x0a bits arrives first. Held 0x02 followed by 0x0a is
            // sent as 0x20, and the following 0x04 and 0x10 up events are filtered.
            int isleft = buttons & 0x0a;
            synchronized (this) {
                if (isleft != 0) {
                    if (!waitingForChordingCheck) {
                        waitingForChordingCheck = true;
                        waitingX = x;
                        waitingY = y;
                        waitingFlags = buttons;
                        gMouseChordTimer = new TickThread(this, CHORD_TIME,
                                "WD Mouse Chording Check");
                        gMouseChordTimer.start();
                        return; // the event is sent when the chord timer expires
                    }

                    // If something changed
                    if (isleft != (waitingFlags & 0x0a)) {
                        waitingForChordingCheck = false;

                        final TickThread timer = gMouseChordTimer;
                        gMouseChordTimer = null;
                        if (null != timer) {
                            timer.cancel();
                        }
                        buttons = buttons - (buttons & 0x0a) | 0x20;
                        // skip the next button up events
                        buttonUpFilter = 0x14;
                    }
                } else {
                    // Any event without those bits sends a held press first, so the two keep their
                    // order.
                    if (waitingForChordingCheck) {
                        chordTimeout();
                    }
                }
            }
        }
        // Also reached by an event whose 0x0a bits match the held press; it is sent at once, and
        // the timer still sends the held one later.
        writePacketMouse(mp, buttons);
    }

    /**
     * Handles ticks from the virtual write, mouse, ping and chording timers.
     */
    @Override
    public final void tick(TickThread timer) {
        // Dispatches by reference identity; ticks from a timer no longer held in any of these
        // fields do nothing.
        if (timer == virtualWriteTimer) {
            sendVirtualWrites();
        } else if (timer == mouseTimer) {

            CursorPosition current = gLastMouSent;
            CursorPosition next = gMouPos;

            // Only send a move if the position changed
            if (current.getX() != next.getX() || current.getY() != next.getY()) {
                // Moves are coalesced: several submitMouseData moves within one tick produce one
                // move with button value 1 at the last position.
                writePacketMouse(gMouPos, 1);
                current.setX(next.getX());
                current.setY(next.getY());
            }
        } else if (timer == pingTimer) {
            if (null != channelMonitor) {
                channelMonitor.requestPing();
            }
        } else if (timer == gMouseChordTimer) {
            chordTimeout();
        }
    }

    /**
     * Compresses the given bytes together with pending virtual writes and sends them.
     *
     * @param b
     * @param off
     *            index of first byte in b
     * @param len
     *            number of bytes
     */
    synchronized void writeBytes(final byte[] b, final int off, final int len) {
        // Every outgoing command passes here, and sendVirtualWrites takes the same lock, so
        // commands and virtual writes never mix within one transmission buffer.
        final boolean lastResWasPartial = context.lastVirtualWriteWasPartial();
        // compression level 3 and higher has its own interrupt mechanism
        if (gExpanderLevel < 3) {
            // Below level 3, a virtual write left partial by the previous buffer sets
            // needToSendInterrupt in the context handed to the reducer; otherwise the flag is
            // cleared.
            if (lastResWasPartial) {
                context.setNeedToSendInterrupt(true);
            } else {
                context.setNeedToSendInterrupt(false);
            }
        }
        // At any level, a partial virtual write also marks it to be resumed.
        if (lastResWasPartial) {
            context.setNeedToResumeVirtualWrite(true);
        }

        int transmissionBufferSize = getMaximumTransmissionBufferSize();
        byte[] transmissionBuffer = new byte[transmissionBufferSize];

        int bytesReserved = highThroughputExtractor.getMaximumOverheadBytes();
        RedExOutputBuffer redexOutput = new RedExOutputBuffer(transmissionBuffer, bytesReserved,
                transmissionBufferSize - bytesReserved);

        // The command bytes and the pending virtual writes are compressed into one buffer; the
        // header and output steps then match sendVirtualWrites.
        boolean savePartial = reducer.compressData(b, off, len, virtualWrites, redexOutput, context,
                htContext);

        // remember whether the last write was only partially sent
        context.setLastVirtualWriteWasPartial(savePartial);

        int bytesToWrite = redexOutput.getLength();

        int newOffset = highThroughputExtractor.addHeader(transmissionBuffer, bytesReserved,
                bytesToWrite, context);

        virtualWrites.compact();

        outputBytes(transmissionBuffer, newOffset, bytesToWrite + (bytesReserved - newOffset));
    }

    @Override
    public void writeCachePacket(byte[] data) {
        writeCachePacket(data, data.length);
    }

    /**
     * Writes out CharacterKey to the host
     */
    @Override
    public void writeCharacterKey(final char key, final boolean isKeyDown) {
        short Char;

        // At EUKS key-down, a non-ASCII key with getIcakeyPressedFlag set is sent as a down/up
        // pair, with 0xFF01-0xFF5E shifted down by 65248 (0xFF21 becomes 0x0041); without that
        // flag it is sent as one injection event. Every other key goes as a down/up pair.
        if (euks && isKeyDown && !isAscii(key)) {
            if (WDInputDriverFilter.getIcakeyPressedFlag()) {
                // full-width ASCII variants are sent as their half-width forms
                short k = (short) (key <= 0xff5e && key >= 0xff01 ? fullwidth2Halfwidth(key) : key);
                writePacketKeyboardUnicode(k, KEY_DOWN_FLAG);
                writePacketKeyboardUnicode(k, KEY_UP_FLAG);
            } else {
                writePacketKeyboardUnicode((short) key, INJECTION_FLAG);
            }
        } else {
            Char = (short) key;
            writePacketKeyboardUnicode(Char, KEY_DOWN_FLAG);
            writePacketKeyboardUnicode(Char, KEY_UP_FLAG);
        }
    }

    /**
     * Writes the data which gets sent to the Host in this driver's InitResponse.
     */
    @Override
    public void writeInitResponseBody(final OffsetPatchStream buf) {
        super.writeInitResponseBody(buf);

        // ReDEx fields are the reduction exponent, the expansion exponent, a zero word and the
        // level; getReductionBufferSize may zero gReducerPow2 here when the level is below 3.
        if (gRedExEnabled) {
            buf.write(getReductionBufferSize());
            buf.write(getExpansionBufferSize());
            LittleEndianCodec.writeInt16(buf, 0);
            LittleEndianCodec.writeInt16(buf, gExpanderLevel);
        }

        // Capability bytes follow as a length word and a fixup; an empty byte array is still sent
        // as a single zero fixup byte.
        if (gCapabilityEnabled && gWDCapabilities.size() != 0) {
            byte[] capabilities = gWDCapabilities.getWDBytes();
            LittleEndianCodec.writeInt16(buf, capabilities.length);
            if (capabilities.length == 0) {
                buf.addShortFixupByte((byte) 0);
            } else {
                buf.addShortFixup(capabilities);
            }
        }
    }

    public void writeKeyCharFromHub(short keyChar, int bFlags) {
        writePacketKeyboardUnicode(keyChar, bFlags);
    }

    /**
     * Writes out the mouse coordinates to the host.
     */
    public void writePacketMouse(CursorPosition coord, int buttons) {

        // Do not deliver any input if the user input is disabled
        if (!userInputEnabled) return;

        final int x = coord.getX();
        final int y = coord.getY();

        final byte[] packet = mousePacket;

        // Shared packet array: x and y are cut to 16 bits and written little-endian, and buttons
        // are cut to one byte.
        packet[1] = (byte) x;
        packet[2] = (byte) (x >> 8);
        packet[3] = (byte) y;
        packet[4] = (byte) (y >> 8);
        packet[5] = (byte) buttons;

        writeBytes(packet, 0, packet.length);

        // Each input event lets the channel monitor send a ping that is waiting.
        if (null != channelMonitor) {
            channelMonitor.sendPingIfReady();
        }

        interactiveMode = true;
        // Press bits are 0x02, 0x08 and 0x20, and each release bit sits one place above its press
        // bit, so event 0x04 clears 0x02; dontResetInteractiveMode stays true until every button
        // is released.
        pressedMouseButtons |= buttons & 0x2a; // record pressed buttons
        pressedMouseButtons &= ~((buttons & 0x54) >> 1); // clear released buttons
        dontResetInteractiveMode = (pressedMouseButtons != 0);
    }

    /**
     * Writes out the extended mouse coordinates to the host.
     */
    public void writePacketMouseExtended(CursorPosition coord, int buttons, short delta) {

        // Do not deliver any input if the user input is disabled
        if (!userInputEnabled) return;

        final int x = coord.getX();
        final int y = coord.getY();

        final byte[] packet = extendedMousePacket;

        packet[3] = (byte) x;
        packet[4] = (byte) (x >> 8);
        packet[5] = (byte) y;
        packet[6] = (byte) (y >> 8);
        packet[7] = (byte) buttons;
        packet[8] = (byte) (delta);
        packet[9] = (byte) (delta >> 8);

        writeBytes(packet, 0, packet.length);

        if (null != channelMonitor) {
            channelMonitor.sendPingIfReady();
        }

        interactiveMode = true;
    }

    @Override
    public void writePacketPingNOP() {
        writeBytes(new byte[] {PACKET_CHANNEL_MONITORING, 1, MONITOR_PING_NOP}, 0, 3);
    }

    @Override
    public void writePacketPingRequest(int lastLatency, int averageLatency) {
        // Length 9 covers the type and two little-endian 32-bit latencies, 11 bytes in all.
        writeBytes(new byte[] {PACKET_CHANNEL_MONITORING, 9, MONITOR_PING_REQUEST,
                (byte) lastLatency, (byte) (lastLatency >> 8), (byte) (lastLatency >> 16), (byte) (lastLatency >> 24),
                (byte) averageLatency, (byte) (averageLatency >> 8), (byte) (averageLatency >> 16), (byte) (averageLatency >> 24)}, 0, 11);
    }

    @Override
    public void writePacketPingResponse() {
        writeBytes(new byte[] {PACKET_CHANNEL_MONITORING, 1, MONITOR_PING_RESPONSE}, 0, 3);
    }

    /**
     * Writes a redraw request for the given rectangle.
     */
    @Override
    public final void writePacketRedraw(final int x, final int y, final int width, final int height) {
        if (gWriteStream == null) return;
        final byte[] packet = new byte[9];
        // Command 6 with length 6, then left/top and right/bottom as 12-bit pairs of three bytes
        // each; x 100, y 50 gives 0x64, 0x20, 0x03, and right and bottom are x + width and y +
        // height.
        packet[0] = 6;
        packet[1] = (byte) (6);
        packet[2] = (byte) (6 >> 8);

        final int right = width + x;
        final int bottom = height + y;
        packet[3] = (byte) x;
        packet[4] = (byte) ((x >> 8 & 0x00F) | y << 4);
        packet[5] = (byte) (y >> 4);
        packet[6] = (byte) (right);
        packet[7] = (byte) ((right >> 8 & 0x00F) | bottom << 4);
        packet[8] = (byte) (bottom >> 4);

        writeBytes(packet, 0, packet.length);
    }

    @Override
    public void writePacketSetLed(byte bitmap) {

        printLedState("Sending LEDs ", bitmap);
        // The flag is set before the stream check, so even a reply that is never sent stops
        // handlePacketSetLed from answering again.
        sentOurLeds = true;
        if (gWriteStream == null) return;

        final byte[] packet = {PACKET_SET_LED, bitmap};

        writeBytes(packet, 0, packet.length);
    }

    /**
     * Send a keyboard update for a "special key".
     *
     * @param keyCode
     *            the key code
     * @param bFirst
     *            true if the key is pressed down
     */
    @Override
    public void writeSpecialKey(short keyCode, boolean bFirst) {
        // A press sends flags 2 and a release sends 3 (KEY_UP_FLAG | SPECIAL_KEY_FLAG).
        writePacketKeyboardUnicode(keyCode, (!bFirst ? 1 : KEY_DOWN_FLAG) | SPECIAL_KEY_FLAG);
    }

    /**
     * Sends a special key press followed by its release.
     */
    @Override
    public void writeSpecialKeyUpDown(short vkey) {
        this.writeSpecialKey(vkey, true);
        this.writeSpecialKey(vkey, false);
    }

    @Override
    public void writeCachePacket(byte[] data, int length) {
        // Without a write stream the packet is dropped without any notice.
        if (gWriteStream == null) return;
        writeBytes(data, 0, length);
    }

    @Override
    public final int getClientSerialNumber() {
        return WD_CLIENTSERIALNUMBER;
    }

    @Override
    public final boolean isGraphicsEnabled() {
        return WD_GRAPHICSENABLED;
    }

    @Override
    public final boolean isMouseEnabled() {
        return WD_MOUSEENABLED;
    }

    @Override
    public final void initializeKeyboardState() {
    }

    @Override
    public void pingReceived(WinstationDriver driver) {
    }

    @Override
    public final void virtualFlush(int channel) {
    }

    private char fullwidth2Halfwidth(char in) {
        // 65248 is 0xFEE0, which maps 0xFF01-0xFF5E onto 0x21-0x7E; writeCharacterKey checks that
        // range before calling.
        return (char) (in - 65248);
    }

    private final void handlePacketBeep(int duration, int freq) {
    }

    /**
     * Covers 0x1F to 0x7F inclusive, so control characters below 0x1F count as non-ASCII here.
     */
    private boolean isAscii(char c) {
        return c <= 0x7f && c >= 0x1f;
    }

    /**
     * Read from the profile in setupKeyboard and passed to both layout-code lookups.
     */
    private boolean keyboardSyncEnable = false;

    /**
     * Set when discovery completes with resize enabled, and cleared once the resize packet has
     * been sent.
     */
    private boolean sendBufferResize = false;

    private boolean wdCredentialSent = false;

    /**
     * The single listener set by sendPingRequest; pingReceived forwards to it.
     */
    private PingListener listener = null;
    TickThread pingTimer;

    /**
     * Together with waitingX, waitingY and waitingFlags this holds the press that submitMouseData
     * keeps back until chordTimeout sends it.
     */
    private volatile boolean waitingForChordingCheck = false;

    private int waitingX;

    private int waitingY;

    private int waitingFlags;

    private int buttonUpFilter = 0;

    private boolean zlActive = false;

    private void printLedState(String desc, byte bitmap) {
    }

}
