/*
 * Loads a native stack library plus one CPU-specific pair of JPEG and ICA libraries, then acts as
 * a winstation driver that hands most of its work to native code. start() takes the current
 * activity, copies bundled assets under "iroot/" in the app data directory, reads an ICA file from
 * the launching intent, reports every virtual driver to native code through newVC, and then runs
 * native startThread on its own thread before attaching a WDInputDriverFilter to the stack's input
 * chain. Mouse and keyboard data go to native methods. Most other overrides only log their own
 * entry and return fixed values. enableHighThroughput chooses between the normal and the larger
 * buffer counts, buffer length and flow-control window values.
 */
package com.pelvaro.client.module.wd.ica30;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.PointerIcon;

import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.FlowAckUser;
import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.FlowDelayUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.AbstractZLDriver;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.PingListener;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.CurrentActivity;
import com.pelvaro.hdx.client.DeviceIdHolder;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;
import com.pelvaro.util.CPUFeatureHelper;

import app.input.InputChain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.logging2.Logger2;

/**
 * This module glues the Java side to the native ICA libraries and the
 * Java side stack in libstack.so.
 */
public final class NativeCodeWD extends WinstationDriver {
	/**
	 * Fixed parameters handed to the WinstationDriver constructor.
	 */
	private static final ModuleParameters ICA_MODULE_PARAMETERS = new ModuleParameters(
			"ICA 3.0", 2, 1, 9, "WinstationDriver.native", "WDICA", null, 0, 1);

	static {
		// libstack is loaded on every CPU; the chain below then loads at most one JPEG/ICA library
		// pair, and the first check that is true wins, so a CPU matching more than one check gets
		// the earlier branch. If no check matches, only libstack is loaded.
		System.loadLibrary("stack");
		if (CPUFeatureHelper.isARM64()) {
			System.loadLibrary("ctxsjpegarm64");
			System.loadLibrary("nativeicaarm64");
		}
		else if (CPUFeatureHelper.isARMv7Neon()) {
			System.loadLibrary("ctxsjpegarmv7a");
			System.loadLibrary("nativeicaarmv7a");
		}
		else if (CPUFeatureHelper.isARM()) {
			System.loadLibrary("ctxsjpegarm");
			System.loadLibrary("nativeicaarm");
		}
		else if (CPUFeatureHelper.isX64()) {
			System.loadLibrary("ctxsjpegx64");
			System.loadLibrary("nativeicax64");
		}
		else if (CPUFeatureHelper.isX86()) {
			System.loadLibrary("ctxsjpegx86");
			System.loadLibrary("nativeicax86");
		}
	}

	private static final boolean WD_GRAPHICSENABLED = true;
	private static final boolean WD_MOUSEENABLED = true;

	/**
	 * Buffer values used while enableHighThroughput is false; the _FOR_HIGHTHROUGHPUT constants
	 * below replace them when it is true (2048 becomes 5000, and 6 output buffers become 44).
	 */
	private static final int WD_ICABUFFERLENGTH = 2048;
	private static final int WD_OUTBUFCOUNTCLIENT = 6;
	private static final int WD_OUTBUFCOUNTHOST = 6;
	private static final int WD_OUTBUFDELAYCLIENT = -1;
	private static final int WD_OUTBUFDELAYHOST = -1;
	private static final int WD_CLIENTSERIALNUMBER = 0;

	private static final byte COOKIE_COMMAND_DATA = 0x01;
	private static final byte COOKIE_COMMAND_REQUEST = 0x02;
	private static final String NST = "NativeStack"; /* "native" is a reserved word in Java */

	private static final int WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT = 5000;

	private static final int WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT = 44;
	private static final int WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT = 44;

	/**
	 * When true, writeCharacterKey sends a key-down for a code between 0x1F and 0x7F as one
	 * injected packet instead of a down/up pair; it starts false.
	 */
	private volatile boolean euks = false;
	/**
	 * Picks the larger buffer constants and the "2" window getters in writeVirtualDriverBody; read
	 * by several getters, so it is volatile.
	 */
	private volatile boolean enableHighThroughput = true;

