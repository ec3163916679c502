/*
 * Builds and runs the client side of a remote session as a stack of loadable modules: one
 * winstation driver, one transport driver, a chain of protocol drivers and a set of virtual
 * drivers, including partner drivers. The constructor resolves profile module names to class
 * names, loads each module through its package's CanLoad gate, then links the read path
 * (transport, protocol drivers, high-throughput extractor, expander, dispatcher, winstation read
 * stream) and the reverse write path. Modules are then scanned for app launchers, a display query,
 * a logout requester and a resolution changer, which later public calls use. startSession must
 * follow construction; attachContext hands the Android context to the drivers kept in fields.
 * Session state events go through a shared dispatcher that this stack also listens to, and these
 * drive a small display-state machine whose changes can be refused by display listeners.
 */
package com.pelvaro.hdx.client.session;

import android.content.Context;

import app.cas.events.CasEventHandler;
import app.featureflag.FeatureFlagManager;
import app.input.InputChain;
import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import logon.LogonDialogCallback;
import display.DeviceUtils;
import geometry.DimSize;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.DetailedCanLoad;
import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.td.tcp.TCPTransportDriver;
import com.pelvaro.client.module.vd.AppLauncher;
import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;
import com.pelvaro.client.module.vd.ResolutionChanger;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.audio.AudioVirtualDriver;
import com.pelvaro.client.module.vd.audio.AudioVirtualDriverV2;
import com.pelvaro.client.module.vd.cdm.CDMVirtualDriver;
import com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver;
import com.pelvaro.client.module.vd.cvc.CTLVirtualDriver;
import com.pelvaro.client.module.vd.euem.EuemVirtualDriver;
import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver;
import com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost;
import com.pelvaro.client.module.vd.multitouch.MTVirtualDriver;
import com.pelvaro.client.module.vd.nsap.NSAPVirtualDriver;
import com.pelvaro.client.module.vd.scard.SCardVirtualDriver;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.tui.TuiVirtualDriver;
import com.pelvaro.client.module.vd.twi.TWIVirtualDriver;
import com.pelvaro.client.module.vd.usb.USBVirtualDriver;
import com.pelvaro.client.module.vd.vcsdk.PartnerServiceHelper;
import com.pelvaro.client.module.vd.vcsdk.PartnerVirtualDriver;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WDDispatcher;
import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.module.wd.ica30.NativeCodeWD;
import com.pelvaro.hdx.client.ActionEvent;
import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.capability.Capability;
import com.pelvaro.hdx.client.capability.ServerVersionCap;
import com.pelvaro.hdx.client.gui.GraphView;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.gui.ClientCallbacks;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.SessionStatsOverlay;
import com.pelvaro.hdx.client.icaprofile.IcaProfileReader;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.LocalizableException;
import com.pelvaro.util.CPUFeatureHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

public class IcaSessionStack implements SessionStateListener, ActionListener {
    /**
     * A distinct instance, compared by reference in buildStack, so only the value returned by
     * encryptionDriverName marks a protocol driver to leave out; no other string can be the same
     * object.
     */
    private static final String EMPTY_NAME = new String();
    /**
     * Full class names that findDriverByClass matches, ignoring case, against the loaded virtual
     * drivers.
     */
    private static String CTL_DRIVER_CLASS = "com.pelvaro.client.module.vd.cvc.CTLVirtualDriver";
    private static String CDM_DRIVER_CLASS = "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver";

    /**
     * Simple class names with a flag: a listed module whose flag is false skips the CanLoad check
     * in canLoadModule, while a module whose flag is true, or one not listed, must pass it.
     */
    private static final NamedToggleEntry[] KNOWN_MODULES = {new NamedToggleEntry("AudioVirtualDriver", true),
            new NamedToggleEntry("AudioVirtualDriverV2", true), new NamedToggleEntry("CDMVirtualDriver", true),
            new NamedToggleEntry("CTLVirtualDriver", false), new NamedToggleEntry("EncryptProtocolDriver", false),
            new NamedToggleEntry("ICA30WinstationDriver", false), new NamedToggleEntry("RFrameProtocolDriver", false),
            new NamedToggleEntry("SecureICAProtocolDriver", true), new NamedToggleEntry("TCPTransportDriver", false),
            new NamedToggleEntry("ThinwireVirtualDriver", false), new NamedToggleEntry("TWIVirtualDriver", false),
            new NamedToggleEntry("TuiVirtualDriver", false), new NamedToggleEntry("ClipboardVirtualDriver", true),
            new NamedToggleEntry("MultiMediaVirtualDriver", true), new NamedToggleEntry("MRVirtualDriver", false),
            new NamedToggleEntry("LocationAndSensorVirtualDriver", false), new NamedToggleEntry("MTVirtualDriver", true),
            new NamedToggleEntry("SCardVirtualDriver", true), new NamedToggleEntry("ImeVirtualDriver", true),
            new NamedToggleEntry("USBVirtualDriver", true), new NamedToggleEntry("EuemVirtualDriver", true),
            new NamedToggleEntry("NSAPVirtualDriver", true)};
    /**
     * Null until attachContext; reportLogonDetail does nothing while it is null, and
     * launch-failure reports receive whatever it holds.
     */
    private Context context;

    /**
     * Dispatchers for GUI generated events..
     */
    private InputChain hidDispatcher;

    /**
     * The drivers kept in the fields below are picked out by class name in buildStack so that
     * attachContext and the public methods can reach them directly.
     */
    private ThinwireVirtualDriver thinwireDriver;
    private TuiVirtualDriver tuiDriver;
    private MRVirtualDriver mrDriver;
    private LocationAndSensorVirtualDriver locationSensorDriver;
    private MultiMediaVirtualDriver multiMediaDriver;
    private SCardVirtualDriver scardDriver;
    private MTVirtualDriver multitouchDriver;
    private ImeVirtualDriver imeDriver;
    private EuemVirtualDriver euemDriver;
    private NSAPVirtualDriver nsapDriver;
    private LogoutRequester logoutRequester;
    private ResolutionChanger resolutionChanger;
    private DisplayQuery displayQuery;
    private WinstationDriver winstationDriver;
    private TransportDriver transportDriver;
    /**
     * Capacity may exceed protocolDriverCount when profile entries are skipped; only the first
     * protocolDriverCount slots are loaded.
     */
    private ProtocolDriver[] protocolDrivers;
    /**
     * Packed at the front up to virtualDriverCount; loadDependents may grow it, partner drivers
     * are appended, and joinAndInterruptDrivers nulls the slots of drivers that have finished.
     */
    private VirtualDriver[] virtualDrivers;

    /**
     * Number of loaded elements in protocolDrivers.
     */
    private int protocolDriverCount;

    /**
     * Number of loaded elements in virtualDrivers.
     */
    private int virtualDriverCount;

    /**
     * Deals with the notion of registered listeners for state change events.
     */
    private SessionStateDispatcher sessionStateListeners = new SessionStateDispatcher();

