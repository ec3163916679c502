package display;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains utility functions to get device specific information.
 */
public final class DeviceUtils {
	public static final boolean isAndroidQ = Build.VERSION.SDK_INT >= 29;
	public static final boolean isSupported() {
		return true;
	}
	
	private static String osName;
	private static String javaVersion;

	/**
	 * Row i maps alias charsetAliases[i][0] to the first name in that row that round-trips a test
	 * string, so the key also heads its own candidate list.
	 */
	private static final String[][] charsetAliases = new String[][] {
			{ "UnicodeLittleUnmarked", "x-utf-16le", "UnicodeLittle" },
			{ "UTF8", "unicode-1-1-utf-8", "UTF-8" },
			{ "Cp1252", "windows-1252", "Latin1", "ISO8859_1", "ISO-8859-1",
					"8859_1" },
			{ "Cp437", "ibm437", "ibm-437", "437", "ASCII", "us-ascii"

					, "Default"

			}
			, { "ASCII", "us-ascii"

					, "Default", "8859_1" }
			, { "Latin1", "ISO8859_1", "ISO-8859-1", "8859_1" }
			, { "SJIS", "MS932", "JISAutoDetect" },
			{ "MS932", "SJIS", "JISAutoDetect" },
			{ "MS949", "EUC_KR", "Johab", "ISO2022KR", "ISO-2022-KR" },
			{ "EUC_JP", "EUCJIS" }, { "MS936", "GB2312"

					, "Default"

			} };

	/**
	 * Written only by initFlags, so it reads false until initPlatform has run.
	 */
	private static boolean desktopReady;

	/**
	 * Synchronized table keyed by each row's first alias; rows with no working alias get no entry.
	 */
	private static Hashtable charsetCache = new Hashtable(
			charsetAliases.length);

	private static boolean isLinux;

	private static boolean charsetTableLoaded;

	public static final boolean isDesktopReady() {
		return desktopReady;
	}

	/**
	 * Fills the cache that maps internal charset identifications to the
	 * standard name for that charset.
	 */
	private static final void loadCharsets() {
		// Holding the cache lock and rechecking the flag keeps concurrent first callers from
		// loading the table twice.
		synchronized (charsetCache) {
			if (!charsetTableLoaded) {
				for (int i = 0; i < charsetAliases.length; ++i) {
					String found = null;
					try {
						// A missing charset class fails this row only; the loop carries on with
						// the next one.
						found = findSupportedCharset(charsetAliases[i]);
					} catch (NoClassDefFoundError ncdfe) {
					}
					if (found != null) {
						charsetCache.put(charsetAliases[i][0], found);
					} else {
						String cmp = charsetAliases[i][0];
						// The result is discarded, so a row with no supported alias leaves no
						// cache entry.
						getPropertyOrDefault("file.encoding", cmp);
					}
				}
				// Set even when some rows failed, so failed rows are never retried.
				charsetTableLoaded = true;
			}
		}
	}

	private static boolean isArm = false;

	public static final boolean supportsAudioRecord() {
		// Tries mono first and stereo only if mono fails; a result of 0 or a negative error code
		// means not supported.
		int minBufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		boolean recordingSupported;
		recordingSupported = minBufferSize > 0;
		if (recordingSupported) {
			return recordingSupported;
		} else {
			minBufferSize = AudioRecord.getMinBufferSize(44100,
					AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			recordingSupported = minBufferSize > 0;
			if (recordingSupported) {
				return recordingSupported;
			}
		}
		return recordingSupported;
	}

	private static final void initFlags() {

		// desktopReady is false below SDK level N and true otherwise.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			desktopReady = false;
		} else {
			desktopReady = true;
		}
	}

	private static final void checkSecurityClasses() {
		if (!ReflectionUtils.isClassAvailable("java.security.KeyStore")) {
			return;
		}
		
		// The result is discarded; the call only triggers a class load attempt.
		ReflectionUtils.isClassAvailable("java.security.cert.Certificate");
	}