	/**
	 * Parallel to gWellKnownVNames: entry i of one pairs with entry i of the other, and both hold
	 * 16 entries. The getters return these arrays themselves, so callers share them.
	 */
	private static final int[] gWellKnownVChannels = {
		0, /* Sentinel for "screen" */
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
		11, 14, 16, 17, 18
	};

	private static final String[] gWellKnownVNames = {
		"CTXSCRN",
		"CTXLPT1", "CTXLPT2", "CTXINT ", "CTXCPM ",
		"CTXCOM1", "CTXCOM2", "CTXINT ", "CTXCCM ",
		"CTXTW  ", "CTXCDM ", "CTXSHDW","CTXOEM ",
		"CTXOEM2", "CTXCLIP", "CTXMM  "
	};

	/**
	 * Makes entry logging nicer
	 * @see Thread#getStackTrace()
	 */
	private void entry() {
		// Index 3 skips the frames of the stack walk itself and of entry(), so the logged name is
		// that of the method that called entry().
		Logger2.debug(NST, "Entered " + Thread.currentThread().getStackTrace()[3].getMethodName());
	}

	/**
	 * Set by start(); do_init and get_ICA_file read it, so they only work after start() has stored
	 * it.
	 */
	private Activity act;

	private boolean usingSG;

	/**
	 * [0] is the directory name
	 * [1...] are the individual file names
	 */
	private final String[][] file_assets = {
			{ "config", "module.ini",
			  "regions.ini",
			  "canonicalization.ini",
			  "All_Regions.ini" },
			{ "nls/en.UTF-8",
			  "eula.txt" },
			{ null,
			  "PDCRYPT1.DLL",
				"libctxssl.so",
				"debug.ini" },
			{ "home/.ICAClient",
			  "wfclient.ini",
				"appsrv.ini",
				".eula_accepted",
				"All_Regions.ini" }
	};

	private String serverEncoding = null;

	public NativeCodeWD() {
		super(ICA_MODULE_PARAMETERS);
		entry();
	}

	/**
	 * @param root Directory in which to populate ICA data
	 */
	private void do_init(String root) {
		// The existence of root/home stops all copying, so assets are copied only on a run where
		// that directory is absent, even if some files failed to copy on the earlier run.
		File dir = new File(root, "home");

		// If directory exists already, return without actually doing anything
		if (dir.exists()) return;

		AssetManager a = act.getResources().getAssets();
		byte[] buf = new byte[8192];

		for (int i = 0; i < file_assets.length; i ++) {
			File d;

			// A null directory puts the files straight into root; root itself is never created
			// here, but the mkdirs of the "config" row before it has already created root as a
			// parent.
			if (file_assets[i][0] == null) d = new File(root);
			else {
				d = new File(root, file_assets[i][0]);
				d.mkdirs();
			}

			for (int j = 1; j < file_assets[i].length; j ++) {
				File f = new File(d, file_assets[i][j]);
				FileOutputStream fo;

				// Just over write them everytime

				try {
					// Opening the output truncates or creates the file before the asset is known
					// to exist.
					fo = new FileOutputStream(f);
				} catch (Throwable e) {
					Logger2.error(NST, "Exception creating " + file_assets[i][j] + ": " + e.getMessage());
					continue;
				}

				InputStream is;

				try {
					is = a.open(file_assets[i][j]);
				} catch (IOException e) {
					Logger2.error(NST, "No asset " + file_assets[i][j] + ": " + e.getMessage());
					// The output was already opened, so a missing asset leaves an empty file
					// behind.
					try { fo.close(); } catch (IOException ee) {
						Logger2.error(NST, "Error closing empty" + file_assets[i][j] + ": " + ee.getMessage());
					}
					continue;
				}

				try {
					int l;

					while(((l = is.read(buf)) > 0))
						fo.write(buf, 0, l);
					is.close();
					fo.close();
				} catch (Throwable e) {
					Logger2.error(NST, "Exception copying " + file_assets[i][j] + ": " + e.getMessage());
				}
			}

		}
	}

	/**
	 * Pairs the ICA bytes with their length; both creation sites pass data.length, so the two
	 * always agree.
	 */
	private static class ICA_file_return {
		final byte[] data;
		final int length;

		ICA_file_return(byte[] d, int l) {
			data = d;
			length = l;
		}
	}