    private AudioVirtualDriver audioDriver;
    private USBVirtualDriver usbDriver;
    private AudioVirtualDriverV2 audioDriverV2;
    private ClipboardVirtualDriver clipboardDriver;
    /**
     * Offered each display state change first and notified only when no listener refuses it (see
     * setDisplayState).
     */
    private DisplayStateMulticaster displayStateListeners = new DisplayStateMulticaster();

    private SessionConfig sessionInfo;
    /**
     * Created in the constructor before buildStack and placed between the last protocol driver and
     * the expander by wireHighThroughput.
     */
    private HighThroughputExtractor extractor;

    /**
     * Stored before buildStack so that getAllModules, and thus registerModules, includes it as the
     * last module.
     */
    private UserInterface userInterface;

    /**
     * Starts at 0; the code moves it between 1, 2 and 3 through updateDisplayState and
     * onStateChanged.
     */
    private int displayState = 0;

    /**
     * Signals its observers when the server name is stored.
     */
    private ChangeNotifier observable = new ChangeNotifier();
    /**
     * Volatile so the checks in buildStack, which runs from the constructor without a lock, see a
     * cancel set by another thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Set by markReconnectRequested; lets updateDisplayState move from state 1 to 3 when the
     * session is neither TWI nor shared.
     */
    private boolean reconnectRequested = false;

    private boolean ready = false;
    /**
     * Guards releaseProgress so the progress indicator is dismissed through onReady at most once.
     */
    private volatile boolean progressActive = true;
    private Session launchInfo;

    /**
     * Kept in descending AppLauncher priority by addAppLauncher; launchApp tries them in this
     * order.
     */
    private Vector appLaunchers = new Vector<>();

    /**
     * Raw bytes per descriptor as received; getServerValue decodes them on each read.
     */
    private Hashtable serverValues = new Hashtable<>();

    /**
     * Partner drivers that initialized without error; they are also appended to virtualDrivers.
     */
    private List<PartnerVirtualDriver> partnerDrivers = new ArrayList<>();

    private ServerVersionCap serverVersion;

    /**
     * Whether the native winstation driver is used.
     */
    private final boolean nativeWinstation;

    /**
     * Supplies the client callbacks for progress, the display view and the session logger.
     */
    private SessionComponents display;
    private boolean twiMode;
    /**
     * Taken from the profile's full-screen setting; chooses display state 3 over 1 when the
     * connection is established.
     */
    private boolean sharedSession;
    private String sessionSharingKey;

    /**
     * Sends the launch-success event once logon details are known and the failure events from
     * reportLaunchFailure.
     */
    private CasEventHandler sessionLogger = new CasEventHandler();

    /**
     * serverName, userName and domainName cache logon details as they arrive so the launch-success
     * event can be sent when all three are known.
     */
    private String serverName = null;

    private String userName = null;

    private String domainName = null;

    /**
     * Cleared after the launch-success event is sent so it is sent only once per stack.
     */
    private boolean logonPending = true;

    /**
     * Progress is shown before the stack is built and dismissed if building fails. The user
     * interface is stored before buildStack so that registerModules sees it.
     */
    IcaSessionStack(String transport, String winstation, String[] protocols, NamedToggle[] virtuals, UserInterface ui,
            PropertySource properties, SessionComponents disp, AutoReconnector autoReconnector, SessionConfig ctx)
            throws LocalizableException, ConnectCancelledException {
        // Read before buildStack because loadWinstationDriver uses it to choose the native
        // winstation driver.
        nativeWinstation = ReceiverConfigManager.getSettings().getNativeStack();
        this.display = disp;
        sessionInfo = ctx;
        extractor = new HighThroughputExtractor();
        /* Start stack progress indicator */
        ClientCallbacks callbacks = display.getCallbacks();
        // Callbacks can be null; every progress update in this class checks for that.
        if (callbacks != null) {
            callbacks.onSessionStarted(this);
            callbacks.setConnected(false);
            callbacks.onDisconnected();
            callbacks.onTerminated(1, LocalizedStrings.getBundle().getString("ENG_PROGRESS_BUILDING"));
        }
        // Only these two exception types dismiss the progress indicator before being rethrown; any
        // other exception leaves it showing.
        try {
            userInterface = ui;
            buildStack(transport, winstation, protocols, virtuals, properties, autoReconnector);
        } catch (LocalizableException e) {
            releaseProgress();
            throw e;
        } catch (ConnectCancelledException e) {
            releaseProgress();
            throw e;
        }

        // Registered only after a successful build, so this stack receives the state events that
        // onConnectionEstablished dispatches and turns them into display states.
        addSessionListener(this);

        // TWI mode needs both the profile flag and DeviceUtils.isInvalidPlatform() to be true.
        twiMode = PropertySource.PropertyReader.getBoolean(properties, "TWIMode", false) && DeviceUtils
                .isInvalidPlatform();

        sharedSession = IcaProfileReader.isFullScreenDesired(properties);
        sessionSharingKey = PropertySource.PropertyReader.getString(properties, "SessionSharingKey", null);
    }

    private String readUserName() {
        return getServerValue("CTXUSRN");
    }