	public static final void initProperties() {
		// The parsed code is discarded; the call has no effect beyond parsing.
		javaVersion = readProperty("java.version", "0.0");
		parseVersionCode(javaVersion);
		osName = getSystemProperty("os.name");
		// Only an exact "Linux" turns debug on; a missing property yields the fallback text and
		// leaves it off.
		if (osName.equals("Linux")) {
			isLinux = true;
		}
		LogUtils.setDebug(isLinux);
	}

	private static String getSystemProperty(String prop) {
		return readProperty(prop, "Acme's invalid JVM");
	}

	/**
	 * Falls back to the default both when the property is unset and when access is denied.
	 */
	private static String readProperty(String prop, String defaultValue) {
		String returnValue;
		try {
			returnValue = System.getProperty(prop, defaultValue);
		} catch (SecurityException se) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	public static String getPropertyOrDefault(String property, String defaultValue) {
		String propertyValue;
		try {
			propertyValue = System.getProperty(property, defaultValue);
		} catch (SecurityException e) {
			propertyValue = defaultValue;
		}
		return propertyValue;
	}

	/**
	 * Parses a float without throwing an exception. Unparsable positions are
	 * skipped, jumping to the next '.' where there is one.
	 * 
	 * @param value
	 *            The value of the float you are parsing.
	 * @return The parsed value, or 0 if no number is found.
	 */
	private static final float parseFloat(String value) {
		// Locale.US fixes '.' as the decimal separator whatever the default locale is.
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		ParsePosition pp = new ParsePosition(0);
		int index = pp.getIndex();
		Number n;
		do {
			n = nf.parse(value, pp);
			if (n == null) {
				// On failure the scan resumes after the next '.' at or past the last index, else
				// one character on; for "abc.5" it skips to "5" and returns 5.0.
				index = value.indexOf('.', index);
				if (index >= 0) {
					pp.setIndex(index + 1);
				} else {
					pp.setIndex(pp.getIndex() + 1);
				}
				index = pp.getIndex();
			}
		} while (n == null && index < value.length());
		if (n == null) {
			return 0;
		}
		return n.floatValue();
	}

	private static final int parseVersionCode(String version) {
		int i = version.indexOf('.');
		if (i < 0) {
			// With fewer than two dots the whole string is read as one float, so "1.8" gives 180.
			return Math.round(parseFloat(version) * 100);
		}
		int j = version.indexOf('.', i + 1);
		if (j < 0) {
			return Math.round(parseFloat(version) * 100);
		}
		String major = version.substring(0, i);
		String minor = version.substring(i + 1, j);
		String release = version.substring(j + 1);
		// The cast binds before the multiply, so fractions are dropped first; "1.8.0" gives 100 +
		// 80 + 0 = 180.
		int iMajor = (int) parseFloat(major) * 100;
		int iMinor = (int) parseFloat(minor) * 10;
		int iRelease = (int) parseFloat(release);
		// A minor of 10 or more overflows into the major digit: "1.10.0" gives 200.
		return iMajor + iMinor + iRelease;
	}

	/**
	 * Initialize platform properties. This function needs to be called
	 * manually, once at the beginning of the app.
	 */
	public static final void initPlatform() {
		// Runs first so javaVersion is set before any later lookup.
		initProperties();
		char sep = File.separatorChar;
		initFlags();
		checkSecurityClasses();
	}

	/**
	 * Convert a "platform" charset-name alias into the standard name for that
	 * charset.
	 * 
	 * @param encoding
	 *            The identification of the charset that is desired.
	 * @return The cached standard name for the alias if there is one, else the
	 *         name of the charset found for it, else the name cached for
	 *         "Cp1252".
	 */
	public static final String getCharsetName(String encoding) {

		// Reading the flag without the lock is safe only because loadCharsets rechecks it under
		// the lock.
		if (!charsetTableLoaded) {
			loadCharsets();
		}
		if (charsetCache.containsKey(encoding)) {
			return (String) charsetCache.get(encoding);
		}

		try {
			String name = Charset.forName(encoding).name();

			return name;
		} catch (IllegalCharsetNameException icne) {
			LogUtils.logWarning("Platform", icne.getMessage());
		} catch (UnsupportedCharsetException ucne) {
			LogUtils.logWarning("Platform", ucne.getMessage());
		}

		// Returns null if the "Cp1252" row found no supported alias.
		return (String) charsetCache.get("Cp1252");
	}

	/**
	 * Converts a Windows charset id to a charset name.
	 * 
	 * @param windCharId
	 *            The id of the charset that is desired.
	 * @return The cached name for "Cp1252" for id 0, else the charset name
	 *         for "windows-" followed by the id.
	 */
	public static final String getWindowsCharset(int windCharId) {
		String windowsCharset;
		if (windCharId == 0) {
			// Loads the charset table first if no charset lookup has run yet.
			if (!charsetTableLoaded) {
				loadCharsets();
			}
			return (String) charsetCache.get("Cp1252");
		} else {
			// For example id 1251 becomes "windows-1251".
			windowsCharset = String.format("windows-%d", windCharId);
		}
		return getCharsetName(windowsCharset);
	}

	/**
	 * Retrieves the Java version the user is using.
	 * 
	 * @return The "java.version" property, or "0.0" if it is not set.
	 */
	public static final String getJavaVersion() {
		return javaVersion;
	}

	/**
	 * Checks to see if the default locale is Chinese
	 * 
	 * @return true if the default locale is chinese
	*/
	public static final boolean isChineseLocale() {
		return LocaleUtils.isChinese();
	}

	/**
	 * Checks to see if the default locale is Japanese
	 * 
	 * @return true if the default locale is japanese
	 */
	public static final boolean isJapaneseLocale() {
		return LocaleUtils.isJapanese();
	}

	/**
	 * Checks to see if the default locale is Korean
	 * 
	 * @return true if the default locale is Korean
	 */
	public static final boolean isKoreanLocale() {
		return LocaleUtils.isKorean();
	}

	public static final boolean isSentinelChar(char ch) {
		// True only for the characters 0 and 0xFFFF.
		return (ch == (char) 0 || ch == (char) 0xFFFF);
	}

	/**
	 * Get the build version given in the User agent
	 * @param context
	 * @return the version number, or null if there is none
	 */
	public static String getBuildVersion(Context context) {
		// Captures the dotted number after the first '-' following "Build/";
		// "Build/R99-11316.123.0" gives "11316.123.0".
		String regexString = "Build/[^-]*[^ -]\\-(\\d+(\\.\\d+)+)";
		String version = null;
		Pattern pattern = Pattern.compile(regexString);
		Matcher matcher = pattern.matcher(getUserAgent(context));
		// Only the first match is used; the loop always exits after one pass.
		while (matcher.find()) {
			version = matcher.group(1);
			break;
		}
		return version;
	}	

	/**
	 * Get the User agent
	 * @param context
	 * @return the descriptor of the User Agent for the device.
	 */
	private static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}
	