	/**
	 * Allows viewer to be launched from an ICA file.
	 *
	 * @return the ICA file contents, or null if there is none or it could not be read
	 */
	private ICA_file_return get_ICA_file()
	{
		// A data URI takes precedence over the string extra: when the URI is present but empty or
		// unreadable, null is returned and the extra is never consulted.
		Intent intent = act.getIntent();
		Uri data = intent.getData();

		if (data != null) {
			ContentResolver cr = act.getContentResolver();

			try {
				byte[] buf = new byte[8192];
				int ret;

				InputStream is = cr.openInputStream(data);
				// The file is read to the end, whatever its size or the number of reads needed.
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				while ((ret = is.read(buf)) > 0)
					bo.write(buf, 0, ret);
				is.close();
				ret = bo.size();
				// A zero-byte file is treated like an unreadable one and ends in null.
				if (ret > 0) {
					log("ICA file 1: " + ret + " bytes");
					return new ICA_file_return(bo.toByteArray(), ret);
				}

			} catch (Throwable e) {
				Logger2.error(NST, "Exception fetching ICA file " + data.toString() +
						": " + e.getMessage());
			}
			// Don't fall back to another ICA file if the passed one can't be read.
			return null;
		}

		String ss = intent.getStringExtra("IntentKeyIcaFile");
		if (ss == null) return null;
		log("ICA file 2: " + ss.length() + " chars");
		// getBytes uses the platform default charset, so the reported length counts bytes and can
		// exceed ss.length() for non-ASCII text.
		byte[] sb = ss.getBytes();
		return new ICA_file_return(sb, sb.length);
	}

	private void log(String string) {
		Logger2.debug(NST, string);
	}

	private static native void startThread(String dir, byte[] ica, int ica_length);


	/*
	 * Reports each virtual driver's module header and init data to
	 * the native code.
	 */
	private void reportVCs()
	{
		// For each VirtualDriver among the stack's modules, builds one record of module header and
		// driver body and passes it to native code along with the driver's channel and stream
		// name; other module types are skipped.
		ICAModule[] m = stack.getAllModules();
		OffsetPatchStream b = new OffsetPatchStream();

		for (ICAModule m2: m) {
			if (!(m2 instanceof VirtualDriver)) continue;
			VirtualDriver vd = (VirtualDriver) m2;

			// One stream is reused for every record, so it must be reset before each driver.
			b.reset();
			writeModuleHeader(b, m2);
			writeVirtualDriverBody(b, vd);
			byte[] ba = b.toByteArray();
			int l = ba.length;

			// Patches the two-byte placeholder written by writeModuleHeader with the record
			// length, low byte first; for a 300-byte record (0x12C), ba[0] is 0x2C and ba[1] is
			// 0x01. Lengths above 65535 keep only their low 16 bits.
			ba[0] = (byte) l;
			ba[1] = (byte) (l >> 8);

			/* Get stream name, stream channel */
			VirtualStream vs = vd.getStream();
			String sn = vd.getStreamName();
			int ch = vs.getChannel();

			log("VC " + m2.getModuleName() + " Stream " + sn + " Channel " + ch);

			newVC(ch, sn, vs, ba, l);
		}
	}

	/**
	 * Appends a NUL-terminated string.
	 *
	 * @return the number of characters appended
	 */
	private static final int stringAppender(String s, StringBuffer buffer) {
		// A null string appends nothing and returns 0; "abc" appends "abc\0" and returns 4.
		if (s == null) return 0;
		buffer.append(s);
		buffer.append("\0");
		return s.length() + 1;
	}