    /**
     * Scans the whole array, not just the loaded count, and returns the first driver whose full
     * class name matches, ignoring case, or null when there is none or before the stack is built.
     */
    private VirtualDriver findDriverByClass(String driverName) {
        if (virtualDrivers == null) {
            return null;
        }
        for (VirtualDriver v : virtualDrivers) {
            if (v != null && v.getClass().getName().equalsIgnoreCase(driverName)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Decides whether a module should be loaded at all: true to load, false to leave it out, or an
     * exception when it should load but cannot. The CanLoad object must extend BaseCanLoad and
     * gets the session config before shouldLoad and isLoadable are asked.
     */
    private static boolean canLoadModule(String moduleClass, PropertySource properties, SessionConfig ctx)
            throws ModuleLoadException, JavaLibraryNotFoundException {
        // Known modules that are not flagged need no CanLoad check.
        String className = moduleClass.substring(moduleClass.lastIndexOf(".") + 1);
        // For example "com.pelvaro.client.module.td.tcp.TCPTransportDriver" gives
        // "TCPTransportDriver", which is listed with false, so the method returns true without any
        // CanLoad check.
        NamedToggleEntry entry = findKnownModule(className);
        if (entry != null && !entry.enabled) {
            return true;
        }
        // Load the associated CanLoad object for this module.
        String packagePath = moduleClass.substring(0, moduleClass.lastIndexOf("."));
        // An empty package, from a name that starts with its only dot, cannot name a CanLoad class
        // and is rejected.
        if (packagePath == null || packagePath.length() == 0) {
            throw new ModuleLoadException(moduleClass);
        }
        // The CanLoad class is expected in the same package as the module, for example
        // "com.pelvaro.client.module.vd.usb.CanLoad".
        String canLoadClass = packagePath + ".CanLoad";
        try {
            // Loaded by reflection, so a package without a CanLoad class ends in the general
            // handlers below as a ModuleLoadException.
            Object canLoadPrototype = Class.forName(canLoadClass).newInstance();
            if (!(canLoadPrototype instanceof BaseCanLoad)) {
                throw new ModuleLoadException(moduleClass);
            }
            BaseCanLoad canLoad = (BaseCanLoad) canLoadPrototype;
            canLoad.setCtxSessionInfo(ctx);
            // A false answer from shouldLoad is not an error: loadModule then returns null, which
            // buildStack treats as an optional virtual driver left out.
            if (!canLoad.shouldLoad(properties)) {
                return false;
            }
            // Loadable-but-unavailable is an error; a DetailedCanLoad reason turns it into
            // JavaLibraryNotFoundException so the caller gets that reason.
            if (!canLoad.isLoadable()) {
                if (canLoad instanceof DetailedCanLoad) {
                    String reason = ((DetailedCanLoad) canLoad).getReasonForFailure();
                    if (reason != null) {
                        throw new JavaLibraryNotFoundException(reason);
                    }
                }
                throw new ModuleLoadException(moduleClass);
            }
        } catch (ClassFormatError e) {
            throw new ModuleLoadException(e);
        } catch (JavaLibraryNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ModuleLoadException(e);
        } catch (NoClassDefFoundError e) {
            throw new ModuleLoadException(e);
        }
        return true;
    }

    private final static void attachConsumer(DataProvider provider, DataConsumer consumer) {
        provider.setDataConsumer(consumer);
    }

    private final static void attachWriteStream(WriteStreamUser user, WriteStream dataSource) {
        user.setWriteStream(dataSource);
    }

    /**
     * Builds the read path after the last protocol driver: provider, extractor, expander,
     * dispatcher, then the WDStream the winstation driver reads from; the winstation driver also
     * gets references to the extractor and expander, and the extractor to the dispatcher.
     */
    private final static void wireHighThroughput(DataProvider source, WinstationDriver wd,
            HighThroughputExtractor wires) {
        WDStream wds = new WDStream();
        WDDispatcher dispatcher = new WDDispatcher(wd);
        Expander expander = new Expander();
        wires.setDispatcher(dispatcher);
        source.setDataConsumer(wires);
        wires.setDataConsumer(expander);
        wd.setHighThroughputExtractor(wires);
        expander.setDataConsumer(dispatcher);
        dispatcher.setDataConsumer(wds);
        wd.setReadStream(wds);
        wd.setExpander(expander);
    }

    /**
     * The winstation driver writes into the given stream, which is the last protocol driver or,
     * with none loaded, the transport driver itself.
     */
    private final static void attachWinstationWriteStream(WriteStream protocolDriver, WinstationDriver wd,
            HighThroughputExtractor htworker) {
        wd.setWriteStream(protocolDriver);
    }

    /**
     * Returns null when canLoadModule says the module should not load; otherwise returns the
     * instance after initialize(properties) has run.
     */
    private LoadableICAModule loadModule(String moduleClass, PropertySource properties)
            throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
        LoadableICAModule module = null;
        if (canLoadModule(moduleClass, properties, sessionInfo)) {
            Class classDefn = null;
            try {
                classDefn = Class.forName(moduleClass);
            } catch (ClassNotFoundException e) {
                throw new ModuleLoadException(e);
            } catch (ClassFormatError e) {
                throw new ModuleLoadException(e);
            }
            module = instantiateModule(classDefn);
            // A virtual driver gets the session config before initialize so initialize can use it.
            try {
                if (module instanceof VirtualDriver) {
                    ((VirtualDriver) module).setSessionInfo(sessionInfo);
                }
                module.initialize(properties);
            } catch (RuntimeException e) {
                throw new FatalModuleException(e, module);
            } catch (ModuleException e) {
                throw new ModuleLoadException(e);
            } catch (UnsatisfiedLinkError e) {
                // A driver whose native library is missing fails to load, as a missing class does
                // in canLoadModule: an optional driver is then left out of the stack.
                throw new ModuleLoadException(e);
            }
        }
        return module;
    }

    /**
     * Exact, case-sensitive match on the simple class name; null when the module is not listed.
     */
    private static NamedToggleEntry findKnownModule(String name) {
        for (int i = 0; i < KNOWN_MODULES.length; i++) {
            if (KNOWN_MODULES[i].name.equals(name)) {
                return KNOWN_MODULES[i];
            }
        }
        return null;
    }

    /**
     * Needs a public no-argument constructor; every reflective failure, including a class that is
     * not a LoadableICAModule, becomes ModuleLoadException.
     */
    private LoadableICAModule instantiateModule(Class type) throws ModuleLoadException {
        LoadableICAModule module = null;
        try {
            module = (LoadableICAModule) (type.newInstance());
        } catch (ClassCastException e) {
            throw new ModuleLoadException(e);
        } catch (IllegalArgumentException e) {
            throw new ModuleLoadException(e);
        } catch (IllegalAccessException e) {
            throw new ModuleLoadException(e);
        } catch (InstantiationException e) {
            throw new ModuleLoadException(e);
        }
        return module;
    }

    private ProtocolDriver loadProtocolDriver(String moduleClass, PropertySource properties)
            throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
        LoadableICAModule module = loadModule(moduleClass, properties);
        // Unlike virtual drivers, a protocol driver cannot be left out by its CanLoad gate; a null
        // result is an error here. The only way to skip one is the EMPTY_NAME name from
        // encryptionDriverName.
        if (module == null) {
            throw new ModuleLoadException(new Exception("Unable to load module for " + moduleClass));
        }
        ProtocolDriver pd = null;
        try {
            pd = (ProtocolDriver) module;
        } catch (ClassCastException e) {
            throw new ModuleLoadException(e);
        }
        return pd;
    }

    /**
     * Loads the winstation, transport, protocol and virtual drivers and connects their data streams.
     */
    private void buildStack(String transport, String winstation, String[] protocols, NamedToggle[] virtuals,
            PropertySource properties, AutoReconnector autoReconnector)
            throws LocalizableException, ConnectCancelledException {
        String infoMsg = "udt mode is: " + PropertySource.PropertyReader
                .getString(properties, "HDXoverUDP", "off");
        Logger2.info("ICAStack.makeStack", infoMsg);

        if (cancelled) {
            /*
             * This is checked before and after each significant section and throughout
             * code that can take significant time.
             */
            throw new ConnectCancelledException();
        }
        // Names from the profile are mapped to full class names first; mapModuleName returns null
        // for any name it does not list.
        String fullName = resolveModuleName(winstation, properties);
        try {
            winstationDriver = loadWinstationDriver(fullName, properties, autoReconnector);
        } catch (ModuleLoadException e) {
            throw new StackException("Couldn't create the WinstationDriver (" + fullName + ")", e, "EXC_FATAL_STACK",
                    true);
        }
        if (cancelled) {
            throw new ConnectCancelledException();
        }
        fullName = resolveModuleName(transport, properties);
        try {
            transportDriver = loadTransportDriver(fullName, properties, autoReconnector);
        } catch (ModuleLoadException e) {
            throw new StackException("Couldn't create the TransportDriver (" + fullName + ")", e, "EXC_FATAL_STACK",
                    true);
        }
        if (cancelled) {
            throw new ConnectCancelledException();
        }
        // i counts filled slots and j the profile entries; a skipped entry steps i back so loaded
        // drivers stay packed. Example: protocols {"Encrypt", "RFrame"} with encryption level 0
        // gives EMPTY_NAME for Encrypt, i returns to 0, RFrame lands in slot 0 and
        // protocolDriverCount ends at 1.
        protocolDriverCount = protocols.length;
        protocolDrivers = new ProtocolDriver[protocolDriverCount];
        int i, j;
        for (j = 0, i = 0; j < protocols.length; ++j, ++i) {
            fullName = resolveModuleName(protocols[j], properties);
            if (fullName == EMPTY_NAME) {
                i--;
                protocolDriverCount--;
            } else {
                try {
                    protocolDrivers[i] = loadProtocolDriver(fullName, properties);
                } catch (ModuleLoadException e) {
                    String exceptionString = "EXC_FATAL_STACK";
                    // A failure of the SecureICA driver gets its own message key so the user is
                    // told the encryption library is not available.
                    if (fullName.equals("com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver")) {
                        exceptionString = "EXC_SICA_LIBRARY_NOT_AVAILABLE";
                    }
                    throw new StackException("Couldn't create a necessary ProtocolDriver (" + fullName + ")", e,
                            exceptionString, true);
                }
            }
            if (cancelled) {
                throw new ConnectCancelledException();
            }
        }
        // Same packing as the protocol loop: a driver whose gate says no, or an optional one that
        // fails to load, is dropped by stepping i and virtualDriverCount back.
        virtualDriverCount = virtuals.length;
        virtualDrivers = new VirtualDriver[virtualDriverCount];
        for (j = 0, i = 0; j < virtuals.length; ++j, ++i) {
            fullName = resolveModuleName(virtuals[j].name, properties);
            try {
                virtualDrivers[i] = loadVirtualDriver(fullName, properties, winstationDriver);
                if (virtualDrivers[i] != null) {
                    if (fullName.equals("com.pelvaro.client.module.vd.twi.TWIVirtualDriver")) {
                        TWIVirtualDriver twiVirtualDriver = (TWIVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.audio.AudioVirtualDriver")
                            || fullName.equals("com.pelvaro.client.module.vd.audio.AudioVirtualDriverV2")) {
                        // The same flag chose the audio class in mapModuleName, so this cast
                        // matches the driver actually loaded.
                        if (isAudioV2Enabled()) {
                            audioDriverV2 = (AudioVirtualDriverV2) virtualDrivers[i];
                        } else {
                            audioDriver = (AudioVirtualDriver) virtualDrivers[i];
                        }
                    } else if (fullName.equals("com.pelvaro.client.module.vd.tui.TuiVirtualDriver")) {
                        tuiDriver = (TuiVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver")) {
                        clipboardDriver = (ClipboardVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.usb.USBVirtualDriver")) {
                        usbDriver = (USBVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver")) {
                        multiMediaDriver = (MultiMediaVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver")) {
                        mrDriver = (MRVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.scard.SCardVirtualDriver")) {
                        scardDriver = (SCardVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver")) {
                        locationSensorDriver = (LocationAndSensorVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver")) {
                        thinwireDriver = (ThinwireVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.multitouch.MTVirtualDriver")) {
                        multitouchDriver = (MTVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.ime.ImeVirtualDriver")) {
                        imeDriver = (ImeVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.euem.EuemVirtualDriver")) {
                        euemDriver = (EuemVirtualDriver) virtualDrivers[i];
                    } else if (fullName.equals("com.pelvaro.client.module.vd.nsap.NSAPVirtualDriver")) {
                        nsapDriver = (NSAPVirtualDriver) virtualDrivers[i];
                    }
                } else {
                    i--;
                    virtualDriverCount--;
                }
            } catch (ModuleLoadException e) {
                // The entry's enabled flag makes a load failure fatal; without it the failing
                // driver is left out.
                if (virtuals[j].enabled) {
                    throw new StackException("Couldn't create a necessary VirtualDriver (" + fullName + ")", e,
                            "EXC_FATAL_STACK", true);
                }
                i--;
                virtualDriverCount--;
            }
            if (cancelled) {
                throw new ConnectCancelledException();
            }
        }
        try {
            loadDependents(properties);
        } catch (ModuleLoadException e) {
        }

        // Partner drivers are added after loadDependents ran, so their dependents are not resolved
        // here; one whose initialize throws is logged and skipped.
        Collection<PartnerVirtualDriver> partners = PartnerServiceHelper.getPartnerVirtualDrivers();
        if (!partners.isEmpty()) {
            for (PartnerVirtualDriver partnerVD : partners) {
                try {
                    partnerVD.initialize(properties);
                } catch (ModuleException e) {
                    Logger2.warn("[ICAStack]", "partnerVD.initialize(profile) throw exception!", e);
                    continue;
                }
                partnerVD.addSessionStateListener(sessionStateListeners);
                partnerVD.setStack(this);
                partnerVD.setDisplay(display);
                partnerDrivers.add(partnerVD);
            }
            // Sized exactly to the loaded drivers plus the partners, and partners are copied after
            // the last loaded slot.
            VirtualDriver[] newVirtualDrivers = new VirtualDriver[virtualDriverCount + partnerDrivers.size()];
            System.arraycopy(virtualDrivers, 0, newVirtualDrivers, 0, virtualDriverCount);
            for (int k = 0; k < partnerDrivers.size(); k++) {
                newVirtualDrivers[virtualDriverCount] = partnerDrivers.get(k);
                virtualDriverCount++;
            }
            virtualDrivers = newVirtualDrivers;
        }

        /* Connect data streams. */
        DataProvider lastProvider = transportDriver;
        // Read path: the transport feeds the first protocol driver, each protocol driver feeds the
        // next, and the last one feeds the high-throughput chain; with no protocol drivers the
        // transport feeds the chain directly.
        for (i = 0; i < protocolDriverCount; i++) {
            attachConsumer(lastProvider, protocolDrivers[i]);
            lastProvider = protocolDrivers[i];
        }
        wireHighThroughput(lastProvider, winstationDriver, extractor);
        // Write path runs the other way: each protocol driver writes into the previous one, the
        // first into the transport.
        WriteStream lastConsumer = transportDriver;
        for (i = 0; i < protocolDriverCount; i++) {
            attachWriteStream(protocolDrivers[i], lastConsumer);
            lastConsumer = protocolDrivers[i];
        }
        attachWinstationWriteStream(lastConsumer, winstationDriver, extractor);
        /* Let's the WD access the TD. */
        winstationDriver.setTransportDriver(transportDriver);

        // Runs only after every module is loaded and wired, since it scans getAllModules for
        // launchers, display query, logout requester and resolution changer.
        registerModules();

        if (cancelled) {
            throw new ConnectCancelledException();
        }
    }

    /**
     * Connects the transport to the auto-reconnector, the shared session state dispatcher, the
     * display's CGP reconnect notifier, the session config and this stack.
     */
    private TransportDriver loadTransportDriver(String moduleClass, PropertySource properties,
            AutoReconnector autoReconnector) throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
        LoadableICAModule module = loadModule(moduleClass, properties);
        TransportDriver td = null;
        try {
            td = (TransportDriver) module;
            td.registerAutoReconnector(autoReconnector);
            td.addSessionStateListener(sessionStateListeners);
            td.setCgpReconnectNotifier(display.display);
            td.setSessionInfo(sessionInfo);
            td.setIcaStack(this);

        } catch (ClassCastException e) {
            throw new ModuleLoadException(e);
        }
        return td;
    }

    /**
     * Returns null when the CanLoad gate says no; otherwise links the driver to the shared state
     * dispatcher, this stack and the display. A runtime failure during that setup is turned into
     * ModuleLoadException so optional drivers can be dropped.
     */
    private VirtualDriver loadVirtualDriver(String moduleClass, PropertySource properties, WinstationDriver wd)
            throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
        VirtualDriver vd;
        LoadableICAModule module = loadModule(moduleClass, properties);
        if (module == null) {
            return null;
        }
        try {
            vd = (VirtualDriver) module;
            vd.addSessionStateListener(sessionStateListeners);
            vd.setStack(this);
            vd.setDisplay(display);
        } catch (ClassCastException e) {
            throw new ModuleLoadException(e);
        } catch (RuntimeException e) {
            throw new ModuleLoadException(e);
        }
        return vd;
    }

    private WinstationDriver loadWinstationDriver(String moduleClass, PropertySource properties,
            AutoReconnector autoReconnector) throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
        LoadableICAModule module;
        // On non-x86 CPUs with the native setting on, NativeCodeWD is created directly, so its
        // package's CanLoad gate and initialize(properties) are not used on this path;
        // startSession follows the same test.
        if (nativeWinstation && !CPUFeatureHelper.isX86()) {
            module = new NativeCodeWD();
        } else {
            module = loadModule(moduleClass, properties);
        }
        WinstationDriver wd = null;
        try {
            wd = (WinstationDriver) module;
            wd.setICAStack(this);
            wd.setDisplay(display);
            wd.setCtxSessionInfo(sessionInfo);
            wd.registerAutoReconnector(autoReconnector);
        } catch (ClassCastException e) {
            throw new ModuleLoadException(e);
        }
        return wd;
    }

    /**
     * Decodes with the encoding the winstation driver reports for the server, and uses the
     * platform default encoding when that name is not supported.
     */
    private String decodeServerString(byte[] data, int offset, int len) {
        try {
            String encoding = winstationDriver.getServerEncoding();
            return new String(data, offset, len, encoding);
        } catch (UnsupportedEncodingException e) {
            // Use the default platform encoding if we can't
            // get the one specified for the server
        }
        return new String(data, offset, len);
    }

    /**
     * Stops at the first launcher with lower priority, so equal priorities keep arrival order.
     * Example: priorities [5, 3] plus a new 3 gives [5, 3, 3new]; plus a 4 gives [5, 4, 3].
     */
    private void addAppLauncher(AppLauncher appl) {
        // insert in vector according to priority
        int i;
        for (i = 0; i < appLaunchers.size() && ((AppLauncher) appLaunchers.elementAt(i))
                .getAppLauncherPriority() >= appl.getAppLauncherPriority(); ++i) {
            ;
        }
        appLaunchers.insertElementAt(appl, i);
    }

    /**
     * Only one module may implement DisplayQuery; a second one makes registerModules throw
     * IllegalStateException during buildStack.
     */
    private void setDisplayQuery(DisplayQuery dd) {
        if (displayQuery != null) {
            throw new IllegalStateException("Already have a DisplayQuery");
        }
        displayQuery = dd;
    }

    /**
     * A module may implement several of these roles and is registered for each one.
     */
    private void registerModules() {
        ICAModule[] modules = getAllModules();
        for (int i = 0; i < modules.length; ++i) {
            ICAModule module = modules[i];
            if (module instanceof AppLauncher) {
                addAppLauncher((AppLauncher) module);
            }
            if (module instanceof DisplayQuery) {
                setDisplayQuery((DisplayQuery) module);
            }
            // For logout requester and resolution changer a later module replaces an earlier one.
            if (module instanceof LogoutRequester) {
                setLogoutRequester((LogoutRequester) module);
            }
            if (module instanceof ResolutionChanger) {
                setResolutionChanger((ResolutionChanger) module);
            }

        }
    }

    private void setLogoutRequester(LogoutRequester requester) {
        logoutRequester = requester;
    }

    /**
     * Reached on a build failure and on entering display state 1 or 3; only the first call reaches
     * onReady.
     */
    private void releaseProgress() {
        if (progressActive == true) {
            ClientCallbacks callbacks = display.getCallbacks();
            if (callbacks != null) {
                callbacks.onReady();
            }
            progressActive = false;
        }
    }

    /**
     * Maps profile module names to class names; the result for "Audio" depends on the V2 flag, and
     * "Encrypt" depends on the encryption level and may be EMPTY_NAME.
     */
    private String mapModuleName(String moduleName, PropertySource properties) {
        if ("ICA 3.0".equals(moduleName)) {
            return "com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver";
        } else if ("TCP/IP".equals(moduleName)) {
            return "com.pelvaro.client.module.td.tcp.TCPTransportDriver";
        } else if ("RFrame".equals(moduleName)) {
            return "com.pelvaro.client.module.pd.rframe.RFrameProtocolDriver";
        } else if ("Audio".equals(moduleName)) {
            if (isAudioV2Enabled()) {
                return "com.pelvaro.client.module.vd.audio.AudioVirtualDriverV2";
            }
            return "com.pelvaro.client.module.vd.audio.AudioVirtualDriver";
        } else if ("CTL".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.cvc.CTLVirtualDriver";
        } else if ("CDM".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver";
        } else if ("EUEM".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.euem.EuemVirtualDriver";
        } else if ("Thinwire3.0".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver";
        } else if ("TWI".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.twi.TWIVirtualDriver";
        } else if ("Encrypt".equals(moduleName)) {
            return encryptionDriverName(properties);
        } else if ("MRVC".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver";
        } else if ("SENSVC".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver";
        } else if ("TUI".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.tui.TuiVirtualDriver";
        } else if ("Clipboard".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver";
        } else if ("USB".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.usb.USBVirtualDriver";
        } else if ("SCard".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.scard.SCardVirtualDriver";
        } else if ("Multimedia".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver";
        } else if ("MTVC".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.multitouch.MTVirtualDriver";
        } else if ("IME".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.ime.ImeVirtualDriver";
        } else if ("NSAP".equals(moduleName)) {
            return "com.pelvaro.client.module.vd.nsap.NSAPVirtualDriver";
        }
        return null;
    }

    /**
     * Surrounding spaces are ignored, so " TCP/IP " maps to the TCP transport driver.
     */
    private String resolveModuleName(String moduleName, PropertySource properties) {
        String trimmedName = moduleName.trim();
        return mapModuleName(trimmedName, properties);
    }

    /**
     * Loads the virtual drivers that the loaded ones depend on and links each driver to its dependents.
     */
    private void loadDependents(PropertySource properties)
            throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
        // Maps full class name to loaded driver, so a dependent already loaded, or loaded for an
        // earlier driver, is linked again rather than loaded twice.
        Hashtable table = new Hashtable(virtualDriverCount);
        for (int i = 0; i < virtualDriverCount; i++) {
            VirtualDriver vd = virtualDrivers[i];
            String name = vd.getClass().getName();
            table.put(name, vd);
        }

        // Now populate the driver's dependencies.
        for (int i = 0; i < virtualDriverCount; i++) {
            VirtualDriver vd = virtualDrivers[i];
            String[] dependents = vd.getDependents();
            // The loop bound is re-read each pass, so dependents appended here have their own
            // dependents resolved as well. Dependent names are full class names and are loaded
            // without mapModuleName.
            for (int j = 0; j < dependents.length; j++) {
                String name = dependents[j];
                VirtualDriver dependent = (VirtualDriver) table.get(name);
                if (dependent == null) {
                    dependent = loadVirtualDriver(name, properties, winstationDriver);
                    // A dependent that its CanLoad gate declines is an error here, unlike an
                    // optional driver in buildStack.
                    if (dependent == null) {
                        throw new ModuleLoadException(new Exception("Unable to load module for " + name));
                    }
                    // With every listed driver loaded the array is full, so the first new
                    // dependent grows it; for example a count of 4 in a length-4 array gives a new
                    // length of 14.
                    if (virtualDrivers.length <= virtualDriverCount) {
                        // Grow the array in steps of 10.
                        VirtualDriver[] temp = new VirtualDriver[virtualDriverCount + 10];
                        System.arraycopy(virtualDrivers, 0, temp, 0, virtualDriverCount);
                        virtualDrivers = temp;
                    }
                    virtualDrivers[virtualDriverCount] = dependent;
                    ++virtualDriverCount;
                    table.put(dependent.getClass().getName(), dependent);
                }
                vd.addDependent(dependent);
            }
        }
    }

    /**
     * Level 0 yields EMPTY_NAME so buildStack leaves the encryption driver out; any other level
     * yields the driver class named by SecureConfiguration under the module base package.
     */
    private String encryptionDriverName(PropertySource properties) {
        final String basePackage = "com.pelvaro.client.module.";
        int encryptionLevel = SecureConfiguration.getEncryptionLevel(properties);
        if (encryptionLevel != 0) {
            return basePackage + SecureConfiguration.getEncryptionDriverClassName(properties);
        }
        return EMPTY_NAME;
    }

    /**
     * Runs on each stored server value; only when a context is attached and the logon-details
     * feature flag is on.
     */
    private void reportLogonDetail(String key) {
        try {
            if (context != null && FeatureFlagManager.getInstance()
                    .isFeatureEnabled(context.getString(R.string.logonDetailsFeatureKey), Boolean.TRUE)) {
                // Each call refreshes only the cached field for its own key, re-reading it from
                // serverValues.
                if (key.equals("CTXSRVR")) {
                    serverName = getServerName();
                } else if (key.equals("CTXDOMN")) {
                    domainName = getDomainName();
                } else if (key.equals("CTXUSRN")) {
                    userName = readUserName();
                }
                // The launch-success event needs all three details and is sent at most once,
                // guarded by logonPending.
                if (serverName != null && domainName != null && userName != null) {
                    if (logonPending) {
                        sessionLogger.setSessionDetails(isCapabilityEnabled(), sessionSharingKey, context, getClientKey(),
                                serverName, domainName, userName);
                        sessionLogger.sendSessionManagerLaunch("End", "SessionManager.Launch.Success",
                                "ICA engine successfully completed launch and login.");
                        logonPending = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in this reporting is logged and does not reach storeServerValue's
            // caller.
            Logger2.error("ICAStack", "Exception while generating Session logon details (servername, Domain and Username)");
        }
    }

    public String getClientKey() {
        return sessionInfo.getEngine().getClientKey();
    }

    /**
     * The extractor always exists after construction; transport statistics apply only to the TCP
     * transport, and the graph view only to the Thinwire driver.
     */
    public void setStats(SessionStatsOverlay sso, GraphView gv) {
        if (extractor != null) {
            extractor.setStats(sso);
        }
        if (transportDriver instanceof TCPTransportDriver) {
            ((TCPTransportDriver) transportDriver).setStats(sso);
        }
        if (thinwireDriver != null) {
            thinwireDriver.setStats(sso, gv);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setSmartCardField(boolean enable) {
        winstationDriver.setUseSmartCardField(enable);
    }

    /**
     * Synchronized with cancelConnect, so a cancel either happens before this starts, and is seen
     * by the check below, or waits until it returns.
     */
    public synchronized void startSession(boolean showProgress) throws ConnectCancelledException {
        ClientCallbacks callbacks = display.getCallbacks();
        if (cancelled) {
            throw new ConnectCancelledException();
        }
        /* Start VD's before the TD so they're ready to handle data */
        for (int i = 0; i < virtualDriverCount; i++) {
            // Covers every loaded driver, partners and dependents included.
            virtualDrivers[i].start();
        }
        // The native winstation driver is started in place of the transport driver, and the
        // transport gets no progress monitor on that path.
        if (nativeWinstation && !CPUFeatureHelper.isX86()) {
            ((NativeCodeWD) winstationDriver).start();
        } else {
            transportDriver.setProgressMonitor(callbacks);
            if (callbacks != null) {
                if (showProgress) {
                    callbacks.setConnected(true);
                }
                callbacks.onTerminated(5,
                        LocalizedStrings.getBundle().getString("ENG_PROGRESS_STARTING"));
            }
            transportDriver.start();
        }
    }

    public VirtualStream openVirtualStream(String name, int flowControlChannel, boolean useReliableTransport) {
        return winstationDriver.getVirtualStream(name, flowControlChannel, useReliableTransport);
    }

    /**
     * From 1 it goes to 2 in TWI mode, to 3 when shared or a reconnect was requested, and
     * otherwise stays; from 2 or 3 it goes back to 1; any other current state requests state 0.
     */
    public void updateDisplayState() {
        int newState = 0;
        switch (displayState) {
            case 1: {
                if (isTwiMode()) {
                    newState = 2;
                } else if (sharedSession || reconnectRequested) {
                    newState = 3;
                } else { // otherwise leave the state unchanged
                    return;
                }
                break;
            }
            case 3: {
                newState = 1;
                break;
            }
            case 2: {
                newState = 1;
                break;
            }
        }
        setDisplayState(newState);
    }

    public WinstationDriver getWinstationDriver() {
        return winstationDriver;
    }

    public boolean isTwiMode() {
        return twiMode;
    }

    /**
     * The field is cleared after the first call, so later calls do nothing and attachContext no
     * longer reaches this driver; the driver stays in virtualDrivers.
     */
    public void initializeMrVc(Context context) {
        if (mrDriver != null) {
            mrDriver.initializeMrVcChannel(context);
            mrDriver = null;
        }
    }

    /**
     * Does nothing when no CTL driver is loaded.
     */
    public void sendPnpRemoveEvent(int deviceID) throws IOException {
        CTLVirtualDriver ctlDriver = (CTLVirtualDriver) findDriverByClass(CTL_DRIVER_CLASS);
        if (ctlDriver != null) {
            ctlDriver.sendPnpEventRequest(32772, deviceID);
        }
    }

    /**
     * Cleared after the first call like initializeMrVc, so a later attachContext skips this
     * driver's initialize.
     */
    public void initializeMtVc(IMultitouchVirtualChannelHost context) {
        if (multitouchDriver != null) {
            multitouchDriver.initializeMtVcChannel(context);
            multitouchDriver = null;
        }
    }

    /**
     * Returns the CDM driver's result, or -1 when no CDM driver is loaded.
     */
    public int updateDriveMapping(String absoluteRealPath, String mappedDriveLetter, String deviceID) {
        CDMVirtualDriver cdmDriver = (CDMVirtualDriver) findDriverByClass(CDM_DRIVER_CLASS);
        if (cdmDriver != null) {
            return cdmDriver.updateDriveMappingInfo(absoluteRealPath, mappedDriveLetter, deviceID);
        }
        return -1;
    }

    /**
     * Cleared after the first call, so a later attachContext no longer passes the activity to this
     * driver.
     */
    public void initializeSensVc(Context c, ISensVirtualChannelHost context) {
        if (locationSensorDriver != null) {
            locationSensorDriver.initializeSensVirtualChannel(c, context);
            locationSensorDriver = null;
        }
    }

    /**
     * Gives each driver up to 500 ms to finish, then interrupts those still running and waits up
     * to 500 ms more, so the worst case is about one second per driver. Slots of finished drivers
     * are set to null, which later array users must expect.
     */
    public void joinAndInterruptDrivers() {
        int i;
        for (i = 0; i < virtualDrivers.length; i++) {
            if (virtualDrivers[i] != null) {
                try {
                    virtualDrivers[i].join(500);
                } catch (InterruptedException e) {
                }
                if (!virtualDrivers[i].isAlive()) {
                    virtualDrivers[i] = null;
                }
            }
        }
        for (i = 0; i < virtualDrivers.length; i++) {
            if (virtualDrivers[i] != null) {
                virtualDrivers[i].interrupt();
                try {
                    virtualDrivers[i].join(500);
                } catch (InterruptedException e) {
                }
                if (!virtualDrivers[i].isAlive()) {
                    virtualDrivers[i] = null;
                }
            }
        }
    }

    public boolean isAudioV2Enabled() {
        return sessionInfo.getEngine().isAudioV2Enabled();
    }

    public boolean isCapabilityEnabled() {
        return sessionInfo.getEngine().isCapabilityEnabled();
    }

    public boolean isSslSecured() {
        return transportDriver.isSSLSecured();
    }

    /**
     * Throws only when no launcher is registered; launchers are tried in priority order until one
     * returns true, and if none does the call returns quietly.
     */
    public void launchApp(String program, String parms, AppLaunchListener listener, boolean needAck)
            throws UnsupportedOperationException {
        if (appLaunchers.size() <= 0) {
            throw new UnsupportedOperationException("No AppLauncher available");
        }
        for (int i = 0; i < appLaunchers.size(); ++i) {
            if (((AppLauncher) appLaunchers.elementAt(i)).launchApp(program, parms, listener, needAck)) {
                break;
            }
        }
    }

    public void requestLogout() throws UnsupportedOperationException {
        if (logoutRequester != null) {
            logoutRequester.logoutRequest();
        } else {
            throw new UnsupportedOperationException("No LogoutRequester available");
        }
    }

    /**
     * Reacts only to state 3, which onConnectionEstablished dispatches; other states, such as 4
     * from onDisconnect, leave the display state alone.
     */
    @Override
    public void onStateChanged(SessionStateEvent event) {
        if (event.getNewState() == 3) {
            int newState = 3;
            if (isTwiMode()) {
                newState = 2;
            } else {
                if (sharedSession) {
                    newState = 3;
                } else {
                    newState = 1;
                }
            }
            // If the move to 3 is refused, state 1 is tried instead; a refused 1 or 2 leaves the
            // state as it was.
            if (!setDisplayState(newState)) {
                if (newState == 3) {
                    setDisplayState(1);
                }
            }
        }
    }

    /**
     * Does nothing when no CTL driver is loaded.
     */
    public void sendPnpAddEvent(int deviceID) throws IOException {

        CTLVirtualDriver ctlDriver = (CTLVirtualDriver) findDriverByClass(CTL_DRIVER_CLASS);
        if (ctlDriver != null) {
            ctlDriver.sendPnpEventRequest(32768, deviceID);
        }
    }

    /**
     * Every action event is treated as a request to cancel the connection.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        cancelConnect();
    }

    public void addDisplayListener(DisplayStateListener listener) {
        displayStateListeners.addListener(listener);
    }

    void addObserver(Observer o) {
        observable.addObserver(o);
    }

    void addSessionListener(SessionStateListener listener) {
        sessionStateListeners.addListener(listener);
    }

    /**
     * The flag makes buildStack and startSession throw ConnectCancelledException at their next
     * check; a running transport is also stopped by ending the winstation driver's writing.
     */
    synchronized void cancelConnect() {
        cancelled = true;
        if (transportDriver != null && transportDriver.isAlive()) {
            winstationDriver.endWriting(null);
        }
    }

    /**
     * The dispatcher is also kept so releaseHid can unlink it later.
     */
    void registerHidDispatcher(InputChain dispatcher) {
        winstationDriver.registerHIDDispatcher(dispatcher);
        hidDispatcher = dispatcher;
    }

    /**
     * Does nothing when no dispatcher is registered or it was already released.
     */
    void releaseHid() {
        if (hidDispatcher == null) {
            return;
        }
        hidDispatcher.unlinkChain();
        hidDispatcher = null;
    }

    protected void setResolutionChanger(ResolutionChanger rc) {
        resolutionChanger = rc;
    }

    /**
     * Only the loaded protocol drivers, up to protocolDriverCount, are touched;
     * resetProtocolDrivers below follows the same rule.
     */
    public void enableProtocolDrivers() {
        for (int i = 0; i < protocolDriverCount; i++) {
            protocolDrivers[i].setEnabled(true);
        }
    }

    public void removeDisplayListener(DisplayStateListener listener) {
        displayStateListeners.removeListener(listener);
    }

    public AudioVirtualDriverV2 getAudioDriverV2() {
        return audioDriverV2;
    }

    public int removeDriveMapping(String mappedDriveLetter) {
        CDMVirtualDriver cdmDriver = (CDMVirtualDriver) findDriverByClass(CDM_DRIVER_CLASS);
        if (cdmDriver != null) {
            return cdmDriver.removeDriveMappingInfo(mappedDriveLetter);
        }
        return -1;
    }

    void removeObserver(Observer o) {
        observable.deleteObserver(o);
    }

    void removeSessionListener(SessionStateListener listener) {
        sessionStateListeners.removeListener(listener);
    }

    /**
     * Returns null for an unknown descriptor; otherwise decodes the bytes up to the first zero
     * byte, or all of them when there is none. Example: bytes 'A', 'B', 0, 'C' decode to "AB".
     */
    public String getServerValue(String valueDescriptor) {
        byte[] data = (byte[]) serverValues.get(valueDescriptor);
        if (data == null) {
            return null;
        }
        int i = 0;
        for (; i < data.length; ++i) {
            if (data[i] == 0) {
                break;
            }
        }
        return decodeServerString(data, 0, i);
    }

    /**
     * Sends a launch-failure event with no message, then logs the exception with the inverse of
     * the fatal flag.
     */
    public void reportException(Throwable exception, boolean fatal) {
        reportLaunchFailure(null, exception);
        display.mSessionLogger.logException(exception, !fatal);
    }

    public ClipboardVirtualDriver getClipboardDriver() {
        return clipboardDriver;
    }

    public void resetProtocolDrivers() {
        for (int i = 0; i < protocolDriverCount; i++) {
            protocolDrivers[i].reset();
        }
    }

    public Context getContext() {
        return context;
    }

    public int getDisplayState() {
        return displayState;
    }

    public void reportLaunchFailure(String errorMsg, Throwable e) {
        sessionLogger.sendSessionFailure(isCapabilityEnabled(), getClientKey(), context, errorMsg, e);
    }

    public String getDomainName() {
        return getServerValue("CTXDOMN");
    }

    void markReconnectRequested() {
        reconnectRequested = true;
    }

    /** The winstation driver has answered the host's init connect: the session is up (state 3). */
    public void onConnectionEstablished() {
        sessionStateListeners.onStateChanged(new SessionStateEvent(this, 3));
    }

    /** The host asked to disconnect; the transport reports the final state when the link closes. */
    public void onDisconnect() {
        sessionStateListeners.onStateChanged(new SessionStateEvent(this, 4));
    }

    /**
     * The raw bytes are stored first so that observers signalled for "CTXSRVR" and
     * reportLogonDetail can read the value back.
     */
    public void storeServerValue(String valueDescriptor, byte[] value) {
        serverValues.put(valueDescriptor, value);
        if (valueDescriptor.equals("CTXSRVR")) {
            observable.signal();
        }
        reportLogonDetail(valueDescriptor);
    }

    public Session getLaunchInfo() {
        return launchInfo;
    }

    /**
     * The context is stored first because reportLogonDetail and reportLaunchFailure use it; each
     * driver kept in a field then gets the context or activity it needs, and the Thinwire driver
     * gets only the activity.
     */
    public void attachContext(Context ctx, ReceiverViewActivity activity) {
        context = ctx;
        if (audioDriver != null) {
            audioDriver.setContext(ctx);
        }

        if (audioDriverV2 != null) {
            audioDriverV2.setContext(ctx);
            audioDriverV2.setActivityContext(activity);
        }

        if (clipboardDriver != null) {
            clipboardDriver.initialize(ctx);
        }

        if (usbDriver != null) {
            usbDriver.initializeUsbVd(ctx);
        }

        if (nsapDriver != null) {
            nsapDriver.setContextForNSAPVD(ctx);
        }

        if (scardDriver != null) {
            scardDriver.initialize(ctx);
        }

        if (thinwireDriver != null) {
            thinwireDriver.setContext(activity);
        }

        if (multiMediaDriver != null) {
            multiMediaDriver.initialize(ctx);
            multiMediaDriver.setActivityContext(activity);
        }

        if (multitouchDriver != null) {
            multitouchDriver.initialize();
        }

        if (imeDriver != null) {
            imeDriver.setContext(ctx);
        }

        if (euemDriver != null) {
            euemDriver.setContext(ctx);
        }

        if (locationSensorDriver != null) {
            locationSensorDriver.setActivityContext(activity);
        }

        // Partner drivers receive the same context as the built-in ones.
        for (PartnerVirtualDriver vd : partnerDrivers) {
            vd.setContext(context);
        }

    }

    public InputChain getHidDispatcher() {
        return hidDispatcher;
    }

    /**
     * Null slots, from unused capacity or drivers cleared by joinAndInterruptDrivers, are skipped.
     */
    public void setActivityFocus(boolean isFocused) {
        if (virtualDrivers == null) {
            return;
        }
        for (VirtualDriver v : virtualDrivers) {
            if (v != null) {
                v.setCurrentActivityFocusState(isFocused);
            }
        }
    }

    /**
     * Order is winstation driver, transport driver, loaded protocol drivers, loaded virtual
     * drivers and finally the user interface; the array is newly built on each call.
     */
    public ICAModule[] getAllModules() {
        ICAModule[] modules = new ICAModule[2 + protocolDriverCount + virtualDriverCount + 1];
        modules[0] = winstationDriver;
        modules[1] = transportDriver;
        System.arraycopy(protocolDrivers, 0, modules, 2, protocolDriverCount);
        System.arraycopy(virtualDrivers, 0, modules, 2 + protocolDriverCount, virtualDriverCount);
        modules[2 + protocolDriverCount + virtualDriverCount] = userInterface;
        return modules;
    }

    /**
     * Returns false only when a listener refuses the change through offerEvent; an unchanged state
     * returns true without notifying anyone.
     */
    public boolean setDisplayState(int newState) {
        if (newState != displayState) {
            DisplayStateEvent event = new DisplayStateEvent(this, newState);
            if (displayStateListeners.offerEvent(event)) {
                return false;
            } else {
                displayState = newState;
                displayStateListeners.dispatch(event);
                // Entering state 1 or 3 dismisses the progress indicator; state 2 leaves it
                // showing.
                if (displayState == 1 || displayState == 3) {
                    releaseProgress();
                }
                
            }
        }
        return true;
    }

    public ImeVirtualDriver getImeDriver() {
        return imeDriver;
    }

    public void setLaunchInfo(Session launchInfo) {
        this.launchInfo = launchInfo;
    }

    /**
     * Null in TWI mode; otherwise the size of the display's view.
     */
    public DimSize getDisplayConfig() {
        return isTwiMode() ? null : display.display.getViewSize();
    }

    public MultiMediaVirtualDriver getMultiMediaDriver() {
        return multiMediaDriver;
    }

    /**
     * The TUI driver field is cleared after the first callback is set, so later calls do nothing.
     */
    public void setLogonCallback(LogonDialogCallback callback) {
        if (tuiDriver != null) {
            tuiDriver.setLogonDialogCallback(callback);
            tuiDriver = null;
        }
    }

    /**
     * Returns -1 until setServerVersion has been called.
     */
    public int getServerFamily() {
        if (serverVersion != null) {
            return this.serverVersion.getServerFamily();
        }
        return -1;
    }

    public void applyResolution(DimSize xdim, boolean isFullScreen) {
        if (resolutionChanger != null) {
            resolutionChanger.setResolution(xdim, isFullScreen);
        }
    }

    public String getServerName() {
        return getServerValue("CTXSRVR");
    }

    /**
     * The capability must be a ServerVersionCap; any other type makes the cast throw
     * ClassCastException.
     */
    public void setServerVersion(Capability cap) {
        serverVersion = (ServerVersionCap) cap;
    }

    public void dispose() {

    }
}