	/**
	 * Registers a receiver for the Knox desktop mode enter and exit broadcasts.
	 * @param context
	 * @param receiver
	 */
	public static void registerKnoxReceiver(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.app.action.ENTER_KNOX_DESKTOP_MODE");
		filter.addAction("android.app.action.EXIT_KNOX_DESKTOP_MODE");
		context.registerReceiver(receiver, filter);
		// Only the latest receiver is kept; registering twice loses the earlier one for
		// unregistering.
		knoxReceiver = receiver;
	}
	/**
	 * Unregisters the Knox desktop mode receiver.
	 * @param context
	 */
	public static void unregisterKnoxReceiver(Context context) {
		try {
			if (knoxReceiver != null) {
				// The field is not cleared, so a second call tries to unregister again and the
				// exception is logged.
				context.unregisterReceiver(knoxReceiver);
			}
		} catch (Exception e) {
			AppLogger.info("Platform", "unRegisterDEXBroadcast: " + e.toString());
		}
	}
	
	private static boolean armChecked = false;
	private static BroadcastReceiver knoxReceiver = null;
	/**
	 * Check if the device is using the ARM architecture
	 * @return ArmFlag
	 */
	public synchronized static boolean isArmDevice(){
		// The primary ABI is read once and cached; later calls return the stored result.
		if(!armChecked) {
			String primaryAbi = getPrimaryAbi();

			if(primaryAbi.contains("arm")) {
				isArm = true;
			}

			armChecked = true;
		}
		return isArm;
	}
	