	/**
	 * Writes the fixed header: length placeholder, a zero byte, class and version bytes, the
	 * module name in 12 bytes and host module name in 8 bytes (each via writeString, each followed
	 * by a zero byte), packed date and time, and a 32-bit module size.
	 */
	private final void writeModuleHeader(ByteArrayOutputStream out, ICAModule module) {
		// Length placeholder, patched once the whole record is written
		LittleEndianCodec.writeInt16(out, 0);
		out.write(0);
		out.write(module.getModuleClass());
		out.write(module.getVersionL());
		out.write(module.getVersionH());
		WinstationDriver.writeString(out, module.getModuleName(), 12);
		out.write(0);
		WinstationDriver.writeString(out, module.getHostModuleName(), 8);
		out.write(0);

		// Module date and time packed in DOS format
		Date moduleDate = module.getModuleDate();
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
		cal.setTime(moduleDate);
		// Calendar.MONTH counts from 0, so one is added to match the DOS
		// convention. Years before 1980 go negative and are masked.
		int date = cal.get(Calendar.DAY_OF_MONTH) & 0x1f
				| (cal.get(Calendar.MONTH) + 1) << 5 & 0x1e0
				| (cal.get(Calendar.YEAR) - 1980) << 9 & 0xfe00;
		// Time packs hour into bits 11-15, minute into bits 5-10 and seconds halved into bits 0-4;
		// for 14:30:46 that is 28672 + 960 + 23 = 29655, and odd seconds lose their last unit.
		int time = cal.get(Calendar.MINUTE) << 5 & 0x7e0
				| cal.get(Calendar.SECOND) / 2 & 0x1f
				| cal.get(Calendar.HOUR_OF_DAY) << 11 & 0xf800;
		LittleEndianCodec.writeInt16(out, date);
		LittleEndianCodec.writeInt16(out, time);
		LittleEndianCodec.writeInt32(out, module.getModuleSize());
	}

	/**
	 * Writes a 32-bit channel mask, a bandwidth quota byte, then exactly 7 flow-control bytes:
	 * type 1, 2 or 3 for ack, delay or CDM users, or 0, plus two zero bytes and four parameter
	 * bytes (or seven zeros). The interfaces are tested in order, so a driver implementing several
	 * uses the first match. The driver's own init data follows.
	 */
	private final void writeVirtualDriverBody(OffsetPatchStream out, VirtualDriver vd) {
		entry();
		LittleEndianCodec.writeInt32(out, vd.getChannelMask());
		out.write(vd.getBandwidthQuota());

		// Flow control type followed by its parameters
		if (vd instanceof FlowAckUser) {
			FlowAckUser ack = (FlowAckUser) vd;
			out.write(1);
			out.write(0);
			out.write(0);
			// High throughput swaps in the "2" window values; the field layout stays the same.
			if (enableHighThroughput) {
				LittleEndianCodec.writeInt16(out, ack.getMaxWindowSize2());
				LittleEndianCodec.writeInt16(out, ack.getWindowSize2());
			} else {
				LittleEndianCodec.writeInt16(out, ack.getMaxWindowSize());
				LittleEndianCodec.writeInt16(out, ack.getWindowSize());
			}
		} else if (vd instanceof FlowDelayUser) {
			FlowDelayUser delay = (FlowDelayUser) vd;
			out.write(2);
			out.write(0);
			out.write(0);
			LittleEndianCodec.writeInt32(out, delay.getDelayTime());
		} else if (vd instanceof FlowCdmUser) {
			FlowCdmUser cdm = (FlowCdmUser) vd;
			out.write(3);
			out.write(0);
			out.write(0);
			if (enableHighThroughput) {
				LittleEndianCodec.writeInt16(out, cdm.getMaxWindowSize2());
				LittleEndianCodec.writeInt16(out, cdm.getMaxByteCount2());
			} else {
				LittleEndianCodec.writeInt16(out, cdm.getMaxWindowSize());
				LittleEndianCodec.writeInt16(out, cdm.getMaxByteCount());
			}
		} else {
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
		}
		vd.addInitResponseData(out);
	}

	private static native void newVC(int ch, String sn, VirtualStream vd, byte[] ba, int length);

	/**
	 * Order matters: act must be stored before do_init and get_ICA_file use it, and every virtual
	 * channel is reported before the native thread starts.
	 */
	public void start()
	{
		/*
		 * Set a few things up so our various native libraries are
		 * aware of what's going on.
		 */

		Activity a = CurrentActivity.getInstance().getActivity();
		act = a;

		String dataDir = a.getApplicationInfo().dataDir;
		log("Data directory: " + dataDir);

		// Guarantees one slash between the data directory and "iroot/".
		if (dataDir.charAt(dataDir.length() - 1) != '/')
			dataDir = dataDir + "/";

		String root = dataDir + "iroot/";

		do_init(root);
		final ICA_file_return icaFile = get_ICA_file();

		reportVCs();

		// startThread runs on its own thread so start() can return and go on to set up input
		// dispatching.
		Thread t = new Thread("Native WD") { public void run() {
			startThread(root, icaFile.data, icaFile.length);
		} } ;

		t.start();

		InputChain ic = stack.getHidDispatcher();

		ic.addInputDriverFilter(new WDInputDriverFilter(this));
		ic.startDispatching();
	}

