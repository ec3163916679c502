/*
 * Builds an IcaSessionStack for a connection after checking its connection properties. connect
 * first runs validateAddress, which throws NoDetailsStackException for a missing Address and, when
 * SSLEnable is true, for an SSLProxyHost or Address that HdxUtil.isIpv4Address accepts. Only after
 * that does connect pass through createSessionWithDefaultUi, which adds a new UIModule, to
 * createSession, which adds "TCP/IP" and defaultFeatures. The static initializer fills
 * channelDescriptors once at class load, and every connect hands that same array to the new stack.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.client.module.UIModule;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.LocalizableException;

public class IcaSessionFactory {
    private static final String[] defaultFeatures = {"RFrame", "Encrypt"};
    private final static String[] thinwireVersions = {"Thinwire3.0"};
    private final static String[] virtualChannelNames = {
            "Audio",
            "CDM",
            "TWI",
            "TUI",
            "CTL",
            "MRVC",
            "SENSVC",
            "MTVC",
            "Clipboard",
            "SCard",
            "Multimedia",
            "IME",
            "USB",
            "EUEM",
            "NSAP"
    };
    /**
     * Sized for every thinwire name followed by every virtual channel name, which is 1 + 15 = 16
     * entries here.
     */
    private final static NamedToggle[] channelDescriptors = new NamedToggle[thinwireVersions.length + virtualChannelNames.length];

    static {
        // i is not reset between the two loops. The thinwire entries get the flag true and take
        // the first indices, and the channel names follow with the flag false. With one thinwire
        // name, "Audio" lands at index 1 and "NSAP" at index 15.
        int i = 0;
        while (i < thinwireVersions.length) {
            channelDescriptors[i] = new NamedToggle(thinwireVersions[i], true);
            i++;
        }
        int j = 0;
        while (j < virtualChannelNames.length) {
            channelDescriptors[i] = new NamedToggle(virtualChannelNames[j], false);
            j++;
            i++;
        }
    }

    /**
     * Returns the shared array itself, not a copy, so a change made through it is seen by every
     * later session.
     */
    private static NamedToggle[] getChannelDescriptors() throws StackException {
        return channelDescriptors;
    }

    /**
     * Validation runs before anything is built, so an invalid address throws before any stack or
     * UIModule is constructed.
     */
    public static IcaSessionStack connect(PropertySource propertySource, SessionComponents sessionComponents,
                                          AutoReconnector autoReconnector,
                                          SessionConfig sessionConfig) throws LocalizableException, ConnectCancelledException {
        validateAddress(propertySource, sessionComponents);
        return createSessionWithDefaultUi(propertySource, "ICA 3.0", getChannelDescriptors(), sessionComponents, autoReconnector, sessionConfig);
    }

    /**
     * Because this method is static and final, subclasses can call it but cannot hide it. The
     * transport name "TCP/IP" and defaultFeatures are fixed here for every stack.
     */
    protected static final IcaSessionStack createSession(PropertySource propertySource,
                                                         String protocolName, NamedToggle[] details,
                                                         UserInterface userInterface,
                                                         SessionComponents sessionComponents,
                                                         AutoReconnector autoReconnector,
                                                         SessionConfig sessionConfig) throws LocalizableException, ConnectCancelledException {
        return new IcaSessionStack("TCP/IP", protocolName, defaultFeatures, details, userInterface, propertySource, sessionComponents, autoReconnector, sessionConfig);
    }

    /**
     * Lets a caller choose the protocol name and channel details while always getting a fresh
     * UIModule.
     */
    protected static IcaSessionStack createSessionWithDefaultUi(PropertySource propertySource,
                                                                String protocolName, NamedToggle[] details,
                                                                SessionComponents sessionComponents,
                                                                AutoReconnector autoReconnector,
                                                                SessionConfig sessionConfig) throws LocalizableException, ConnectCancelledException {
        return createSession(propertySource, protocolName, details, new UIModule(), sessionComponents, autoReconnector, sessionConfig);
    }

    private static void validateAddress(PropertySource propertySource, SessionComponents sessionComponents) throws StackException {
        String address = propertySource.getProperty("Address");

        // A null Address and an empty Address are both rejected with the
        // "ENG_ADDRESS_NOT_SPECIFIED" key.
        if ((address == null) || (address.length() == 0)) {
            throw new NoDetailsStackException(null, null, "ENG_ADDRESS_NOT_SPECIFIED");
        }

        // false is passed as the fallback, so the SSL check runs only when SSLEnable reads as
        // true.
        boolean sslEnabled = PropertySource.PropertyReader.getBoolean(propertySource, "SSLEnable", false);

        if (sslEnabled) {
            validateSslProxyAddress(propertySource, sessionComponents);
        }
    }

    // with SSL the proxy host, or else the address, must not be given as an IP address
    private static void validateSslProxyAddress(PropertySource propertySource, SessionComponents sessionComponents) throws StackException {
        String sslProxyHost = propertySource.getProperty("SSLProxyHost");

        // When an SSLProxyHost is present, it is the only host checked. Address is checked only
        // when no proxy host is given.
        if (sslProxyHost != null) {
            if (HdxUtil.isIpv4Address(sslProxyHost)) {
                throw new NoDetailsStackException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
            }
        } else {
            // This method is reached only after validateAddress has rejected a null or empty
            // Address.
            String address = propertySource.getProperty("Address");

            if (HdxUtil.isIpv4Address(address)) {
                throw new NoDetailsStackException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
            }
        }
    }
}