	private static String getPrimaryAbi(){
		// Index 0 is the device's most preferred ABI.
		return Build.SUPPORTED_ABIS[0];
	}
	
	/**
	 * From the alias list, find an alias that is supported. An alias is
	 * supported if it can cleanly process a simple string.
	 * 
	 * @param aliases
	 *            An array of charset aliases to try
	 * @return The first alias that is supported
	 */
	private static final String findSupportedCharset(String[] aliases) {
		for (int i = 0; i < aliases.length; ++i) {
			try {
				// The test string is ASCII only, so any charset that keeps ASCII as is passes.
				String tmp = "ICA";


				byte[] bytes = tmp.getBytes(aliases[i]);
				String hello = new String(bytes, aliases[i]);
				if (tmp.equals(hello)) {
					return aliases[i];
				}
			} catch (Exception e) {

			}
		}
		return null;
	}

	/**
	 * Reports whether the platform is not supported. Always false.
	 */
	public static final boolean isInvalidPlatform() {

		return false;
	}

	/**
	 * Determines if this platform should be disabled. Always false.
	 * 
	 * @param applyRestrictions
	 */
	public static final boolean isDisabledFor(boolean applyRestrictions) {
		return false;
	}

	/**
	 * Checks to see if it is a legacy build. Always false.
	 */
	public static boolean isLegacyPlatform() {
		return false;
	}

	/**
	 * Returns the restriction policy. Always false.
	 */
	public static boolean isRestricted() {
		return false;
	}
	/**
	 * Check if the device supports Knox
	 * @return booleanSupportKnox
	 */
	public static boolean hasKnoxSupport(){
		return false;
	}
	
	/**
	 * Checks if the platform version is according to the support model if not returns false
	 * @return  platformVersionOk
	 * 		    boolean
	 * @param thisActivity
	 */
	public static boolean isPlatformVersionOk(Context thisActivity){
		final int minSupportedPlatformMajorVersion = 	  11316;
		final int minRequiredSupportedPlatformMinorVersion =   123;
		boolean platformVersionOk = false;
		try{
			// Non-ARC devices always pass; only ARC devices have their build version checked.
			if(isArcDevice(thisActivity)){
				String buildVersion = getBuildVersion(thisActivity);
				if(buildVersion == null)
					return false;
				String[] versionSplit = buildVersion.split("\\.");
				// 11316.122 and 11315.999 fail; 11316.123 and 11317.0 pass.
				if(Integer.parseInt(versionSplit[0]) < minSupportedPlatformMajorVersion )
					return false;
				if(Integer.parseInt(versionSplit[0]) == minSupportedPlatformMajorVersion){
					if(Integer.parseInt(versionSplit[1]) <minRequiredSupportedPlatformMinorVersion)
						return false;
				}
			}
			platformVersionOk = true;
		}catch(Exception e){
			AppLogger.debug("Platform", "Exception while parsing the build and platform version from User agent : " +e.getMessage());
		}
		return platformVersionOk;
	}
	
	/**
	 * Check whether the Device is ARC Device
	 * @param thisActivity 
	 * @returns ARC Device or Not
	 */
	public static boolean isArcDevice(Context thisActivity) {
		return thisActivity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
	}
	