	@Override
	public boolean canUseWDHighThroughput() {
		entry();
		return enableHighThroughput;
	}

	@Override
	public final void initialize(PropertySource profileSrc) {
		entry();
		super.initialize(profileSrc);
	}

	@Override
	public final boolean isGraphicsEnabled() {
		entry();
        return WD_GRAPHICSENABLED;
    }

	@Override
	public final boolean isMouseEnabled() {
		entry();
		return WD_MOUSEENABLED;
	}

	@Override
	public final int getOutBufCountClient() {
		entry();
		return enableHighThroughput ? WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT : WD_OUTBUFCOUNTCLIENT;
	}

	@Override
	public final int getOutBufCountHost() {
		entry();
		return enableHighThroughput ? WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT : WD_OUTBUFCOUNTHOST;
	}

	@Override
	public final int getOutBufDelayClient() {
		entry();
		return WD_OUTBUFDELAYCLIENT;
	}

	@Override
	public final int getOutBufDelayHost() {
		entry();
	    return WD_OUTBUFDELAYHOST;
	}

	@Override
	public final int getMaxPacketSize() {
		entry();
		// A fixed packet size, independent of enableHighThroughput.
		return 1000;
	}

	@Override
	public final int[] getWellKnownVirtualChannels() {
		entry();
		return gWellKnownVChannels;
	}

	@Override
	public final String[] getWellKnownVirtualNames() {
		entry();
		return gWellKnownVNames;
	}

	@Override
	protected int getConnectState() {
		return 1;
	}

	@Override
	public native void queueVirtualWrite(int index, byte[] buffer, int position, int bufferOffset);

	@Override
	public final void virtualFlush(int index) {
		entry();
	}

	@Override
	public final boolean processNextCmd(byte opcode, int length) throws IOException {
		entry();
		return true;
	}

	@Override
	public int getSSLOverhead() {
		entry();
		return 100000;
	}

	@Override
	public int getKeyboardLayout() {
		return 0;
	}

	@Override
	public void setWriteStream(WriteStream stream) {
		entry();
		super.setWriteStream(stream);
	}

	@Override
	public void queueVirtualAck(int index, int val) {
		entry();
	}

	@Override
	public void setDisplay(SessionComponents lic) {
		entry();
		super.setDisplay(lic);
	}

	@Override
	public final byte[] getTextModes() {
		entry();
		return new byte[0];
	}

	@Override
	public final int getSerialNumber() {
		entry();
		// Derived from the device id holder, unlike getClientSerialNumber, which returns
		// WD_CLIENTSERIALNUMBER.
		return DeviceIdHolder.getInstance().hashCode2();
	}

	@Override
	public void pingReceived() {
		entry();
  	}

	@Override
	public void sendPingRequest(PingListener listener) {
		entry();
	}

	@Override
	public final int getClientSerialNumber() {
		entry();
		return WD_CLIENTSERIALNUMBER;
	}

	@Override
	public final int getICABufferLength() {
			entry();
			if(enableHighThroughput)
			{
				return WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT;
			}
			return WD_ICABUFFERLENGTH;
	}

	@Override
	public void setPauseDisplay(boolean isPause) {
		entry();
	}

	@Override
	public String getServerEncoding() {
		return null;
	}

	@Override
	public int getMaxReadAheadK() {
		entry();
		return 0;
	}

	@Override
	public void setTransportDriver(TransportDriver transportDriver) {
		entry();
	}

	@Override
	public void setCapabilityList(CapabilityList list) {
		entry();
	}

	@Override
	public CapabilityList getCapabilityList() {
		entry();
		return null;
	}

	@Override
	public void registerZLVirtualDriver(AbstractZLDriver zL) {
		entry();
	}

	public void setZLMode(boolean mode) {
		entry();
	}

