/*
 * Holds a parsed PNA configuration: the config file location, logon methods, ICA display and audio
 * options, and one request element per request tag type. Each request element holds locations
 * keyed by location type. getEnumerationUrl and getResourceUrl read the ENUMERATION or RESOURCE
 * element and pick either its smartcard location or its plain location. The plain location is
 * rebased onto a caller-supplied URL when its replace-server flag is set. The nested enums turn
 * strings into values ignoring case and fall back to a default for unknown input.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PNAConfig {

    /**
     * Null until setConfigFile; getEncodedConfigPath and toString dereference it.
     */
    private Location2 configFile;
    /**
     * Sized for the five request tag types; putting a second element for a tag replaces the first.
     */
    private HashMap<RequestTagType, RequestElement> requestElements;
    private Logon logon;
    private IcaOptions icaOptions;

    public PNAConfig() {
        this.requestElements = new HashMap<RequestTagType, RequestElement>(RequestTagType.values().length);
    }

    // Keeps the file part of url, takes protocol, host and port from baseUrl
    private static URL rebaseUrl(URL url, URL baseUrl) throws MalformedURLException {
        // For a url with host A, port 8080 and file "/cfg/enum?x=1", and an https base with host B
        // and no explicit port, the result has https, host B, port -1 (the scheme default) and
        // file "/cfg/enum?x=1", because getFile keeps the query.
        return new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), url.getFile());
    }

    public void putRequestElement(RequestTagType key, RequestElement element) {
        this.requestElements.put(key, element);
    }

    /**
     * Returns null when no ENUMERATION element exists or when it lacks the requested location
     * type. With needsRebase, the smartcard location's URL is returned unchanged. Otherwise the
     * plain location is rebased onto on when its replace-server flag is set, and its own URL is
     * used when the flag is off or rebasing throws MalformedURLException.
     */
    public URL getEnumerationUrl(URL on, boolean needsRebase) {
        URL url = null;
        Location2 location = null;
        RequestElement requestElement = this.requestElements.get(RequestTagType.ENUMERATION);
        if (null == requestElement)
            return url;
        if (needsRebase) {
            // return smartcard location
            location = requestElement.getLocation(LocationType.SMARTCARD_LOCATION);
        } else {
            location = requestElement.getLocation(LocationType.LOCATION);
            if (null != location) {
                try {
                    if (location.isReplaceServerLocation()) {
                        url = rebaseUrl(location.getUrl(), on);
                    }
                } catch (MalformedURLException e) {
                    AppLog.error("PNAConfig", AppLog.getStackTrace(e));
                }
            }
        }
        // Priority is the rebased URL, then the chosen location's own URL, then null; in the
        // smartcard branch url stays null, so the location's URL is returned.
        return null != url ? url : null != location ? location.getUrl() : null;
    }

    public String getEncodedConfigPath() {
        // Requires setConfigFile to have run; with configFile null this throws
        // NullPointerException.
        return UrlUtils.stripPath(UrlUtils.stripScheme(configFile.getUrl().toExternalForm()));
    }

    /**
     * Same selection rule as getEnumerationUrl, applied to the RESOURCE element.
     */
    public URL getResourceUrl(URL on, boolean needsRebase) {
        URL url = null;
        Location2 location = null;
        RequestElement requestElement = requestElements.get(RequestTagType.RESOURCE);
        if (null == requestElement)
            return url;
        if (needsRebase) {
            // return smartcard location
            location = requestElement.getLocation(LocationType.SMARTCARD_LOCATION);
        } else {
            location = requestElement.getLocation(LocationType.LOCATION);
            if (null != location) {
                try {
                    if (location.isReplaceServerLocation()) {
                        url = rebaseUrl(location.getUrl(), on);
                    }
                } catch (MalformedURLException e) {
                    AppLog.error("PNAConfig", AppLog.getStackTrace(e));
                }
            }
        }
        return null != url ? url : null != location ? location.getUrl() : null;
    }

    public void setConfigFile(Location2 configFile) {
        this.configFile = configFile;
    }

    public void setIcaOptions(IcaOptions options) {
        this.icaOptions = options;
    }

    public void setLogon(Logon logon) {
        this.logon = logon;
    }

    /**
     * Throws NullPointerException unless setConfigFile, setLogon and setIcaOptions have all run.
     */
    @Override public String toString() {
        StringBuilder builder = new StringBuilder("PNAConfig{\n");
        builder.append("ConfigFile=")
               .append(this.configFile.toString())
               .append("\n");
        // HashMap order is unspecified, so request elements print in no fixed order.
        for (RequestTagType tagType : requestElements.keySet()) {
            RequestElement element = requestElements.get(tagType);
            builder.append(tagType)
                   .append(":")
                   .append(element.toString())
                   .append("\n");
        }
        builder.append(this.logon.toString())
               .append("\n");
        builder.append(this.icaOptions.toString())
               .append("\n");
        builder.append("\n");
        builder.append('}');
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Every list is created on its first add; toString walks all five lists, so each must have
     * received at least one value before it is printed.
     */
    public static class IcaOptions {
        private ArrayList<Dimension> dimensions;
        private ArrayList<DisplaySizeMode> displaySizeModes;
        private ArrayList<ColorDepth> colorDepths;
        private ArrayList<AudioOption> audioOptions;
        private ArrayList<TransparentKeyPassthrough> transparentKeyPassthroughs;
        private boolean specialFolderRedirection;

        public IcaOptions() {
        }

        public void addAudioOption(String audioOption) {
            // Unrecognized names become LOW through AudioOption.fromString.
            AudioOption aOption = AudioOption.fromString(audioOption);
            if (null == audioOptions)
                audioOptions = new ArrayList<AudioOption>();
            audioOptions.add(aOption);
        }

        public void addColorDepth(ColorDepth colorDepth) {
            if (null == colorDepths)
                colorDepths = new ArrayList<ColorDepth>();
            colorDepths.add(colorDepth);
        }

        public void addDisplaySizeMode(String displayMode) {
            // Unrecognized names become SEAMLESS.
            DisplaySizeMode mode = DisplaySizeMode.fromString(displayMode);
            if (null == displaySizeModes)
                displaySizeModes = new ArrayList<DisplaySizeMode>();
            displaySizeModes.add(mode);
        }

        public void addDimension(Dimension dimension) {
            if (null == dimensions) {
                dimensions = new ArrayList<Dimension>();
            }
            dimensions.add(dimension);
        }

        public void addTransparentKeyPassthrough(String keyPassthrough) {
            // Unrecognized names become LOCAL.
            TransparentKeyPassthrough keyPass = TransparentKeyPassthrough.fromString(keyPassthrough);
            if (null == transparentKeyPassthroughs)
                transparentKeyPassthroughs = new ArrayList<TransparentKeyPassthrough>();
            transparentKeyPassthroughs.add(keyPass);
        }

        public void setSpecialFolderRedirection(boolean enabled) {
            specialFolderRedirection = enabled;
        }

        @Override public String toString() {
            StringBuilder builder = new StringBuilder("ICAOptions{\n");
            for (Dimension dimension : dimensions) {
                builder.append(dimension.toString()).append("\n");
            }
            builder.append("Display Mode:\n");
            for (DisplaySizeMode mode : displaySizeModes) {
                builder.append(mode).append("\n");
            }
            builder.append("Color Depths:\n");
            for (ColorDepth colorDepth : colorDepths) {
                builder.append(colorDepth.toString()).append("\n");
            }
            builder.append("Audio Options:\n");
            for (AudioOption option : audioOptions) {
                builder.append(option).append("\n");
            }
            builder.append("Key Pass:\n");
            for (TransparentKeyPassthrough keyPassthrough : transparentKeyPassthroughs) {
                builder.append(keyPassthrough).append("\n");
            }
            builder.append(", mSpecialFolderRedirection=")
                   .append(specialFolderRedirection)
                   .append("\n");

            builder.append('}');
            builder.append("\n");
            return builder.toString();
        }
    }

    public static class Logon {
        /**
         * Keeps methods in the order added, duplicates included; an unrecognized key is stored as
         * PROMPT.
         */
        private final ArrayList<LogonMethod> methods = new ArrayList<LogonMethod>();

        public void addLogonMethod(String key) {
            methods.add(LogonMethod.fromString(key));
        }

        @Override public String toString() {
            StringBuilder builder = new StringBuilder("Logon{\n");
            for (LogonMethod method : methods) {
                builder.append(method).append("\n");
            }
            builder.append("\n");
            builder.append('}');
            builder.append("\n");
            return builder.toString();
        }
    }

    public static class DefaultTagParams {
        /**
         * Package-private, unlike the attributes, so classes in this package can read it directly.
         */
        URL url;
        private final DefaultAttrib attributes;

        public DefaultTagParams(DefaultAttrib attrib, URL url) {
            this.attributes = attrib;
            this.url = url;
        }

        public URL getUrl() {
            return url;
        }

        @Override public String toString() {
            return "DefaultTagParams{" + "\n" + attributes.toString() + ", mUrl=" + this.url + "\n" + "}" + "\n";
        }
    }

    /**
     * An immutable set of flags; outside toString, only replaceServerLocation is read, by
     * Location2.isReplaceServerLocation.
     */
    public static class DefaultAttrib {
        public DefaultAttrib(boolean modifiable, boolean forceDefault, boolean replaceServer, boolean redirectNow) {
            this.modifiable = modifiable;
            this.forceDefault = forceDefault;
            this.replaceServerLocation = replaceServer;
            this.redirectNow = redirectNow;
        }

        private final boolean modifiable;
        private final boolean forceDefault;
        private final boolean replaceServerLocation;
        private final boolean redirectNow;

        @Override public String toString() {
            return "DefaultAttrib{" + "\n" + "mModifiable=" + this.modifiable + ", mForceDefault=" + this.forceDefault + ", " + "mReplaceServerLocation=" + this.replaceServerLocation
                    + ", mRedirectNow=" + this.redirectNow + "\n" + "}" + "\n";
        }
    }

    public static class Location2 extends DefaultTagParams {
        private final LocationType type;
        /**
         * Holds the same DefaultAttrib as the superclass, whose field is private, so
         * isReplaceServerLocation can reach its flags.
         */
        private final DefaultAttrib attributes2;

        public Location2(LocationType type, DefaultAttrib attrib, URL url) {
            super(attrib, url);
            this.type = type;
            this.attributes2 = attrib;
        }

        public LocationType getType() {
            return this.type;
        }

        public boolean isReplaceServerLocation() {
            // A null DefaultAttrib counts as no replacement, so the URL getters then use the
            // location's URL as is.
            boolean replace;
            if (null != attributes2) {
                replace = attributes2.replaceServerLocation;
            } else {
                replace = false;
            }
            return replace;
        }

        @Override public String toString() {
            return "Location{" + "\n" + super.toString() + "mType=" + this.type + "\n" + "}" + "\n";
        }
    }

    public static class RequestElement {
        /**
         * One location per type; adding a second location with the same type replaces the first.
         */
        private final HashMap<LocationType, Location2> locations;

        public RequestElement() {
            this.locations = new HashMap<LocationType, Location2>(LocationType.values().length);
        }

        public void addLocation(Location2 location) {
            this.locations.put(location.getType(), location);
        }

        public Location2 getLocation(LocationType type) {
            return this.locations.get(type);
        }

        @Override public String toString() {
            StringBuilder builder = new StringBuilder("RequestElement{\n");
            Iterator<Location2> it = locations.values()
                                              .iterator();
            while (it.hasNext()) {
                Location2 loc = it.next();
                builder.append(loc.toString()).append("\n");
            }
            builder.append("\n");
            builder.append('}');
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * Width and height are stored as given, without range checks.
     */
    public static class Dimension {
        private final int width;
        private final int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString () {
            return "Dimension{" +"mWidth=" + this.width + ", mHeight=" + this.height + "}";
        }
    }

    /**
     * The depth is stored as given, without range checks.
     */
    public static class ColorDepth {
        private final int depth;

        public ColorDepth(int depth) {
            this.depth = depth;
        }

        @Override public String toString() {
            return "ColorDepth{mDepth=" + this.depth + "}";
        }
    }

    /**
     * Keys of a request element's locations; the URL getters choose between LOCATION and
     * SMARTCARD_LOCATION.
     */
    public enum LocationType {
        LOCATION, SMARTCARD_LOCATION, INTEGRATED_LOCATION
    }

    public enum DisplaySizeMode {
        SEAMLESS, FULLSCREEN;

        private static DisplaySizeMode fromString(String str) {
            // Lowercases the input, so "FullScreen" gives FULLSCREEN; any other string gives
            // SEAMLESS, and a null one throws NullPointerException.
            switch (str.toLowerCase()) {
            case "seamless":
                return SEAMLESS;
            case "fullscreen":
                return FULLSCREEN;
            default:
                return SEAMLESS;
            }
        }
    }

    public enum AudioOption {
        HIGH, MEDIUM, LOW, OFF;

        public static AudioOption fromString(String key) {
            // "Medium" gives MEDIUM; any unknown value falls back to LOW rather than OFF, and null
            // throws.
            switch (key.toLowerCase()) {
            case "off":
                return OFF;
            case "low":
                return LOW;
            case "medium":
                return MEDIUM;
            case "high":
                return HIGH;
            default:
                return LOW;
            }
        }
    }

    /**
     * Keys of requestElements; getEnumerationUrl reads ENUMERATION and getResourceUrl reads
     * RESOURCE.
     */
    public enum RequestTagType {
        ENUMERATION, RESOURCE, RECONNECT, CHANGE_PASSWORD, MACHINE_CONTROL
    }

    public enum LogonMethod {
        ANON, PROMPT, SSON, NT_SSON, SMARTCARD_PROMPT, SMARTCARD_SSON;

        public static LogonMethod fromString(String type) {
            // "anonymous" maps to ANON, and the underscore forms such as "smartcard_sson" map to
            // their constants; any other key gives PROMPT.
            switch (type.toLowerCase()) {
            case "anonymous":
                return ANON;
            case "prompt":
                return PROMPT;
            case "sson":
                return SSON;
            case "smartcard_prompt":
                return SMARTCARD_PROMPT;
            case "smartcard_sson":
                return SMARTCARD_SSON;
            case "nt_sson":
                return NT_SSON;
            default:
                return PROMPT;
            }
        }
    }

    public enum TransparentKeyPassthrough {
        LOCAL, REMOTE, FULLSCREEN;

        public static TransparentKeyPassthrough fromString(String keyPassthrough) {
            // "Remote" gives REMOTE; unknown values, like "local" itself, give LOCAL.
            switch (keyPassthrough.toLowerCase()) {
            case "fullscreen":
                return TransparentKeyPassthrough.FULLSCREEN;
            case "remote":
                return TransparentKeyPassthrough.REMOTE;
            case "local":
                return TransparentKeyPassthrough.LOCAL;
            default:
                return TransparentKeyPassthrough.LOCAL;

            }
        }
    }
}