	/**
	 * Checks if the device supports desktop mode or not
	 * @param displayManager
	 * @return  desktopModeSupported
	 * 		    boolean
	 */
	public static boolean hasDesktopDisplay(DisplayManager displayManager) {
		boolean desktopModeSupported = false;
		try {
            //performed for samsung devices
	        Display[] display = displayManager.getDisplays("com.samsung.android.hardware.display.category.DESKTOP");
			// A desktop display only counts when it is not the default display.
			if(display.length>0 && display[0].getDisplayId()!=Display.DEFAULT_DISPLAY) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		return desktopModeSupported;
	}
	
	/**
	 * Checks if Samsung Desktop mode is enabled or not
	 * @param configuration
	 * @return  desktopModeEnabled
	 * 		    boolean
	 */
	public static boolean isSamsungDesktopMode(Configuration configuration) {

		boolean desktopModeEnabled = false;
		Class config = configuration.getClass();
		try {
			// The first field is static, so the receiver is ignored; devices without these fields
			// get false.
			if (config.getField("SEM_DESKTOP_MODE_ENABLED").getInt(config) == config.getField("semDesktopModeEnabled").getInt(configuration)) {
				desktopModeEnabled = true;
			}
		} catch(Exception e) {
			return false;
		}
		return desktopModeEnabled;
	}
	
	/**
	 * HardCode Action Bar Title Enabled/Disabled
	 * @param activity
	 * @param enabled
	 */
	@SuppressLint("NewApi")
	public static void setActionBarTitleEnabled(Activity activity,
			boolean enabled) {
		final ActionBar bar = activity.getActionBar();
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(enabled);
		}
	}
	
	public static void disableHardwareLayer(View view){
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	@SuppressLint("NewApi")
	public static void enableHardwareLayer(View view){
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

    public static Uri getFileUri(Context context, String fileAbsolutePath) {
        Uri fileUri = null;
        try {
            // The authority must match the provider declared in the manifest, or null is returned.
            fileUri = FileProvider.getUriForFile(context, "com.example.app.fileprovider", new File(fileAbsolutePath));
        }
        catch(Exception e) {
            AppLogger.debug("ReceiverContext", "ReceiverContext.tryGetURIForFile(Context ctx, String fileAbsolutePath) unable to resolve File URI for " + fileAbsolutePath);
        }
        return fileUri;
    }

	/**
	 * Checks if the device is in television UI mode.
	 * @param context
	 */
	public static boolean isTelevision(Context context) {
		return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * Checks if the device is a tablet: at least 1024x600 dp in either
	 * orientation, or a screen diagonal over 7.75 inches.
	 * @param context
	 */
	public static boolean isTablet(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		Point size = new Point();
		windowManager.getDefaultDisplay().getRealSize(size);
		int width = size.x;
		int height = size.y;
		float density = metrics.density;
		// Density is clamped to at least 1 so a low-density screen is not counted larger in dp
		// than in pixels.
		if (density < 1.0f) {
			density = 1.0f;
		}
		int widthDp = (int) (width / density);
		int heightDp = (int) (height / density);
		// Either orientation qualifies; 1280x800 px at density 1.0 is 1280x800 dp, so it counts as
		// a tablet.
		if (widthDp >= 1024 && heightDp >= 600 || heightDp >= 1024 && widthDp >= 600) {
			return true;
		}
		double widthInches = width / metrics.xdpi;
		double heightInches = height / metrics.ydpi;
		// Physical diagonal from the real pixel size; 1920x1200 px at 240 dpi is 8x5 inches, a
		// diagonal of about 9.43.
		return Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0)) > 7.75;
	}

	/**
	 * Returns the size of the given display.
	 * @param display
	 */
	public static Point getDisplaySize(Display display) {
		Point point = new Point();
		display.getSize(point);
		return point;
	}

}