	@Override
	public void registerHIDDispatcher(InputChain ic) {
		entry();
		ic.addInputDriverFilter(new WDInputDriverFilter(this));
	}

	@Override
	public void setDisplayCursor(PointerIcon cursor) {
		entry();
 	}

	@Override
	public void pingReceived(WinstationDriver owd) {
		entry();
  	}

	@Override
	public void startPingTimer() {
		entry();
 	}

	public void processWDCapabilities() {
	}

	@Override
	public void lowLatencyThreshhold() {
		entry();
	}

	@Override
	public void highLatencyThreshhold() {
		entry();
	}

	@Override
	public void setExpander(Expander expander) {
		entry();
 	}

	@Override
	public void setHighThroughputExtractor(HighThroughputExtractor me_ht_extractor) {
		entry();
	}

	@Override
	public final void close(int disconnectId, Throwable information) {
		entry();
		super.close(disconnectId, information);
	}

	@Override
	public void writeCachePacket(byte[] data) {
		entry();
		// Passes the full array length to the two-argument form, which itself only logs its entry.
		writeCachePacket(data, data.length);
	}

	@Override
	public void writeCachePacket(byte[] data, int length) {
		entry();
	}

	@Override
	public final void writePacketRedraw(int x, int y, int w, int h) {
		entry();
	}

	@Override
	public void writePacketPingResponse() {
		entry();
	}

	@Override
	public void writePacketPingRequest(int data, int len) {
		entry();
	}

	@Override
	public void writePacketPingNOP() {
		entry();
	}

	/*
	 * We override this and then go straight to native so as to
	 * avoid the allocation which the base class uses
	 *
	 * This function name must match a name generated via JNI in
	 * libstack.
	 */
	@Override
	public final native void submitMouseData(int x, int y, int clickType);

	/**
	 * The filter sends wheel events and buttons 3 and 4 here, so those inputs have no effect
	 * through this driver.
	 */
	@Override
	public void submitExtendedMouseData(int x, int y, int clickType, short value) {
		/* Ignored for now */
	}

	/**
	 * Bit flags combined for writePacketKeyboardUnicode: 1 marks key up (so down is its absence),
	 * 2 marks a special key, 4 marks an injected character.
	 */
	static private final int KEY_DOWN_FLAG = 0;
	static private final int KEY_UP_FLAG = 1;
	static private final int SPECIAL_KEY_FLAG = 2;
	static private final int INJECTION_FLAG = 4;

	@Override
	public void writeCharacterKey(char keyCode, boolean keyDown) {
		entry();
		// With euks on, a key-down for 'A' (0x41) sends one packet with flags 4. Every other call,
		// including key-up calls, sends a full down/up pair, flags 0 then 1.
		if (euks && keyDown && keyCode <= '\u007F' && keyCode >= '\u001f') {
			/* ASCII range */
			writePacketKeyboardUnicode((short) keyCode, INJECTION_FLAG);
		}
		else {
			/* Otherwise send a key down followed by a key up. */
			writePacketKeyboardUnicode((short) keyCode, KEY_DOWN_FLAG);
			writePacketKeyboardUnicode((short) keyCode, KEY_UP_FLAG);
		}
	}

	@Override
	public void writeSpecialKey(short keyCode, boolean keyDown) {
		entry();
		// A special key-down is sent with flags 2 and a key-up with flags 3.
		writePacketKeyboardUnicode(keyCode, SPECIAL_KEY_FLAG | (!keyDown ? KEY_UP_FLAG : KEY_DOWN_FLAG));
	}

	@Override
	public void writeSpecialKeyUpDown(short keyCode) {
		entry();
		// Down with flags 2, then up with flags 3, both sent in one call.
		writePacketKeyboardUnicode(keyCode, SPECIAL_KEY_FLAG);
		writePacketKeyboardUnicode(keyCode, SPECIAL_KEY_FLAG | KEY_UP_FLAG);
	}

	public void writePacketTerminateAck() {
		entry();
	}

	@Override
	public void writeInitResponseBody(OffsetPatchStream response) {
		entry();
	}

	@Override
	public final void initializeKeyboardState() {
		entry();
	}

	private native void writePacketKeyboardUnicode(short keycode, int flags);
}
