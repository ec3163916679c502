/*
 * Decodes the server's Thinwire 2 drawing command stream and replies to it for one display
 * session. processNextCmd gets each command byte, PreprocessTwCommand checks it against the
 * negotiated profile and records what kind of frame is arriving, and a switch hands the payload to
 * the drawing helpers, the memory cache or the handlers here, all reading in protocol order from
 * the shared TwTwoWireStream. Capabilities are negotiated in both directions: getVDCapabilities
 * builds and keeps the client list, and cmdInit merges it with the server's to settle the profile,
 * session size and H264 configuration before acknowledging the init and resizing the display. H264
 * access units may arrive split over several commands; they are collected and then given to a
 * lazily created H264SupportBase, or forwarded to a HubConnection in hub sessions. Replies go to
 * the WinstationDriver as cache packets.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.client.hdxcast.HubConnection;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.VDCapability;
import com.pelvaro.client.module.vd.VDCapability.Type;
import com.pelvaro.client.module.vd.VDCapabilityList;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.TWFrameMetrics;
import com.pelvaro.client.module.vd.thinwire.ThinwireDataSource;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.TwAnyDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GDIPlus;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphTrivertexData;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.two.H264SupportBase.TwH264Config;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.H264ToArgbDecoder.H264DecoderType;
import com.pelvaro.graphics.IRegionFactory;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.RegionBitmap;
import com.pelvaro.graphics.RegionBounding;
import com.pelvaro.graphics.RegionOrderedRects;
import com.pelvaro.graphics.RegionVerticalSpans;
import com.pelvaro.graphics.Utils;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.graphics.gl.OpenGlUtils;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.DebugAssert;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.ReceiverConfigFile.DirtyRectsBehavior;
import com.pelvaro.hdx.client.ReceiverConfigFile.TwMode;
import com.pelvaro.hdx.client.ReceiverConfigFile.UseFeature;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.ViewUtil;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.HexIntValue;
import com.pelvaro.hdx.client.util.IntHashtable;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;
import com.pelvaro.hdx.client.util.UnsignedInts;

import sessionservice.SessionManager;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import app.dex.DexHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.logging2.Logger2;

import app.featureflag.FeatureFlagManager;

import m6.PreferenceAccess;

import geometry.CursorPosition;
import geometry.DimSize;

/**
 * Nearly all state here is changed from processNextCmd as commands arrive. mv_h264Support and
 * hubSession are volatile, so writes to them are visible to other threads, such as those running
 * the callback classes below.
 */
public final class TwTwoDriver extends TwAnyDriver {
	/**
	 * Wire reader for the current command's payload. Every handler reads its fields from here in
	 * protocol order, so reading one field too many or too few shifts every later command.
	 * setInputStream or setInput replaces it.
	 */
	private TwTwoWireStream input;

	/**
	 * Running frame tallies by content. cmdEndOfFrame_internal advances them once per end of
	 * frame, and the same instance is shared by reference with the H264 support and the statistics
	 * recorder.
	 */
	public static class FrameCounts {
		private int total;
		private int nonEmpty;
		private int h264Total;
		private int h264Only;
		private int h264PlusOverlays;
		private int twOnly;
		
		public FrameCounts ()
		{
			total = 0;
			nonEmpty = 0;
			h264Total = 0;
			h264Only = 0;
			h264PlusOverlays = 0;
			twOnly = 0;
		}
		
		/**
		 * Counts one finished frame. total always grows, and every type except NONE also counts as
		 * non-empty and adds to its own bucket. Example: an H264 frame followed by an empty one
		 * leaves total 2, nonEmpty 1, h264Total 1 and h264Only 1. A FrameType value with no case
		 * here throws.
		 */
		private void Update (FrameType eFrameType)
		{
			++total;

			switch (eFrameType)
			{
			case H264:
				++nonEmpty;
				++h264Total;
				++h264Only;
				break;

			case H_264_PLUS_CONVENTIONAL:
				++nonEmpty;
				++h264Total;
				++h264PlusOverlays;
				break;

			case CONVENTIONAL:
				++nonEmpty;
				++twOnly;
				break;

			case NONE:
				break;

			default:
				throw new RuntimeException();
			}
		}

		public int getH264Only() {
			return h264Only;
		}

		public int getH264PlusOverlays() {
			return h264PlusOverlays;
		}

		public int getNonEmpty() {
			return nonEmpty;
		}

		public int getTotal() {
			return total;
		}

		public int getTwOnly() {
			return twOnly;
		}

		public void setTotal(int total) {
			this.total = total;
		}
		
		/**
		 * Field-by-field snapshot, so the caller keeps counts that later Update calls on the
		 * source do not change.
		 */
		public FrameCounts (FrameCounts o)
		{
			this.total = o.total;
			this.nonEmpty = o.nonEmpty;
			this.h264Total = o.h264Total;
			this.h264Only = o.h264Only;
			this.h264PlusOverlays = o.h264PlusOverlays;
			this.twOnly = o.twOnly;
		}
	};
		
	/**
	 * Groups command bytes by the Thinwire profiles that allow them. ClassifyTwCommand assigns the
	 * group and PreprocessTwCommand enforces it.
	 */
	enum TwCommandClass
	{
		BASIC,
		LOSSLESS_OVERLAYS,
		H264,
		REDUCED,
		OTHER
	};

	/**
	 * Profile numbers as carried in the first field of TW2_CAPID_THINWIRE_PROFILE.
	 * getVDCapabilities offers one and cmdInit reads the server's. UNSPECIFIED is used only by
	 * TwProfileToString.
	 */
	public static final int THINWIRE_PROFILE_UNSPECIFIED = -1;
	public static final int THINWIRE_PROFILE_FULL = 0;
	public static final int THINWIRE_PROFILE_REDUCED = 1;
	public static final int THINWIRE_PROFILE_H264 = 2;
	public static final int THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS = 3;
	
	private static final String TAG = "TwTwoDriver";

	/**
	 * Capability ids used in VDCapabilityList entries. TwCapIdToString names the ids up to 29 for
	 * tracing, so MONITOR_DPI and PREFERRED_GRAPHICS_MODE trace as unrecognized.
	 */
	private static final int TW2_CAPID_SSB = 1;
	private static final int TW2_CAPID_OSS = 2;
	private static final int TW2_CAPID_PALNOREDRAW = 3;
	private static final int TW2_CAPID_NEWCODEC = 4;
	private static final int TW2_CAPID_MULTISIZE_BRUSH = 5;
	private static final int TW2_CAPID_JPEGCODEC = 6;
	private static final int TW2_CAPID_THINWIRE_REDUCER_ACTIVATION = 7;
	private static final int TW2_CAPID_CAPABILITIES_UPDATE = 8;
	private static final int TW2_CAPID_RESIZEIMAGE = 9;
	private static final int TW2_CAPID_JPEG_THRESHOLD_OVERRIDE = 10;
	private static final int TW2_CAPID_CAN_DRAW_SEGMENTS = 11;
	private static final int TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX = 12;
	private static final int TW2_CAPID_THINWIRE_CODECS = 13;
	private static final int TW2_CAPID_END_OF_FRAME = 14;
	private static final int TW2_CAPID_LVB_CHECK = 15;
	private static final int TW2_CAPID_FRAME_METRICS = 16;
	private static final int TW2_CAPID_HASH_HANDLES = 18;
	private static final int TW2_CAPID_MODE_UPDATE_STYLE = 19;
	private static final int TW2_CAPID_GDI_PLUS_SUPPORT = 20;
	private static final int TW2_CAPID_ATOMIC_FRAME_DISPLAY = 21;
	private static final int TW2_CAPID_H264_MODE_CHANGE = 22;
	private static final int TW2_CAPID_THINWIRE_PROFILE = 23;
	private static final int TW2_CAPID_H264_PROFILE_SUPPORT = 24;
	private static final int TW2_CAPID_ENHANCED_MODE_CHANGE = 25;
	private static final int TW2_CAPID_IMAGE_DIRTY_REGION = 26;
	private static final int TW2_CAPID_TEXT_TRACKING = 27;
	private static final int TW2_CAPID_CLIENT_FPS_LIMIT = 28;
	private static final int TW2_CAPID_SMALL_FRAMES = 29;
	private static final int TW2_CAPID_PREFERRED_GRAPHICS_MODE = 36;

	/**
	 * Values for the preferred graphics mode capability. GetTwH264ConfigForHub uses the literal 2,
	 * which equals VIDEO_CODEC.
	 */
	private static final int TW2_PREFERRED_GRAPHICS_MODE_NO_PREF = 0;
	private static final int TW2_PREFERRED_GRAPHICS_MODE_THINWIRE_PLUS = 1;
	private static final int TW2_PREFERRED_GRAPHICS_MODE_VIDEO_CODEC = 2;
	
	/**
	 * Flag bits in the first word of the old-style capabilities update body.
	 * writeCapabilitiesUpdateOldStyle always sets both.
	 */
	private static final int TW2_CAPUPDATE_PREFMODE = 0x00000001;
	private static final int TW2_CAPUPDATE_CAPS = 0x00000002;

	/**
	 * Bits of the first byte of TW2_CAPID_THINWIRE_CODECS. cmdInit tests the server's value for
	 * ELEMENTAL_H264, and getVDCapabilities offers only that bit.
	 */
	private static final byte THINWIRE_CODEC_GROUP_1_PEGASUS_OP_SE2D = 0x1;
	private static final byte THINWIRE_CODEC_GROUP_1_PEGASUS_OP_HDPHOTOE = 0x2;
	private static final byte THINWIRE_CODEC_GROUP_1_ELEMENTAL_H264 = 0x4;

	private static final int TW2_CAPID_MONITOR_INFO = 17;
	private static final int TW2_CAPID_MONITOR_DPI = 32;
	public static final int DEVICE_PPI_SUPPORTED = 0x1;
	public static final int SCALE_FACTOR_SUPPORTED = 0x2;

	public enum H264ModeUserPreference
	{
		ENABLED,
		DISABLED,
		NO_PREFERENCE
	}

	/**
	 * Bits of the frame-metrics mask. handleFrameMetric reads one delta for each set bit, in this
	 * order. getVDCapabilities offers the first four (mask 0xF) but not WD_TIGGER_FLAG.
	 */
	public static final int EUEM_TRIGGER_FLAG = 0x1;
	public static final int FIRST_GDI_DRAW_FLAG = 0x2;
	public static final int FRAME_CUT_FLAG = 0x4;
	public static final int SEND_TO_WD_FLAG = 0x8;
	public static final int WD_TIGGER_FLAG = 0x10;
	
	/**
	 * Value sent in TW2_CAPID_GDI_PLUS_SUPPORT by getVDCapabilities.
	 */
	private static final int GDI_PLUS_SUPPORT_GRADIENT_FILL = 0x7;
	private static final int GRADIENT_FILL_CMD_SIZE = 4;

	/**
	 * Minimum length of mVertexBuffer, so small gradient fills all reuse one allocation.
	 */
	private static final int DEFAULT_VERTICES_COUNT = 4;
	/**
	 * One marker byte plus five little-endian 32-bit words, as written by getRecoveryMarker: 1 + 5
	 * × 4 = 21.
	 */
	private static final int RECOVERY_MARKER_SIZE = 21;
	/**
	 * The two values advertised in TW2_CAPID_SSB.
	 */
	private static final int SSB_MAX_COUNT = 32;
	private static final int SSB_MAX_POW2 = 16;
	/**
	 * Command-class byte that opens the packets built by sendInitAck, cmdStopwatchRead and the
	 * capability writers. It is followed by a 16-bit little-endian length of the bytes after that
	 * length.
	 */
	private static final byte PACKET_COMMAND_CACHE = 0x3a; /* Cache Manager Command */

	/* offscreen surface ID */
	private static final int SCREEN_SURFACE = 0x00;

	/* structure representing a null drawing context */
	private static final GraphicsContext NULL_CONTEXT = new GraphicsContext();

	/**
	 * Pixel-format codes carried in the low nibble of a codec/pixel-format byte.
	 * ColorFormatAsString and the dump file suffixes map them to names.
	 */
	public static final int TW2_24BPP = 5;
	public static final int TW2_32BPP = 6;
	private static final int TW2_15BPP = 4;
	private static final int TW2_8BPP = 3;
	private static final int TW2_4BPP = 2;
	private static final int TW2_1BPP = 1;

	/**
	 * Server-to-client command bytes dispatched by processNextCmd. ClassifyTwCommand decides which
	 * profile each one belongs to.
	 */
	private static final byte TW2_CMD_ACTIVATE_THINWIRE_REDUCER = (byte) 0xBB;
	private static final byte TW2_CMD_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK = (byte) 0xBA;
	private static final byte TW2_CMD_BITBLT = (byte) 0xA3;
	private static final byte TW2_CMD_BITBLT_SPEEDBROWSE = (byte) 0xB7;
	private static final byte TW2_CMD_BITBLT_TRICK = (byte) 0xA1;
	private static final byte TW2_CMD_BITBLT_TRICK_PARTIAL = (byte) 0xA0;
	private static final byte TW2_CMD_CHANGE_CLIP_REGION_COMPLEX = (byte) 0x95;
	private static final byte TW2_CMD_CHANGE_CLIP_REGION_EMPTY = (byte) 0x93;
	private static final byte TW2_CMD_CHANGE_CLIP_REGION_SIMPLE = (byte) 0x94;
	private static final byte TW2_CMD_CHANGE_PALETTE = (byte) 0x9B;
	private static final byte TW2_CMD_CHANGE_SURFACE = (byte) 0xB6;
	private static final byte TW2_CMD_CHANGE_TEXT_BACKGROUND_COLOR = (byte) 0x9A;
	private static final byte TW2_CMD_CHANGE_TEXT_COLOR = (byte) 0x99;
	private static final byte TW2_CMD_CHANGE_TEXT_MODE = (byte) 0x98;
	private static final byte TW2_CMD_CREATE_SPEEDBROWSE_IMAGE = (byte) 0xB8;
	private static final byte TW2_CMD_CREATE_SURFACE = (byte) 0xB4;
	private static final byte TW2_CMD_DELETE_SPEEDBROWSE_IMAGE = (byte) 0xB9;
	private static final byte TW2_CMD_DELETE_SURFACE = (byte) 0xB5;
	private static final byte TW2_CMD_DRAW_PATH = (byte) 0xA5;
	private static final byte TW2_CMD_END_OF_FRAME = (byte) 0xBE;
	private static final byte TW2_CMD_FREE_SCREEN_BITS = (byte) 0xB3;
	private static final byte TW2_CMD_HIDE_MOUSE_POINTER = (byte) 0x92;
	private static final byte TW2_CMD_INIT = (byte) 0x90;
	private static final byte TW2_CMD_NEW_PATTERN_BRUSH = (byte) 0x97;
	private static final byte TW2_CMD_NEW_SOLID_BRUSH = (byte) 0x96;
	private static final byte TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS = (byte) 0xB2;
	private static final byte TW2_CMD_RESTORE_MOUSE_POINTER = (byte) 0xBC;
	private static final byte TW2_CMD_SAVE_SCREEN_BITS = (byte) 0xB1;
	private static final byte TW2_CMD_SCR_TO_SCR_BITBLT = (byte) 0xA2;
	private static final byte TW2_CMD_SET_MOUSE_POINTER = (byte) 0x91;
	private static final byte TW2_CMD_SOLID_FILL = (byte) 0x9C;
	private static final byte TW2_CMD_SOLID_FILL_NEW_COLOR = (byte) 0x9D;
	private static final byte TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP = (byte) 0x9F;
	private static final byte TW2_CMD_SOLID_FILL_NO_CLIP = (byte) 0x9E;
	private static final byte TW2_CMD_START_STOPWATCH = (byte) 0xAE;
	private static final byte TW2_CMD_STOP_STOPWATCH = (byte) 0xAF;
	private static final byte TW2_CMD_STRETCHIMAGE_SPEEDBROWSE = (byte) 0xBD;
	private static final byte TW2_CMD_TEXT_OUT = (byte) 0xA4;

	/**
	 * Image-cache, gradient and text-tracking commands. The image-cache commands carry H264 data
	 * that may span several commands.
	 */
	private static final byte TW2_CMD_BITBLT_IMAGE_CACHE = (byte) 0xC2;
	private static final byte TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE = (byte) 0xC3;
	private static final byte TW2_CMD_GRADIENT_FILL = (byte) 0xC4;
	private static final byte TW2_CMD_BITBLT_IMAGE_REGION_CACHE = (byte) 0xC5;

	private static final byte TW2_CMD_TEXT_TRACKING_DRAW = (byte) 0xC6;
	private static final byte TW2_CMD_TEXT_TRACKING_DELETE = (byte) 0xC7;

	private static final byte TW2_CMD_FRAME_METRICS = (byte) 0xC0;

	/**
	 * First byte of every marker built by getRecoveryMarker. cmdInit stores it at index 0 of
	 * recoveryMarker.
	 */
	private static final byte TW2_RECOVERY_MARKER = (byte) 0xB0;

	// cache commands
	private static final byte TW2_NEW_OBJECT_INCOMPLETE = (byte) 0xA7;
	/**
	 * Memory-cache commands. processNextCmd may dump the object after a COMPLETE variant finishes
	 * it.
	 */
	private static final byte TW2_NEW_OBJECT_COMPLETE = (byte) 0xA6;
	private static final byte TW2_EXTEND_OBJECT_INCOMPLETE = (byte) 0xA9;
	private static final byte TW2_EXTEND_OBJECT_COMPLETE = (byte) 0xA8;
	private static final byte TW2_PURGE_MEMORY_CACHE = (byte) 0xAD;
	private static final byte TW2_WRITE_DISK_OBJECTS = (byte) 0xAA;
	private static final byte TW2_WRITE_DISK_COOKIES = (byte) 0xAB;
	private static final byte TW2_READ_DISK_OBJECT = (byte) 0xAC;

	// C2S commands
	private static final byte COMMAND_TW2_C2S_STOPWATCH_RESULT = (byte) 0x14;
	/**
	 * Client-to-server command ids. Most replies place the id right after the command-class
	 * header; writeOssErrorPacket writes it first.
	 */
	private static final byte COMMAND_TW2_C2S_OSS_ERROR = (byte) 0x16;
	private static final byte COMMAND_TW2_C2S_ACK_TW2_INIT = (byte) 0x15;
	private static final byte COMMAND_TW2_C2S_CAPABILITIES_UPDATE = (byte) 0x19;
	private static final byte COMMAND_TW2_C2S_MONITOR_INFO_UPDATE = (byte) 0x1d;
	private static final byte COMMAND_TW2_C2S_ENHANCED_MODE_CHANGE = (byte) 0x1e;

	/**
	 * An init message with a version below this carries no capability block, so cmdInit skips the
	 * capability merge for it.
	 */
	private static final int TW2_VERSION_CAPS_MIN = 3;
	/**
	 * Cache of server-sent objects. cmdInit sizes it, and the drawing and dump code look objects
	 * up in it by handle.
	 */
	private MemoryCache memoryCache;
	/**
	 * Index of the surface that context points at; 0 is the screen. setSurface keeps this field
	 * and context in step.
	 */
	private int currentSurface;
	private Activity m_activity;
	private OffScreenGraphics offscreen;
	private PointerGraphics pointer;
	private TextGraphics text;
	private BlockGraphics block;
	private LineGraphics line;
	private ImageGraphics image;
	private VDCapabilityList clientCaps;
	/**
	 * Reused buffer for getRecoveryMarker. Every caller gets this same array back, so each call
	 * overwrites the previous result.
	 */
	private byte[] recoveryMarker;
	private int version;
	/**
	 * Two consecutive Fibonacci numbers. cmdInit seeds them with 0 and 1 and advances them by the
	 * count the server sends. stepFibonacci moves them on, and each recovery marker uses five more
	 * steps.
	 */
	private int fibA;
	private int fibB;
	/**
	 * The last two command bytes, kept only for the unknown-command error text.
	 */
	private byte previousCmd;
	private byte currentCmd;
	/**
	 * Read from the profile in initialize. cmdInit passes it negated to setRefreshRate when the
	 * server supports end of frame.
	 */
	private int atomicFrameRefreshRate;
	/**
	 * When true, a stopwatch is timed only if the winstation driver reports interactive input.
	 * Otherwise its start time stays 0 and the reply reports 0 ms.
	 */
	private boolean stopwatchHack;
	/**
	 * Set in cmdInit when the server has the end-of-frame cap. When allowAtomicFrameDisplay is
	 * also true, the non-H264 end-of-frame path flushes the display once per frame.
	 */
	private boolean atomicFrameDisplaySupported;
	private boolean allowAtomicFrameDisplay;
	private boolean isMatchClientDpi;
	private SessionConfig sessionInfo;
	/**
	 * Maps a stopwatch id to its start time in milliseconds; 0 marks a stopwatch started without
	 * timing.
	 */
	private final IntHashtable stopwatches = new IntHashtable();
	/**
	 * Reply template: the header, a length of 7 (command byte, 2-byte id, 4-byte duration), the
	 * command id, then six slots that cmdStopwatchRead fills little-endian. The template is
	 * reused, so replies are built one at a time.
	 */
	private final byte[] stopwatchReplyPacket =
	{
	        PACKET_COMMAND_CACHE, 7, 0, COMMAND_TW2_C2S_STOPWATCH_RESULT,
	        0, 0, 0, 0, 0, 0
	};
	/**
	 * Scratch objects reused by cmdTextTrackingDelete, so no allocation is needed per command.
	 */
	private final CursorPosition mf_ptScratch = new CursorPosition();
	private final CursorPosition mf_ptScratch2 = new CursorPosition();
	private final Rect mf_rectScratch = new Rect();
	/**
	 * Decoder and renderer for H264 frames. RenderH264Frame creates it lazily on the first H264
	 * frame, and ResetTwSessionState stops and clears it. Null also means no H264 content has
	 * arrived this session, and several checks rely on that.
	 */
	private volatile H264SupportBase mv_h264Support;
	/**
	 * Profile the session runs under. cmdInit sets it from the server caps and PreprocessTwCommand
	 * may switch it. It decides which command classes are accepted.
	 */
	private int m_iTwProfileCurrent;
	/**
	 * Caps common to client and server after cmdInit's merge. Until the first init with caps it is
	 * null, and the capability-update writers then send nothing.
	 */
	private VDCapabilityList serverCaps;
	/**
	 * Set from TW2_CAPID_ENHANCED_MODE_CHANGE in cmdInit. It makes requestResolutionChange send
	 * the new-style update.
	 */
	private boolean m_bServerSupportsEnhancedModeChange;
	/**
	 * Kind of frame being received. PreprocessTwCommand promotes it as commands arrive, and it
	 * goes back to NONE at each end of frame.
	 */
	private FrameType m_eCurrentFrameType = FrameType.NONE;
	/**
	 * Set by cmdInit for a server that offers the H264 codec bit but no profile capability. Only
	 * then does PreprocessTwCommand switch profiles on the fly from the commands it sees.
	 */
	private boolean m_bServerIsPreExcaliburHdx3dPro;
	/**
	 * Sequence number in dump file names; it grows by one per dumped handle.
	 */
	private int m_iTwBitmapDumpNumber = 0;
	/**
	 * Collection buffer for one H264 access unit. It is replaced only when a larger unit is
	 * announced and is otherwise reused.
	 */
	private byte[] m_currentH264Nalus = null;
	private int m_iH264WidthForCurrentNalus;
	private int m_iH264HeightForCurrentNalus;
	/**
	 * Announced and received byte counts of the access unit being collected. Both 0 means no unit
	 * is in progress, and cmdBitBltImageCache requires that before a new unit starts.
	 */
	private int m_currentH264NalusSize;
	private int m_currentH264NalusBytesReceived;
	/**
	 * Dirty region built from the first chunk's header. It is kept until cmdExtendBitBltImageCache
	 * receives the last chunk.
	 */
	private Region m_dirtyRectsForCurrentlyAccumulatingH264Frame;
	private FrameCounts m_framecounts = new FrameCounts();
	/**
	 * Session size last applied by alterDisplaySize. PreprocessTwCommand reapplies it when
	 * switching profile, and the LVB dump uses it for the pixel count.
	 */
	private DimSize m_dimSessionSize = new DimSize(0,0);
	/**
	 * H264 configuration chosen by cmdInit. It is set to null for a conventional session, so code
	 * reached outside H264 mode must check it.
	 */
	private TwH264Config m_h264Config;
	/**
	 * getVDCapabilities sets these when it offers lossless overlays or small frames; in this class
	 * they are only ever set to true. cmdInit then treats an H264-only server profile as H264 with
	 * lossless overlays.
	 */
	private boolean m_bRequestedTwConfigsH264PlusLosslessOverlays;
	private boolean m_bRequestedTwConfigsSmallFrameSizeEnabled;
	private final ImageDumpingConfig m_dumpconfig = new ImageDumpingConfig();
	/**
	 * Reasons H264 was not chosen. They are kept only when the settings asked for H264 but
	 * conventional was picked, and cmdInit hands them to the statistics.
	 */
	private List<String> m_listReasonsH264NotUsed = new LinkedList<String>();
	/**
	 * Created by setAndroidContext. cmdBitBltImageCache needs it, so that call must come before
	 * the first H264 command.
	 */
	private TwRegionFactory m_regionfactory;

	/**
	 * Dump directories read once from the settings at construction; a null directory turns that
	 * dump off.
	 */
	static class ImageDumpingConfig
	{
		final String yuvDumpDir;
		final String rgbaDumpDir;
		final String h264DumpDir;
		final String lvbDumpDir;
		final String twBitmapDumpDir;
		final String compressedDumpDir;

		private ImageDumpingConfig()
		{
			yuvDumpDir = ReceiverConfigManager.getSettings().getDumpH264Yuv();
			rgbaDumpDir = ReceiverConfigManager.getSettings().getDumpH264Bgra();
			h264DumpDir = ReceiverConfigManager.getSettings().getDumpH264Nalus();
			lvbDumpDir = ReceiverConfigManager.getSettings().getDumpLvb(); 
			twBitmapDumpDir = ReceiverConfigManager.getSettings().getDumpTwBitmaps(); 
			compressedDumpDir = ReceiverConfigManager.getSettings().getDumpTwBitmapsCompressed();
		}
	}
	
	/**
	 * Chooses the Region kind and grid resolution from settings read once, when setAndroidContext
	 * creates the factory. There are separate choices for non-GL rendering, GL H264 frames and GL
	 * overlays.
	 */
	private static class TwRegionFactory implements IRegionFactory
	{
		private final DirtyRectsBehavior mf_eNonGlRegionType;
		private final int mf_iNonGlHorzRes;
		private final int mf_iNonGlVertRes;
		private final DirtyRectsBehavior mf_eGlH264RegionType;
		private final int mf_iGlH264HorzRes;
		private final int mf_iGlH264VertRes;
		private final DirtyRectsBehavior mf_eGlOverlayRegionType;
		private final int mf_iGlOverlayHorzRes;
		private final int mf_iGlOverlayVertRes;

		TwRegionFactory ()
		{
			mf_eNonGlRegionType = ReceiverConfigManager.getSettings().getNonGlDirtyRects();
			mf_iNonGlHorzRes = ReceiverConfigManager.getSettings().getNonGlDirtyRectsHorizontalResolution();
			mf_iNonGlVertRes = ReceiverConfigManager.getSettings().getNonGlDirtyRectsVerticalResolution();
			mf_eGlH264RegionType = ReceiverConfigManager.getSettings().getGlH264DirtyRects();
			mf_iGlH264HorzRes = ReceiverConfigManager.getSettings().getGlH264DirtyRectsHorizontalResolution();
			mf_iGlH264VertRes = ReceiverConfigManager.getSettings().getGlH264DirtyRectsVerticalResolution();
			mf_eGlOverlayRegionType = ReceiverConfigManager.getSettings().getGlOverlayDirtyRects();
			mf_iGlOverlayHorzRes = ReceiverConfigManager.getSettings().getGlOverlayDirtyRectsHorizontalResolution();
			mf_iGlOverlayVertRes = ReceiverConfigManager.getSettings().getGlOverlayDirtyRectsVerticalResolution();
		}

		/**
		 * Maps a dirty-rect setting to a Region implementation for a frame of size dim. NONE and
		 * IGNORE still get a bounding region, so callers always receive a Region to add rectangles
		 * to.
		 */
		private Region CreateRegion (
				DimSize dim, 
				DirtyRectsBehavior eRegionType,
				int iHorzRes,
				int iVertRes)
		{
			switch (eRegionType)
			{
			case NONE:
			case IGNORE:
			case BOUNDING:
				return new RegionBounding(dim.getWidth(), dim.getHeight(), iHorzRes, iVertRes);
				
			case GRID:
				return new RegionBitmap(dim.getWidth(), dim.getHeight(), iHorzRes, iVertRes);
				
			case ORDERED_RECTS:
				return new RegionOrderedRects(dim.getWidth(), dim.getHeight(), iHorzRes, iVertRes);
				
			case VERTICAL_SPANS:
				return new RegionVerticalSpans(dim.getWidth(), dim.getHeight(), iHorzRes, iVertRes, true);
			}
			
			// Reached only for a DirtyRectsBehavior value that has no case above.
			throw new RuntimeException();
		}
		
		@Override
		public Region CreateRegionForGlH264 (DimSize dim)
		{
			return CreateRegion(dim, mf_eGlH264RegionType, mf_iGlH264HorzRes, mf_iGlH264VertRes); 
		}

		@Override
		public Region CreateRegionForGlTwOverlays (DimSize dim)
		{
			return CreateRegion(dim, mf_eGlOverlayRegionType, mf_iGlOverlayHorzRes, mf_iGlOverlayVertRes); 
		}

		@Override
		public Region CreateRegionForNonGl (DimSize dim)
		{
			return CreateRegion(dim, mf_eNonGlRegionType, mf_iNonGlHorzRes, mf_iNonGlVertRes); 
		}
	}
	
	/**
	 * Callbacks that CreateH264Support gives to the GL renderer, only when the H264 configuration
	 * uses OpenGL.
	 */
	private class GlRendererCallbacks implements IcaGlRenderer.Callbacks
	{
		@Override
		public void ScreenCapture(ByteBuffer data)
		{
			// The dump directory is read again on every capture, so a settings change applies at
			// once. File names use the current time in milliseconds.
			String sDumpDir = ReceiverConfigManager.getSettings().getDumpCurrentSessionImage();

			if (sDumpDir != null)
			{
				Utils.DumpByteBuffer(sDumpDir + "/IcaSessionCapture-" + System.currentTimeMillis() + ".rgba", data);
			}
		}

		@Override
		public void SurfaceReady (DimSize dim)
		{
			// Only the MediaCodec-to-surface decoder has to wait for the surface before it is
			// initialized.
			if (m_h264Config.decoderType != H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
				return;

			// The latch makes initDecoder run once per H264 support instance. ResetTwSessionState
			// clears it at the same time as it drops mv_h264Support.
			if (m_bH264SupportSurfaceReadySignalled)
				return;

			m_bH264SupportSurfaceReadySignalled = true;

			((H264SupportGlMediaCodec)mv_h264Support).initDecoder();
		}
	}

	/**
	 * Counts a frame as rendered when MediaCodec's texture is drawn. This is why
	 * cmdEndOfFrame_internal does not count rendered frames for that decoder.
	 */
	private class MediaCodecTargetCallbacks implements IMediaCodecTarget.Callback
	{
		@Override
		public void TextureUpdateRendered()
		{
			if (virtualDriver.getStatsTw() != null)
				virtualDriver.getStatsTw().recordFrameRendered();
		}
	}

	/**
	 * Copy of a compressed bitmap, used for dumping. It holds the raw payload and the codec and
	 * pixel format split out of one byte.
	 */
	public static class TwTwoBitmap
	{
		public TwTwoBitmap(
				int width,
				int height,
				int codecIdPlusPixelFormat,
				byte[] data,
				int offset,
				int cb)
		{
			this.width = width;
			this.height = height;

			// The bits above the low nibble are the codec and the low nibble is the pixel format.
			// Example: 0x65 gives codec 6 and pixel format 5 (TW2_24BPP).
			this.codec = codecIdPlusPixelFormat >>> 4;
			this.pixelFormat = codecIdPlusPixelFormat & 0x0F;

			// The payload is copied, so the object stays valid after the source buffer is reused.
			// The cb bytes starting at offset must exist in data.
			this.data = new byte[cb];

			System.arraycopy(data, offset, this.data, 0, cb);
		}

		final int width;
		final int height;
		final int codec;
		final int pixelFormat;
		final byte[] data;
	};

	/**
	 * Thrown for messages that break the negotiated profile or the init rules. It is unchecked, so
	 * it passes through processNextCmd's IOException signature.
	 */
	public static class ThinWireException extends RuntimeException
	{
		ThinWireException (String message)
		{
			super(message);
		}
	};

	/**
	 * Thrown by GetPreferredTwH264Config when no configured Thinwire mode is usable on this
	 * device. The message lists the configured modes.
	 */
	public static class ThinWireModeUnsupportedException extends RuntimeException
	{
		ThinWireModeUnsupportedException (String message)
		{
			super(message);
		}
	};

	/**
	 * FrameType is the type of H264 protocol frame currently receiving.
	 */

	public enum FrameType
	{
		NONE,  /* no frame currently receiving */
		H264,  /* an all H264 frame currently receiving */
		H_264_PLUS_CONVENTIONAL,  /* a frame of H264 + conventional TW currently receiving */
		CONVENTIONAL
	};
	
	/**
	 * Builds this driver's drawing helpers. The image helper shares the offscreen manager, which
	 * is then initialized with the starting context.
	 */
	public TwTwoDriver(GraphicsContext context)
	{
		super(context);

		memoryCache = new MemoryCache();
		recoveryMarker = new byte[RECOVERY_MARKER_SIZE];
		line = new LineGraphics();
		block = new BlockGraphics();
		text = new TextGraphics();
		offscreen = new OffScreenGraphics();
		image = new ImageGraphics(offscreen);
		pointer = new PointerGraphics();
		// -1 (0xFF as a byte) means no command has been seen yet.
		previousCmd = -1;
		currentCmd = -1;

		offscreen.init(context);
	}

	/**
	 * Sorts a command byte into the class that decides which profiles may send it. Any byte not
	 * listed, including unknown ones, falls into OTHER, which only the Full profile accepts.
	 */
	private static TwCommandClass ClassifyTwCommand (byte ubCmd)
	{
		switch (ubCmd)
		{
		// Basic commands
		case TW2_CMD_INIT:
		case TW2_CMD_SET_MOUSE_POINTER:
		case TW2_CMD_HIDE_MOUSE_POINTER:
		case TW2_CMD_END_OF_FRAME:
		case TW2_CMD_FRAME_METRICS:
		case TW2_CMD_ACTIVATE_THINWIRE_REDUCER:
		case TW2_CMD_RESTORE_MOUSE_POINTER:
		case TW2_PURGE_MEMORY_CACHE:
		case TW2_NEW_OBJECT_COMPLETE:
		case TW2_NEW_OBJECT_INCOMPLETE:
		case TW2_EXTEND_OBJECT_COMPLETE:
		case TW2_EXTEND_OBJECT_INCOMPLETE:
			return TwCommandClass.BASIC;

		// Only the image-cache commands that carry H264 data form the H264 class; the extend
		// command continues a unit that one of the others started.
		case TW2_CMD_BITBLT_IMAGE_CACHE:
		case TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE:
		case TW2_CMD_BITBLT_IMAGE_REGION_CACHE:
			return TwCommandClass.H264;

		// Lossless overlays
		case TW2_CMD_SOLID_FILL_NO_CLIP:
		case TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP:
		case TW2_CMD_BITBLT_TRICK_PARTIAL:
		case TW2_CMD_BITBLT_TRICK:
		case TW2_CMD_TEXT_TRACKING_DRAW:
		case TW2_CMD_TEXT_TRACKING_DELETE:
			return TwCommandClass.LOSSLESS_OVERLAYS;

		// Reduced profile commands
		case TW2_CMD_CREATE_SURFACE:
		case TW2_CMD_CHANGE_SURFACE:
		case TW2_CMD_SCR_TO_SCR_BITBLT:
		case TW2_CMD_BITBLT:
			return TwCommandClass.REDUCED;

		default:
			return TwCommandClass.OTHER;
		}
	}

	/**
	 * Gathers the driver's rendering state into one config and asks H264SupportBase for a decoder.
	 * m_h264Config is dereferenced, so cmdInit must already have set it.
	 */
	private void CreateH264Support ()
	{
		LogHelper.logInfo(1L, "CreateH264Support - first H264 frame received for current TW session, creating H264 support");
		H264SupportBase.H264SupportConfig config = new H264SupportBase.H264SupportConfig();
		config.activity = m_activity;
		config.rendererType = canvas;
		config.driver = virtualDriver;
		config.graphicsContext = context;
		config.imageDumpingConfig = m_dumpconfig;
		config.regionFactory = m_regionfactory;
		config.h264Config = m_h264Config;
		config.frameCounts = m_framecounts;
		// GL callbacks are passed only when the config renders with OpenGL, and the MediaCodec
		// callback only for the MediaCodec-to-surface decoder; otherwise each is null.
		config.rendererCallbacks = config.h264Config.useOpenGl ? new GlRendererCallbacks() : null;
		config.mediaCodecCallback = m_h264Config.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE ? new MediaCodecTargetCallbacks() : null;

		mv_h264Support = H264SupportBase.createDecoder(config);
	}

	/**
	 * Returns one config per usable Thinwire mode, in the order the settings list them, so the
	 * first entry is the most preferred. A connected hub short-circuits to a single hub config.
	 * listReasonsH264NotSupported may be null; when it is given, it collects why H264 was ruled
	 * out.
	 */
	private List<TwH264Config> DetermineTwH264Config (int iWidth, int iHeight, List<String> listReasonsH264NotSupported)
	{
		LogHelper.logInfo (8L, "DetermineTwH264Config: top.  Resolution " + iWidth + "x" + iHeight);

		List<TwH264Config> configOut = new LinkedList<TwH264Config>();
		DimSize dimSessionSize = new DimSize (iWidth, iHeight);
		boolean bSupportsOpenGL;

		// Hub path: the feature flag must be on and hubConnected must match this size. No device
		// checks are made in that case.
		if (this.featureFlagEnabledForWSH && hubConnected(new DimSize(iWidth, iHeight)))
		{
			configOut.add (GetTwH264ConfigForHub(dimSessionSize));
			return configOut;
		}
		
		bSupportsOpenGL = doWeSupportOpenGLES20();

		LogHelper.logInfo (8L, "DetermineTwH264Config: OpenGL ES 2.0 support: " + bSupportsOpenGL);

		// A docked device does not render with OpenGL
		if (bSupportsOpenGL && canvas.isSet(536870912))
		{
			bSupportsOpenGL = false;
			LogHelper.logInfo (8L, "DetermineTwH264Config: Device is docked, so not rendering with OpenGL");
		}

		// Each listed mode is tested on its own, and a mode that fails adds nothing. An empty
		// result therefore means none of the configured modes works here.
		for (TwMode eTwMode : ReceiverConfigManager.getSettings().getThinwireModes())
		{
			switch (eTwMode)
			{
			// break leaves only the switch, so modes listed after NONE are still tested.
			case NONE:
				LogHelper.logWarning (8L, "DetermineTwH264Config: No further TW modes supported");
				break;

			case CONVENTIONAL:
			{
				TwH264Config config = new TwH264Config(dimSessionSize);
				config.twMode = TwMode.CONVENTIONAL;
				configOut.add(config);
				LogHelper.logInfo(8L, "DetermineTwH264Config: Conventional TW mode is supported");
				break;
			}

			// Both H264 modes go through the same checks; the mode is stored on the config
			// afterwards.
			case H264:
			case H264_PLUS_LOSSLESS_OVERLAYS:
			{
				// See if H264 is excluded based on the number of CPU cores
				int iMaxCores = ReceiverConfigManager.getSettings().getH264MinimumCores();

				// A minimum of 0 or less turns the core check off. Example: a minimum of 4 on a
				// 2-core device logs, records a reason and breaks out of the switch, so this mode
				// adds no config.
				if (iMaxCores > 0)
				{
					int iCores = Runtime.getRuntime().availableProcessors();
					if (iMaxCores > iCores)
					{
						LogHelper.logInfo (9L, "DetermineTwH264Config: The device has only " + iCores + " but H264 Thinwire is configured to only be enabled on devices with " + iMaxCores + " cores.  So H264 Thinwire will not be used.");
						if (listReasonsH264NotSupported != null)
							listReasonsH264NotSupported.add("Device has only one core");
						break;
					}
				}

				// Once the core check passes, reasons from an earlier mode are dropped, so the
				// list holds only what determineSupport adds for this mode.
				if (listReasonsH264NotSupported != null)
					listReasonsH264NotSupported.clear();

				// H264 only deals with even dimensions
				DimSize dimSessionSizeEven = new DimSize (dimSessionSize.getWidth() & ~1,dimSessionSize.getHeight() & ~1);

				// Support is checked at even sizes: 1367x769 is checked as 1366x768, and that even
				// size is copied onto the returned config.
				TwH264Config config = H264SupportBase.determineSupport (
						dimSessionSizeEven,
						ReceiverConfigManager.getSettings(),
						bSupportsOpenGL,
						m_activity,
						listReasonsH264NotSupported);

				LogHelper.logInfo(9L, "DetermineTwH264Config: " + eTwMode + " TW mode is " + (config == null ? "not " : "") + "supported");

				if (config != null)
				{
					config.getDimSize().copyFrom(dimSessionSizeEven);
					config.twMode = eTwMode;
					configOut.add(config);
				}

				break;
			}

			// An unknown mode only raises a debug assertion and adds nothing.
			default:
				DebugAssert.checkAssertion("DetermineTwH264Config: Unrecognized Tw Mode \"" + eTwMode + "\"", 8L);
			}
		}

		return configOut;
	}

	
	/**
	 * Writes the whole frame buffer as one file per frame when dumping is on. Example: the 43rd
	 * non-empty frame, a conventional one, goes to Lvb00042.T.bgra, because cmdEndOfFrame_internal
	 * calls this before Update counts the current frame.
	 */
	private void DumpLvbIfSoConfigured (int []argbLvb)
	{
		// Dumping requires the canvas dump flag
		if (!canvas.isSet(33554432))
			return;
		
		// If there is no dump directory configured, then do nothing
		if (m_dumpconfig.lvbDumpDir == null) 
			return;

		String sFile = ReceiverConfigManager.getSettings().getDumpLvb() + "/Lvb" + String.format("%05d.", m_framecounts.getNonEmpty());
		
		sFile += ((m_eCurrentFrameType == FrameType.H264 || m_eCurrentFrameType == FrameType.H_264_PLUS_CONVENTIONAL) ? "H" : "T"); 

		sFile += ".bgra";

		LogHelper.logDebug(8L, "DumpLvbIfSoConfigured() - dumping to file " + sFile);

		// Writes width × height ints starting at index 0, for example 1366 × 768 = 1,049,088
		// pixels. A failure is only logged.
		if (!NativeGraphicsLibBase.DumpIntArrayToFile(argbLvb, 0, m_dimSessionSize.getWidth() * m_dimSessionSize.getHeight(), sFile))
		{
			LogHelper.logWarning(8L, "DumpLvbIfSoConfigured() - failed to dump to file " + sFile);
		}
	}
	
	/**
	 * Vertex objects reused across gradient fills. The buffer only grows, and entries past the
	 * current vertex count keep values from earlier commands.
	 */
	private GraphTrivertexData []mVertexBuffer = null;

	/**
	 * Dump any Thinwire bitmap to a file
	 */

	private void DumpTwBitmapIfSoConfigured (int iTwHandle)
	{
		// Dumping requires the canvas dump flag
		if (!canvas.isSet(33554432))
			return;

		// Normal bitmap dumping within Thinwire
		
		boolean used = false;

		// The decoded dump and the compressed dump are independent; either or both may be written
		// for one handle.
		if (m_dumpconfig.twBitmapDumpDir != null) 
		{
			Bitmap bitmap = null;

			try
			{
				// A read failure is logged and leaves bitmap null, so this dump is skipped and the
				// command does not fail.
				bitmap = input.readBitmap(memoryCache, iTwHandle, true);
			}
			catch (IOException e)
			{
				LogHelper.logWarningThrowable(8L, "DumpTwBitmapIfSoConfigured() - failed to read bitmap from cache", e);
			}

			if (bitmap != null)
			{
				String sFile = m_dumpconfig.twBitmapDumpDir + "/TwBitmap";

				// Numbers up to 10000 are zero-padded to five digits; larger ones are written
				// plainly. Example: dump 7 of handle 12 at 64x32 becomes
				// TwBitmap00007.12.64x32.bgra.
				if (m_iTwBitmapDumpNumber > 10000)
					sFile += m_iTwBitmapDumpNumber;
				else
					sFile += String.format("%05d", m_iTwBitmapDumpNumber);

				sFile += "." + iTwHandle + "." + bitmap.getWidth() + "x" + bitmap.getHeight() + ".bgra";

				if (LogHelper.isLevelEnabled(2, 8L))
					LogHelper.logVerbose(8L, "Dumping Thinwire bitmap to file " + sFile);

				if (LogHelper.isLevelEnabled(4, 8192L))
				{
					LogHelper.logVerbose(8192L, "TW BITMAP - cache handle: " + iTwHandle + ", dump file: " + sFile);
				}

				bitmap.dump(sFile);
				used = true;
			}
		}

		//Dump compressed data if Image write is configured
		if (m_dumpconfig.compressedDumpDir != null)
		{
			TwTwoBitmap bitmapCompressed = input.getCompressedBitmap(memoryCache, iTwHandle);

			if (bitmapCompressed != null)
			{
				String sFile = m_dumpconfig.compressedDumpDir + "/TwBitmapCompressed";

				if (m_iTwBitmapDumpNumber > 10000)
					sFile += m_iTwBitmapDumpNumber;
				else
					sFile += String.format("%05d", m_iTwBitmapDumpNumber);

				sFile += "." + iTwHandle + "." + bitmapCompressed.width + "x" + bitmapCompressed.height;

				
				// The suffixes name the pixel format, then the codec. Unknown values are written
				// as numbers, so the file is still produced.
				switch (bitmapCompressed.pixelFormat)
				{
				case TW2_1BPP:
					sFile += ".1bpp"; break;
				case TW2_4BPP:
					sFile += ".4bpp"; break;
				case TW2_8BPP:
					sFile += ".8bpp"; break;
				case TW2_15BPP:
					sFile += ".15bpp"; break;
				case TW2_24BPP:
					sFile += ".24bpp"; break;
				case TW2_32BPP:
					sFile += ".32bpp"; break;
				default:
					sFile += ".pixelformat" + bitmapCompressed.pixelFormat;
				}

				// Codec IDs as named in CodecAsString
				switch (bitmapCompressed.codec)
				{
				case BitmapDecoder.BMP_CODEC_ID_NULL:
					sFile += ".null"; break;
				case BitmapDecoder.BMP_CODEC_ID_2DRLE:
					sFile += ".2drle"; break;
				case BitmapDecoder.BMP_CODEC_ID_2DRLE_V2:
					sFile += ".2drlev2"; break;
				case BitmapDecoder.BMP_CODEC_ID_JPEG_LOSSY:
					sFile += ".jpg"; break;
				case BitmapDecoder.BMP_CODEC_ID_PIC2_ARITHMATIC:
					sFile += ".pic2"; break;
				case BitmapDecoder.BMP_CODEC_ID_HDPHOTO:
					sFile += ".hdphoto"; break;
				case BitmapDecoder.BMP_CODEC_ID_H264:
					sFile += ".h264"; break;
				default:
					sFile += ".codec" + bitmapCompressed.codec;
				}

				if (LogHelper.isLevelEnabled(2, 8L))
					LogHelper.logVerbose(8L, "Dumping compressed Thinwire bitmap to file " + sFile);

				TwUtils.DumpByteArray(bitmapCompressed.data, sFile);
				used = true;
			}
		}

		// The sequence number advances once per handle even when both dumps were written, so both
		// files share it.
		if (used)
			++m_iTwBitmapDumpNumber;
	}

	/**
	 * Region to which the overlay drawing commands add their rectangles. It is null until an H264
	 * support exists, and the drawing helpers receive the null as it is.
	 */
	private Region GetDirtyRegionForTwBitmaps()
	{
		if (mv_h264Support == null)
			return null;

		return mv_h264Support.GetTwBitmapsDirtyRegion();
	}
	
	/**
	 * Get a preferred TW H264 configuration for the device and session size being used
	 */

	public TwH264Config GetPreferredTwH264Config (DimSize dimSessionSize)
	{
		// The reasons are cleared first and are kept again only if the chosen config turns out to
		// be conventional.
		m_listReasonsH264NotUsed = null;
		LinkedList<String> listReasonsH264NotSupported = new LinkedList<String>();
		
		List<TwH264Config> listTwConfig = DetermineTwH264Config (dimSessionSize.getWidth(), dimSessionSize.getHeight(), listReasonsH264NotSupported);

		// An empty list means no configured mode is usable. The exception text lists the
		// configured modes joined by commas.
		if (listTwConfig.size() == 0)
		{
			// The H264 configuration could not be found
			throw new ThinWireModeUnsupportedException(TextUtils.join(", ", ReceiverConfigManager.getSettings().getThinwireModes()));
		}

		// The list follows settings order, so the first entry is the preferred mode.
		TwH264Config configOut = listTwConfig.get(0);
		
		if (configOut.twMode == TwMode.CONVENTIONAL)
		{
			// Only save H264 reasons when H264 was requested but not used
			NoteReasonsH264NotUsed (listReasonsH264NotSupported);
		}
		
		// Apply user preferences
		ReconcileOfferedH264Config (configOut);

		return configOut;
	}

	/**
	 * Constant config for hub sessions: plain H264 without text tracking or small frames, OpenGL
	 * rendering with the CORE_AVC decoder, and a preferred graphics mode of 2, which
	 * getVDCapabilities forwards to the server.
	 */
	private H264SupportBase.TwH264Config GetTwH264ConfigForHub(DimSize dimSessionSize)
	{
		Logger2.info("hubScreen", "TwTwoDriver.GetPreferredTwH264ConfigForHub.in " +
		"dimSessionSize=" + dimSessionSize);
		
		H264SupportBase.TwH264Config config = new H264SupportBase.TwH264Config(dimSessionSize);
		config.twMode = ReceiverConfigFile.TwMode.H264;
		config.textTracking = false;
		config.smallFrameSize = false;
		// All H264 profiles: baseline, high and constrained baseline
		config.h264Profiles = 7;
		config.useOpenGl = true;
		config.decoderType = H264ToArgbDecoder.H264DecoderType.CORE_AVC;
		config.openGlContinuous = false;
		config.preferredGraphicMode = 2;
		return config;
	}
	
	/**
	 * Names one profile bit; 1, 2 and 4 are the known ones.
	 */
	private static String H264ProfileToString (int h264Profile)
	{
		switch (h264Profile)
		{
		case 1:
			return "TW2_CAP_H264_PROFILE_BASELINE";
		case 2:
			return "TW2_CAP_H264_PROFILE_HIGH";
		case 4:
			return "TW2_CAP_H264_PROFILE_CONSTRAINED_BASELINE";
		default:
			return String.format("Unrecognized (0x%08x)", h264Profile);
		}
	}

	/**
	 * Lists the name of each set bit. The loop shifts bit left until it overflows to 0, so all 32
	 * bits are visited. Example: 5 gives "0x00000005 ( TW2_CAP_H264_PROFILE_BASELINE
	 * TW2_CAP_H264_PROFILE_CONSTRAINED_BASELINE)".
	 */
	static String H264ProfilesToString (int h264Profiles)
	{
		String sOutput = String.format("0x%08X (", h264Profiles);

		if (h264Profiles == 0)
			return sOutput + "none)";

		for (int bit = 1; bit != 0; bit <<= 1)
		{
			if ((h264Profiles & bit) != 0)
				sOutput += " " + H264ProfileToString(bit);
		}

		return sOutput + ")";
	}

	/**
	 * Keeps the given list, by reference, only if the settings include an H264 mode. Otherwise
	 * m_listReasonsH264NotUsed is left as it is.
	 */
	private void NoteReasonsH264NotUsed (List<String> listReasonsH264NotUsed)
	{
		for (TwMode eTwMode : ReceiverConfigManager.getSettings().getThinwireModes())
		{
			switch (eTwMode)
			{
			case H264:
			case H264_PLUS_LOSSLESS_OVERLAYS:
				m_listReasonsH264NotUsed = listReasonsH264NotUsed; 
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs before each command's handler. It checks the command's class against
	 * m_iTwProfileCurrent, throws ThinWireException on a mismatch, and promotes
	 * m_eCurrentFrameType from NONE to the kind of content seen. Because it runs first, an unknown
	 * byte under a non-Full profile fails here with ThinWireException, not with the
	 * ProtocolException in processNextCmd.
	 */
	private void PreprocessTwCommand (byte ubCmd)
	{
		TwCommandClass eClass = ClassifyTwCommand (ubCmd);

		// For servers flagged by cmdInit as offering H264 without a profile cap, the profile
		// follows the traffic. A command that is neither basic nor H264 drops the session to Full,
		// and an H264 command returns it to H264. Each switch reapplies the same session size,
		// with the double-buffered flag false for Full and true for H264.
		if (m_bServerIsPreExcaliburHdx3dPro)
		{
			if (m_iTwProfileCurrent == THINWIRE_PROFILE_H264 && eClass != TwCommandClass.BASIC && eClass != TwCommandClass.H264)
			{
				LogHelper.logWarning(9L, "The session is in H264 mode, but a non-H264 mode Thinwire message was received.  Switching to conventional mode.");
				m_iTwProfileCurrent = THINWIRE_PROFILE_FULL;
				alterDisplaySize(
						m_dimSessionSize.getWidth(),
						m_dimSessionSize.getHeight(),
						false,
						false);
			}

			if (m_iTwProfileCurrent == THINWIRE_PROFILE_FULL && eClass == TwCommandClass.H264)
			{
				LogHelper.logWarning(9L, "The session is in non-H264 mode, but a 264 mode Thinwire message was received.  Switching to H264 mode.");
				m_iTwProfileCurrent = THINWIRE_PROFILE_H264;
				alterDisplaySize(
						m_dimSessionSize.getWidth(),
						m_dimSessionSize.getHeight(),
						false,
						true);
			}
		}

		switch (eClass)
		{
		case BASIC:
			break;

		// H264 data is accepted only under either H264 profile. It sets the frame type to H264
		// unconditionally, even for a frame already marked as mixed.
		case H264:
			if (m_iTwProfileCurrent != THINWIRE_PROFILE_H264 && m_iTwProfileCurrent != THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS)
				throw new ThinWireException("Thinwire protocol error: an H264 command was received although the server indicated a non-H264 Thinwire profile would be used for the session");

			// Note that H264 video is being received in the frame
			m_eCurrentFrameType = FrameType.H264;
			break;

		// An overlay that follows H264 data in the same frame needs the lossless-overlay profile
		// and makes the frame mixed; in that case the support is told only when rendering with
		// OpenGL. An overlay in an empty frame makes it conventional and tells the support, if one
		// exists.
		case LOSSLESS_OVERLAYS:
			if (m_eCurrentFrameType == FrameType.H264)
			{
				if (m_iTwProfileCurrent != THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS)
					throw new ThinWireException("Thinwire protocol error: a lossless overlay image was received although the server did not indicate the H264 + Lossless Overlays profile would be used for the session.");

				m_eCurrentFrameType = FrameType.H_264_PLUS_CONVENTIONAL;

				if (m_h264Config.useOpenGl)
					mv_h264Support.ReceivedFirstOverlayBitmap();
			}
			else if (m_eCurrentFrameType == FrameType.NONE)
			{
				m_eCurrentFrameType = FrameType.CONVENTIONAL;

				if (mv_h264Support != null)
					mv_h264Support.ReceivedFirstOverlayBitmap();
			}
			break;

		// Reduced commands are legal under Full and Reduced. Only an empty frame turns
		// conventional, so these commands leave an H264 frame's type unchanged.
		case REDUCED:
			if (m_iTwProfileCurrent != THINWIRE_PROFILE_REDUCED && m_iTwProfileCurrent != THINWIRE_PROFILE_FULL)
				throw new ThinWireException ("Citrix Receiver is incompatible with the server.  Please try using a different server.");

			if (m_eCurrentFrameType == FrameType.NONE)
			{
				m_eCurrentFrameType = FrameType.CONVENTIONAL;

				if (mv_h264Support != null)
					mv_h264Support.ReceivedFirstOverlayBitmap();
			}

			break;

		// Every other command requires the Full profile.
		case OTHER:
			if (m_iTwProfileCurrent != THINWIRE_PROFILE_FULL)
				throw new ThinWireException("Thinwire protocol error: a Thinwire Full profile command was received although the server did not indicate the full profile would be used for the session.");

			if (m_eCurrentFrameType == FrameType.NONE)
			{
				m_eCurrentFrameType = FrameType.CONVENTIONAL;

				if (mv_h264Support != null)
					mv_h264Support.ReceivedFirstOverlayBitmap();
			}
			break;

		default:
			DebugAssert.checkAssertion("The command class is unrecognized: " + eClass.toString(), 8L);
		}
	}

	/**
	 * Sets textTracking and smallFrameSize on an offered config from the settings. Plain H264 gets
	 * neither. With the MediaCodec-to-surface decoder, text tracking is chosen unless its setting
	 * is NEVER, except that TextTracking TRY with SmallFrameSize ALWAYS chooses small frames. Any
	 * other decoder never tracks text and uses small frames unless that setting is NEVER.
	 */
	private void ReconcileOfferedH264Config (TwH264Config configOut)
	{
		if (configOut.twMode == TwMode.H264)
		{
			// Old style H264
			configOut.textTracking = false;
			configOut.smallFrameSize = false;
		}
		else if (configOut.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
		{
			// New style H264: choose between text tracking and small frames
			switch (ReceiverConfigManager.getSettings().getTextTracking())
			{
			case ALWAYS:
				configOut.textTracking = true;
				configOut.smallFrameSize = false;
				break;

			// Example: TextTracking TRY and SmallFrameSize TRY, with any of the three
			// double-buffer values, give text tracking on and small frames off.
			case TRY:
				switch (ReceiverConfigManager.getSettings().getSmallFrameSize())
				{
				case ALWAYS:
					configOut.textTracking = false;
					configOut.smallFrameSize = true;
					break;

				case TRY:
					switch (ReceiverConfigManager.getSettings().getDoubleBufferTw())
					{
					case ALWAYS:
					case NEVER:
					case TRY:
						// Text tracking is chosen for every double buffering setting
						configOut.textTracking = true;
						configOut.smallFrameSize = false;
						break;

					default:
						break;
					}

					break;

				case NEVER:
					configOut.textTracking = true;
					configOut.smallFrameSize = false;
					break;

				default:
					throw new RuntimeException();
				}

				break;

			// Example: TextTracking NEVER with SmallFrameSize TRY gives small frames on.
			case NEVER:
				configOut.textTracking = false;
				configOut.smallFrameSize = ReceiverConfigManager.getSettings().getSmallFrameSize() != UseFeature.NEVER;
				break;

			default:
				throw new RuntimeException();
			}
		}
		else
		{
			// Enable small frame size unless the settings force it off
			configOut.textTracking = false;
			configOut.smallFrameSize = ReceiverConfigManager.getSettings().getSmallFrameSize() != UseFeature.NEVER;
		}
	}

	/**
	 * Hands one complete access unit to the renderer. In a hub session the bytes go to the
	 * HubConnection when it is connected and are dropped otherwise, and no local decoder is
	 * created.
	 */
	private void RenderH264Frame (byte[] data,
			int cb,
			int iWidth,
			int iHeight,
			Region regionDirtyRects) throws IOException
	{
		if (this.featureFlagEnabledForWSH)
		{
			HubConnection hubInstance = HubConnection.HubConnectionFactory.getInstance();
			
			if (hubSession)
			{
				if (hubInstance != null && hubInstance.isConnected())
				{
					Logger2.info("hubScreen", "TwTwoDriver.RenderH264Frame.transfer data to Hub");
					hubInstance.sendInput(0, 0, iWidth, iHeight, data, cb);
				}
				return;
			}
		}
		// The first H264 frame of the session builds the support from the current m_h264Config.
		if (mv_h264Support == null)
		{
			CreateH264Support ();
		}

		mv_h264Support.RenderH264Frame(data, cb, iWidth, iHeight, regionDirtyRects);
	}

	/**
	 * Resets state for the current Thinwire 2 session to be an initial state.
	 */

	private void ResetTwSessionState ()
	{
		// Stopping and clearing the support makes the next H264 frame build a new one for the new
		// session's config.
		if (mv_h264Support != null)
		{
			mv_h264Support.Stop();
			mv_h264Support = null;
		}

		// Cleared so that the next support's decoder is initialized again when the GL surface
		// reports it is ready.
		m_bH264SupportSurfaceReadySignalled = false;

		// Reset the statistics
		if (virtualDriver.getStatsTw() != null)
			virtualDriver.getStatsTw().reset();
	}

	/**
	 * Names the set bits, comma-separated, with unknown bits gathered at the end. The loop clears
	 * each bit it visits and stops once none are left. Example: 0x9 gives "PEGASUS_OP_SE2D,
	 * Unrecognized bits 0x00000008", and 0 gives "none".
	 */
	private String ThinwireCodecsCapBitfieldToString (int bitfield)
	{
		if (bitfield == 0)
			return "none";

		String sOutput = "";
		int unrecognizedBits = 0;

		for (int bit=0x1; bitfield != 0; bit = bit << 1)
		{
			if ((bitfield & bit) != 0)
			{
				String sBitDescription = ThinwireCodecsCapBitToString(bit);

				// Unknown bits are detected by the marker text that ThinwireCodecsCapBitToString
				// returns for them.
				if (sBitDescription.equalsIgnoreCase("(unrecognized)"))
				{
					unrecognizedBits |= bit;
				}
				else
				{
					if (sOutput.length() != 0)
						sOutput += ", ";

					sOutput += sBitDescription;
				}
			}

			bitfield &= ~bit;
		}

		if (unrecognizedBits != 0)
		{
			if (sOutput.length() != 0)
				sOutput += ", ";

			sOutput += "Unrecognized bits 0x" + String.format("%08X", unrecognizedBits);
		}

		return sOutput;
	}

	private String ThinwireCodecsCapBitToString (int ubBit)
	{
		switch (ubBit)
		{
		case THINWIRE_CODEC_GROUP_1_PEGASUS_OP_SE2D:
			return "PEGASUS_OP_SE2D";

		case THINWIRE_CODEC_GROUP_1_PEGASUS_OP_HDPHOTOE:
			return "PEGASUS_OP_HDPHOTOE";

		case THINWIRE_CODEC_GROUP_1_ELEMENTAL_H264:
			return "ELEMENTAL_H264";

		default:
			return "(unrecognized)";
		}
	}

	/**
	 * Builds a debug summary of one frame's images when that log level is on. The H264 update
	 * region is read through an IcaSessionImageYuv cast, and the RGBA part appears only in
	 * lossless-overlay mode.
	 */
	private void TraceImages (IcaSessionImages images)
	{
		if (!LogHelper.isLevelEnabled(3, 1032L))
			return;

		StringBuilder sb = new StringBuilder();

		sb.append("Frame to render: ");
		sb.append(images.getiFrameNum());

		sb.append("\n  H264 content: ");

		// With MediaCodec the decoded image is not available here, so only a marker is written.
		if (m_h264Config.decoderType == H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
		{
			// Not available with MediaCodec
			sb.append("(MediaCodec)");
		}
		else
		{
			sb.append(images.getH264Underlay().isbShowImage());

			if (images.getH264Underlay().isbShowImage())
			{
				sb.append("\n  Screen update region: ");
				sb.append(((IcaSessionImageYuv)images.getH264Underlay()).getRgnScreenUpdate().toStringDetails(true));
			}
		}

		if (m_h264Config.twMode == TwMode.H264_PLUS_LOSSLESS_OVERLAYS)
		{
			sb.append("\n  RGBA content: ");

			sb.append(images.getRgbaOverlay().isbShowImage());
			if (images.getRgbaOverlay().isbShowImage())
			{
				sb.append("\n  Screen update region: ");
				sb.append(images.getRgbaOverlay().getRgnScreenUpdate().toStringDetails(true));
			}
		}

		LogHelper.logDebug(1032L, sb.toString());

		return;
	}

	/**
	 * Logs each capability id in a list together with its name; the list's keys are HexIntValue
	 * objects.
	 */
	private static void TraceTwCaps (VDCapabilityList listCaps)
	{
		if (!LogHelper.isLevelEnabled(4, 8L))
			return;

		for (Enumeration enumCapIds=listCaps.GetAvailableCaps().keys(); enumCapIds.hasMoreElements();)
		{
			int twCapId = ((HexIntValue) enumCapIds.nextElement()).getValue();

			LogHelper.logInfo(8L, "  " + TwCapIdToString(twCapId) + " (" + twCapId + ")");
		}
	}

	/**
	 * Name lookup for tracing; an id without a case returns the unrecognized text.
	 */
	private static String TwCapIdToString (int twCapId)
	{
		switch (twCapId)
		{
		case TW2_CAPID_SSB: return "TW2_CAPID_SSB";
		case TW2_CAPID_OSS: return "TW2_CAPID_OSS";

		case TW2_CAPID_PALNOREDRAW: return "TW2_CAPID_PALNOREDRAW";
		case TW2_CAPID_NEWCODEC: return "TW2_CAPID_NEWCODEC";
		case TW2_CAPID_MULTISIZE_BRUSH: return "TW2_CAPID_MULTISIZE_BRUSH";
		case TW2_CAPID_JPEGCODEC: return "TW2_CAPID_JPEGCODEC";
		case TW2_CAPID_THINWIRE_REDUCER_ACTIVATION: return "TW2_CAPID_THINWIRE_REDUCER_ACTIVATION";
		case TW2_CAPID_CAPABILITIES_UPDATE: return "TW2_CAPID_CAPABILITIES_UPDATE";
		case TW2_CAPID_RESIZEIMAGE: return "TW2_CAPID_RESIZEIMAGE";
		case TW2_CAPID_JPEG_THRESHOLD_OVERRIDE: return "TW2_CAPID_JPEG_THRESHOLD_OVERRIDE";
		case TW2_CAPID_CAN_DRAW_SEGMENTS: return "TW2_CAPID_CAN_DRAW_SEGMENTS";
		case TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX: return "TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX";
		case TW2_CAPID_THINWIRE_CODECS: return "TW2_CAPID_THINWIRE_CODECS";
		case TW2_CAPID_END_OF_FRAME: return "TW2_CAPID_END_OF_FRAME";
		case TW2_CAPID_LVB_CHECK: return "TW2_CAPID_LVB_CHECK";
		case TW2_CAPID_FRAME_METRICS: return "TW2_CAPID_FRAME_METRICS";
		case TW2_CAPID_MONITOR_INFO: return "TW2_CAPID_MONITOR_INFO";
		case TW2_CAPID_HASH_HANDLES: return "TW2_CAPID_HASH_HANDLES";
		case TW2_CAPID_MODE_UPDATE_STYLE: return "TW2_CAPID_MODE_UPDATE_STYLE";
		case TW2_CAPID_GDI_PLUS_SUPPORT: return "TW2_CAPID_GDI_PLUS_SUPPORT";
		case TW2_CAPID_ATOMIC_FRAME_DISPLAY: return "TW2_CAPID_ATOMIC_FRAME_DISPLAY";
		case TW2_CAPID_H264_MODE_CHANGE: return "TW2_CAPID_H264_MODE_CHANGE";
		case TW2_CAPID_THINWIRE_PROFILE: return "TW2_CAPID_THINWIRE_PROFILE";
		case TW2_CAPID_H264_PROFILE_SUPPORT: return "TW2_CAPID_H264_PROFILE_SUPPORT";
		case TW2_CAPID_ENHANCED_MODE_CHANGE: return "TW2_CAPID_ENHANCED_MODE_CHANGE";
		case TW2_CAPID_IMAGE_DIRTY_REGION: return "TW2_CAPID_IMAGE_DIRTY_REGION";
		case TW2_CAPID_TEXT_TRACKING: return "TW2_CAPID_TEXT_TRACKING";
		case TW2_CAPID_CLIENT_FPS_LIMIT: return "TW2_CAPID_CLIENT_FPS_LIMIT";
		case TW2_CAPID_SMALL_FRAMES: return "TW2_CAPID_SMALL_FRAMES";
		}

		return "(Unrecognized Capability)";
	}

	private static String TwProfileToString (int profile)
	{
		switch (profile)
		{
		case THINWIRE_PROFILE_UNSPECIFIED:
			return "Unspecified";

		case THINWIRE_PROFILE_FULL:
			return "Full";

		case THINWIRE_PROFILE_REDUCED:
			return "Reduced";

		case THINWIRE_PROFILE_H264:
			return "H264 (no lossless overlays)";

		case THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS:
			return "H264 with lossless overlays";

		default:
			return "(unrecognized)";
		}
	}

	/**
	 * Full and Reduced both map to conventional. Any other number maps to NONE, which cmdInit
	 * rejects with ThinWireException.
	 */
	private static ReceiverConfigFile.TwMode TwProfileToTwMode (int iTwProfile)
	{
		switch (iTwProfile)
		{
		case THINWIRE_PROFILE_FULL:
			return ReceiverConfigFile.TwMode.CONVENTIONAL;
			
		case THINWIRE_PROFILE_REDUCED:
			return ReceiverConfigFile.TwMode.CONVENTIONAL;
			
		case THINWIRE_PROFILE_H264:
			return ReceiverConfigFile.TwMode.H264;
			
		case THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS:
			return ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS;
			
		default:
			return ReceiverConfigFile.TwMode.NONE;
		}
	}

	/**
	 * Reads one gradient fill and draws it through the GDIPlus singleton into the current context.
	 * The payload is a size (skipped), the fill mode, vertices given as a point plus 2-byte red,
	 * green and blue, and then the index groups.
	 */
	private void Tw2CmdGradientFill () throws IOException
	{
		input.readVarUInt(); // skip cbSize
		int fillMode = input.readUInt1();
		int vertexCount = input.readVarUInt();
		
		// The buffer always holds at least DEFAULT_VERTICES_COUNT entries and is replaced only
		// when a command needs more. Example: with 4 entries, a 6-vertex command allocates 6 new
		// ones.
		if (mVertexBuffer == null)
		{
			int arraySize = DEFAULT_VERTICES_COUNT;
			
			if (vertexCount > DEFAULT_VERTICES_COUNT)
			{
				arraySize = vertexCount;
			}

			mVertexBuffer = new GraphTrivertexData[arraySize];
			
			for (int i = 0; i < arraySize; i++ )
			{
				mVertexBuffer[i] = new GraphTrivertexData();
			}
			
		}
		else if (vertexCount > mVertexBuffer.length)
		{
			mVertexBuffer = new GraphTrivertexData[vertexCount];
			
			for (int i = 0; i < vertexCount; i++ )
			{
				mVertexBuffer[i] = new GraphTrivertexData();
			}
		}
		
		// get vertex data
		for (int i = 0 ; i < vertexCount; i++)
		{
			input.readCoordinate(mVertexBuffer[i].getP());
			mVertexBuffer[i].setRed(input.readUInt2());
			mVertexBuffer[i].setGreen(input.readUInt2());
			mVertexBuffer[i].setBlue(input.readUInt2());
		}
		
		// Example: fill mode 2 with 3 entries reads 9 indices; any other mode with 3 entries reads
		// 6.
		int rectangleTriangleCount = input.readVarUInt();
		// fill mode 2 uses three indices per entry, the other modes two
		int arraySize = (fillMode == 2 ? 3 : 2);
		int arrayRectangleTriangleIndices[] = new int[rectangleTriangleCount * arraySize];
		
		// get rectangle/triangle indice values
		for (int i = 0; i < rectangleTriangleCount; i++)
		{
			for (int size = 0; size < arraySize; size++)
			{
				arrayRectangleTriangleIndices[(i * arraySize) + size] = input.readVarUInt();
			}
		}
		
		// vertexCount, not the buffer length, tells the drawer how many vertices are valid.
		GDIPlus.getSingletonObject().GradientFill(context, fillMode , vertexCount, mVertexBuffer,
				arrayRectangleTriangleIndices, rectangleTriangleCount, arraySize);
	}
	
	/**
	 * Starts one H264 access unit. It reads the total size, codec and format, position and size,
	 * the dirty rectangles (region variant only) and the first chunk of data. A unit that fits in
	 * this chunk is rendered at once; otherwise cmdExtendBitBltImageCache appends the rest.
	 */
	private void cmdBitBltImageCache(boolean isImageRegionCacheCommand) throws IOException
	{
		int cbFrameNaluData = input.readInt4();
		final int codecIdPlusPixelFormat = input.readUInt1();

		// Three bits above the low nibble form the codec; the low nibble is the pixel format.
		final byte codecId = (byte) ((codecIdPlusPixelFormat >> 4) & 0x07);
		final byte pixelFormatId = (byte) (codecIdPlusPixelFormat & 0x0F);

		final int x = input.readUInt2();
		final int y = input.readUInt2();

		// Kept in fields because the extend command renders with the first chunk's size.
		m_iH264WidthForCurrentNalus = input.readUInt2();
		m_iH264HeightForCurrentNalus = input.readUInt2();

		// Create a dirty region for this frame
		Region regionDirtyRects;

		// Use OpenGL only if configured to
		if (m_h264Config.useOpenGl)
		{
			// The region type follows the rendering path. Its size is the configured session size,
			// not this frame's size.
			regionDirtyRects = m_regionfactory.CreateRegionForGlH264(m_h264Config.getDimSize()); 
		}
		else
		{
			regionDirtyRects = m_regionfactory.CreateRegionForNonGl(m_h264Config.getDimSize()); 
		}

		byte cRects = 0;

		if (isImageRegionCacheCommand)
		{
			// Only the low five bits are the count, so at most 31 rectangles are read.
			cRects = (byte) (input.readUInt2() & 31);

			for (int i = 0; i < cRects; i++)
			{
				int left = input.readUInt2();
				int top = input.readUInt2();
				int right = input.readUInt2();
				int bottom = input.readUInt2();

				// Edges are widened to even values and then clamped to the frame. Example:
				// (3,5)-(101,99) in a 100x100 frame becomes (2,4)-(102,100) and then
				// (2,4)-(100,100).
				if (left % 2 != 0)
					--left;
				if (top % 2 != 0)
					--top;
				if (right % 2 != 0)
					++right;
				if (bottom % 2 != 0)
					++bottom;

				if (left < 0)
					left = 0;
				if (top < 0)
					top = 0;

				if (right > m_iH264WidthForCurrentNalus)
					right = m_iH264WidthForCurrentNalus;
				if (bottom > m_iH264HeightForCurrentNalus)
					bottom = m_iH264HeightForCurrentNalus;

				regionDirtyRects.Add(left, top, right, bottom);
			}
		}

		int cbFrameNaluDataThisChunk = input.readVarUInt();

		if (LogHelper.isLevelEnabled(4, 9L))
			LogHelper.logInfo(9L, "TW2_CMD_BITBLT_IMAGE_CACHE" +
					" - frame size: " + cbFrameNaluData +
					", codec: " + codecId + " " + CodecAsString(codecId) +
					", color format: " + pixelFormatId + " " + ColorFormatAsString(pixelFormatId) +
					", x: " + x +
					", y: " + y +
					", width: " + m_iH264WidthForCurrentNalus +
					", height: " + m_iH264HeightForCurrentNalus +
					", dirty rect count: " + cRects +
					", chunk size: " + cbFrameNaluDataThisChunk);

		if (isImageRegionCacheCommand && LogHelper.isLevelEnabled(3, 1L))
			LogHelper.logDebug(1L, "Dirty rects:" + regionDirtyRects.toStringDetails(true));

		// Do some sanity checks
		String sError = null;

		// Every check runs, and each failing one overwrites sError, so the message thrown comes
		// from the last failing check. Any failure aborts before a byte of frame data is read.
		if (cbFrameNaluData <= 0)
			sError = "TW2_CMD_BITBLT_IMAGE_CACHE - The size of the H264 NALUs is negative?";

		if (cbFrameNaluDataThisChunk <= 0 || cbFrameNaluDataThisChunk > cbFrameNaluData)
			sError = "TW2_CMD_BITBLT_IMAGE_CACHE - The number of H264 NALU bytes in this command is inavalid.";

		// Codec 6 is BMP_CODEC_ID_H264
		if (codecId != 6)
			sError = "TW2_CMD_BITBLT_IMAGE_CACHE - codec " + CodecAsString(codecId) + "is not supported for this command.";

		// A new access unit may not start while another is still being collected.
		if (m_currentH264NalusSize != 0 || m_currentH264NalusBytesReceived != 0)
			sError = "TW2_CMD_BITBLT_IMAGE_CACHE - previous NALUs not fully received?";

		if (pixelFormatId != TW2_24BPP && pixelFormatId != TW2_32BPP)
			sError = "TW2_CMD_BITBLT_IMAGE_CACHE - color format " + ColorFormatAsString(pixelFormatId) + "is unexpected for this command.";

		if (x != 0 || y != 0)
			sError = "TW2_CMD_BITBLT_IMAGE_CACHE - location of the image (" + x + "," + y + ") is not the origin.";

		if (sError != null)
			throw DebugAssert.newTaggedAssertionError(sError, 9L);

		// The buffer is reused and only grows, so it may be larger than this unit. The size
		// fields, not its length, mark the valid bytes.
		if (m_currentH264Nalus == null || m_currentH264Nalus.length < cbFrameNaluData)
			m_currentH264Nalus = new byte[cbFrameNaluData];

		input.readBytes(m_currentH264Nalus, 0, cbFrameNaluDataThisChunk);

		m_currentH264NalusSize = cbFrameNaluData;
		m_currentH264NalusBytesReceived = cbFrameNaluDataThisChunk;
		m_dirtyRectsForCurrentlyAccumulatingH264Frame = regionDirtyRects;

		// Example: a 4000-byte unit sent as one 4000-byte chunk renders here and resets both
		// counters. A first chunk of 1500 bytes leaves the unit pending.
		if (cbFrameNaluDataThisChunk == cbFrameNaluData)
		{
			// The entire H264 Access Unit came in with one Thinwire command
			RenderH264Frame(
					m_currentH264Nalus,
					cbFrameNaluData,
					m_iH264WidthForCurrentNalus,
					m_iH264HeightForCurrentNalus,
					regionDirtyRects);

			m_currentH264NalusBytesReceived = m_currentH264NalusSize = 0;
		}
	}

	/**
	 * Logs, reads the command's one-byte payload without using it, and closes the frame.
	 */
	private void cmdEndOfFrame() throws IOException
	{
		if (LogHelper.isLevelEnabled(4, 24L))
			LogHelper.logInfo(24L, "TW EOF: Frame type: " + m_eCurrentFrameType.toString());

		input.readUInt1();

		cmdEndOfFrame_internal();
	}
	
	/**
	 * Closes the current frame: finishes rendering, counts the frame and resets the type to NONE.
	 * cmdInit also calls it, so a frame in progress is closed before the session state is reset.
	 * An empty frame still counts toward total.
	 */
	private void cmdEndOfFrame_internal()
	{
		// In a hub session the frame type is reset and an active hub connection is disconnected;
		// rendering and counting are skipped.
		if (this.featureFlagEnabledForWSH && hubSession)
		{
			m_eCurrentFrameType = FrameType.NONE;
			if (HubConnection.HubConnectionFactory.isActive())
			{
				HubConnection.HubConnectionFactory.getInstance().disconnect();
			}
			return;
		}
		
		// With an H264 support, the support finishes the frame. Without one, the frame buffer may
		// be dumped and, when both atomic-display flags are set, the display is flushed once here.
		if (m_eCurrentFrameType != FrameType.NONE)
		{
			// A frame end occurred that ended a frame

			if (mv_h264Support != null)
			{
				mv_h264Support.Eof();
			}
			else
			{
				// Optional dumping of the LVB
				if (context.getFrameBuffer() != null)
					DumpLvbIfSoConfigured(context.getFrameBuffer().getBasePixels());

				if (atomicFrameDisplaySupported && allowAtomicFrameDisplay)
					context.flushDisplay();
			}
		}

		m_framecounts.Update(m_eCurrentFrameType);

		if (virtualDriver.getStatsTw() != null)
		{
			virtualDriver.getStatsTw().recordFrame(m_eCurrentFrameType, m_framecounts);

			// Frames decoded by MediaCodec are recorded as rendered when they are rendered

			if (m_h264Config != null && m_h264Config.decoderType != H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE && m_eCurrentFrameType != FrameType.NONE)
			{
				// A local copy of the field is used for the null check before useOpenGl is read.
				TwH264Config configCopy = m_h264Config;

				if (configCopy != null && configCopy.useOpenGl)
					virtualDriver.getStatsTw().recordFrameRendered();
			}
		}

		// Every path ends at NONE, so the next command starts a new frame.
		m_eCurrentFrameType = FrameType.NONE;
	}

	/**
	 * Appends one chunk to the access unit that cmdBitBltImageCache started, and renders the unit
	 * once the received count reaches the announced size.
	 */
	private void cmdExtendBitBltImageCache() throws IOException
	{
		int cbFrameNaluDataThisChunk = input.readVarUInt();

		if (LogHelper.isLevelEnabled(4, 9L))
			LogHelper.logInfo(9L, "TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE - chunk size: " + cbFrameNaluDataThisChunk);

		// Example: a 10000-byte unit with 4000 bytes received and a 3000-byte chunk gives 7000. A
		// second 3000-byte chunk reaches 10000 and the unit renders.
		int cbFrameBytesInThisCommand = m_currentH264NalusBytesReceived + cbFrameNaluDataThisChunk;

		boolean bInvalidSizeFound = false;

		// If nothing is pending, or the chunk would overrun the announced size (4000 more at 7000
		// of 10000), the chunk's bytes are skipped and the pending unit is dropped. The counters
		// are then 0, so later extends are also skipped until a new unit starts.
		if (m_currentH264NalusSize == 0 || m_currentH264NalusBytesReceived == 0)
		{
			LogHelper.logInfo(1L, "TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE - No initial chunk received?");
			bInvalidSizeFound = true;
		}

		if (cbFrameNaluDataThisChunk <= 0 || cbFrameBytesInThisCommand > m_currentH264NalusSize)
		{
			LogHelper.logInfo(1L, "TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE - invalid chunk size");
			bInvalidSizeFound = true;
		}

		if (bInvalidSizeFound)
		{
			// Just throw out the packets until the next initial chunk is received.
			m_currentH264NalusBytesReceived = m_currentH264NalusSize = 0;
			input.skipBytes(cbFrameNaluDataThisChunk);
			return;
		}

		input.readBytes(m_currentH264Nalus, m_currentH264NalusBytesReceived, cbFrameNaluDataThisChunk);

		m_currentH264NalusBytesReceived = cbFrameBytesInThisCommand;

		if (m_currentH264NalusSize == m_currentH264NalusBytesReceived)
		{
			// The entire H264 Access Unit came in using multiple Thinwire commands
			RenderH264Frame(
					m_currentH264Nalus,
					m_currentH264NalusSize,
					m_iH264WidthForCurrentNalus,
					m_iH264HeightForCurrentNalus,
					m_dirtyRectsForCurrentlyAccumulatingH264Frame);

			m_currentH264NalusBytesReceived = m_currentH264NalusSize = 0;
		}
	}

	/**
	 * Number of bytes a value takes in the variable-length unsigned encoding, at 7 bits per byte.
	 * Examples: 127 takes 1, 128 takes 2 and 300000 takes 3. A negative value returns 1.
	 */
	private static int varUIntSize(final int value)
	{
	    if (value < 0x80)
	        return 1;

	    if (value < 0x4000)
	        return 2;

	    if (value < 0x200000)
	        return 3;

	    if (value < 0x10000000)
	        return 4;

	    return 5;
	}

	/**
	 * Bytes taken by the combined width-height encoding, given by the smallest bucket both values
	 * fit. Examples: 7x7 takes 1, 200x50 takes 2, 1366x768 takes 4, and anything larger takes 8.
	 */
	private static int varUIntXYSize(final int x, final int y)
	{
	    if (y <= 7 && x <= 7)
	        return 1;

	    if (y <= 63 && x <= 255)
	        return 2;

	    if (y <= 16383 && x <= 65535)
	        return 4;

	    return 8;
	}

	/**
	 * Starts a new Thinwire session from the init message. It reads the size, colour depth, cache
	 * sizes and Fibonacci step count, merges the capabilities, and settles the profile and H264
	 * configuration. It then acknowledges the init and resizes the display. The fields must be
	 * read in exactly this order. An out-of-memory error along the way becomes an IOException.
	 */
	private void cmdInit() throws IOException
	{
		// Finish any frame in progress before the new session starts
		cmdEndOfFrame_internal();

		// Done after closing the frame, so the old frame still finishes through the old support.
		ResetTwSessionState();

		try
		{
			version = input.readUInt1();
			// Echoed back to the server in the init acknowledgement
			final int lengthOfInit = input.readInt4();

			// Setup the screen
			final int bpp = input.readUInt1();

			// Switches to the screen first, so the colour mode and the resize apply to the screen
			// context.
			setSurface(SCREEN_SURFACE);

			if (!context.setColorMode(bpp))
				throw new ProtocolException("Thinwire 2 color mode not supported: " + bpp);

			setCanvasColorMode(bpp);

			// The null context also needs to match the correct color mode
			NULL_CONTEXT.setColorMode(bpp);

			// Size of the window in pixels
			final CursorPosition size = new CursorPosition();
			input.readUIntXY(size);

			LogHelper.logInfo(8200L, "TW sesn SIZE FROM INIT: "+size.getX() +"," + size.getY());

			final DimSize dimSessionSize = new DimSize (size.getX(), size.getY());

			// Hub sessions keep the server's size. Other sessions are shrunk to fit the heap limit
			// and then clamped to the maximums.
			if (hubConnected(dimSessionSize) && this.featureFlagEnabledForWSH)
			{
				hubSession = true;
			}
			else
			{
				hubSession = false;
				
				// Adjust the the dimension size based on heap
				ViewUtil.adjustResolutionForHeap(PreferenceAccess.forActivity(m_activity).getMemoryLimit(), dimSessionSize);

				ThinwireVirtualDriver.ClampSessionResolutionToMaximums(dimSessionSize);
			}

			LogHelper.logInfo(8L, "TW INIT: Adjusted sesn size: " + dimSessionSize.getWidth() + "x" + dimSessionSize.getHeight());

			// Read the values from the server
			int cacheObjects = input.readVarUInt();
			int cacheMemoryLow = input.readVarUInt();
			int cacheMemoryHigh = input.readVarUInt();
			int startupCount = input.readVarUInt();

			// Configure Memory Cache
			memoryCache.configure(cacheObjects, cacheMemoryLow, cacheMemoryHigh, startupCount, virtualDriver);

			// Recovery marker
			recoveryMarker[0] = TW2_RECOVERY_MARKER;
			// The sequence restarts at 0, 1 and is advanced by the server-sent count, so the first
			// getRecoveryMarker continues from that position.
			fibA = 0;
			fibB = 1;
			int fibCount = input.readVarUInt();
			int fibCountCopy = fibCount;
			while (fibCountCopy-- > 0)
			{
				stepFibonacci();
			}
			input.reset2();

			context.resetOpaqueText();

			// No client capabilities at startup
			m_bServerSupportsEnhancedModeChange = false;
			// Defaults until the caps say otherwise: Full profile, not in H264 mode.
			m_iTwProfileCurrent = THINWIRE_PROFILE_FULL;
			virtualDriver.setThinwireInH264Mode(false);

			if ( version >= TW2_VERSION_CAPS_MIN )
			{
				input.readUInt2() ;// Skip bpsSupported
				final int cbCaps = input.readUInt2() ; // Get size of chunk of data
				// Skip what lies before the server capabilities
				final int skip = cbCaps -
					( ( varUIntSize( cacheObjects )
						+ varUIntSize( cacheMemoryLow )
						+ varUIntSize( cacheMemoryHigh )
						+ varUIntSize( startupCount )
						+ varUIntSize ( fibCount ) )
					+ ( varUIntXYSize( size.getX(), size .getY() ) + 6 ) // 6 = bpsSupported+cbCaps+bitsPerPixel
					 + 2  // uScreenWidth
					 + 2 ); // uScreenHeight

				// skip is cbCaps minus the bytes of the init fields already read, recomputed from
				// their values. Example: cache values 100, 300, 20000 and 5 with a step count of
				// 10 take 1+2+3+1+1 = 8 bytes, a 1024x768 size takes 4 + 6, then 2 + 2, for 22 in
				// all. With cbCaps 30, 8 bytes are skipped.
				if ( skip > 0 )
					 input.skipBytes( skip );

				// The server list is read into a copy of the client caps last built by
				// getVDCapabilities, so that method must have run before this init.
				serverCaps = (VDCapabilityList) clientCaps.clone();
				serverCaps.readCapabilities(input, 0, VDCapabilityList.Format.SIZE_FIRST);

				LogHelper.logInfo(8L, "TW INIT: Capabilities common to client and server:");
				TraceTwCaps (serverCaps);
			}

			if (serverCaps.getCapability(TW2_CAPID_END_OF_FRAME) != null)
			{
				atomicFrameDisplaySupported = true;

				// set negative to indicate to renderer that worker
				// thread started lazily.
				context.setRefreshRate(-atomicFrameRefreshRate);
			}

			// The first field of the profile cap is the profile number; it replaces the Full
			// default.
			VDCapability capProfile = serverCaps.getCapability(TW2_CAPID_THINWIRE_PROFILE);

			if (capProfile != null)
			{
				m_iTwProfileCurrent = capProfile.getField(0);

				LogHelper.logInfo(8L, "TW INIT: TW Profile from server: " + m_iTwProfileCurrent + " (" + TwProfileToString(m_iTwProfileCurrent) + ")");
			}

			// Servers that support H264 but don't advertise an H264 profile
			{
				boolean bServerSupportsH264 = false;

				VDCapability existingCap = serverCaps.getCapability(TW2_CAPID_THINWIRE_CODECS);

				if (existingCap != null)
				{
					// The four byte-sized fields are joined little-endian for logging only; the
					// H264 test uses only the first field.
					int iServerSupportedCodecs = (existingCap.getField(0)) | (existingCap.getField(1) << 8) | (existingCap.getField(2) << 16) | (existingCap.getField(3) << 24);

					LogHelper.logInfo(8L, "TW INIT: TW codecs from server (TW2_CAPID_THINWIRE_CODECS): " + ThinwireCodecsCapBitfieldToString(iServerSupportedCodecs));

					if ((existingCap.getField(0) & THINWIRE_CODEC_GROUP_1_ELEMENTAL_H264) != 0)
						bServerSupportsH264 = true;
				}

				// A server with H264 codec support but without a profile capability is treated as an H264 profile server
				if (bServerSupportsH264 && capProfile == null)
				{
					LogHelper.logWarning(9L, "TW INIT: Pre-Excalibur 3dPro server with H264 support detected.");
					m_iTwProfileCurrent = THINWIRE_PROFILE_H264;
					m_bServerIsPreExcaliburHdx3dPro = true;
				}
				else if (!bServerSupportsH264 && (m_iTwProfileCurrent == THINWIRE_PROFILE_H264 || m_iTwProfileCurrent == THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS))
				{
					LogHelper.logWarning(9L, "TW INIT: Server send an H264 TW Profile in the TW2_CAPID_THINWIRE_PROFILE cap, but did not indicate H264 codec support in the TW2_CAPID_THINWIRE_CODECS cap.  Running in H264 mode anyway.");
				}
			}

			// The server may send small frame size updates, so treat the profile as H264 with lossless overlays
			if (m_iTwProfileCurrent == THINWIRE_PROFILE_H264 && (m_bRequestedTwConfigsH264PlusLosslessOverlays || m_bRequestedTwConfigsSmallFrameSizeEnabled) && !hubSession)
			{
				// The flags tested here were set when getVDCapabilities offered those features.
				// Hub sessions keep the H264-only profile.
				LogHelper.logWarning(9L, "TW INIT: Server indicated H264 (only) TW profile, but the client has requested H264+Lossless Overlays and/or the client requested small frame support.  Therefore, the server may send small frame size updates, so effective the TW Profile is THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS");
				m_iTwProfileCurrent = THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS;
			}

			// Does the server have an enhanced mode change?
			if (serverCaps.getCapability(TW2_CAPID_ENHANCED_MODE_CHANGE) != null)
				m_bServerSupportsEnhancedModeChange = true;

			// Text tracking and small frames each depend on the server's cap. Small frames also
			// need a non-zero first field, and the second field must be 0.
			boolean bTextTracking = serverCaps.getCapability(TW2_CAPID_TEXT_TRACKING) != null;
			boolean bSmallFrameSizeEnabled;

			{
				VDCapability capSmallpFrameSupport = serverCaps.getCapability(TW2_CAPID_SMALL_FRAMES);

				if (capSmallpFrameSupport != null)
				{
					bSmallFrameSizeEnabled = capSmallpFrameSupport.getField(0) != 0;
					int iCapabilityVersion = capSmallpFrameSupport.getField(1);

					if (iCapabilityVersion != 0)
						DebugAssert.checkAssertion("TW INIT: Unrecognized verions in small frames cap: " + iCapabilityVersion, 8L);
				}
				else
				{
					// Without the capability the server sends no small frames
					bSmallFrameSizeEnabled = false;
				}
			}

			TwMode eTwMode = TwProfileToTwMode(m_iTwProfileCurrent);

			if (eTwMode == TwMode.NONE)
				throw new ThinWireException("TW INIT: Unrecognized TW profile from server: " + m_iTwProfileCurrent);

			// H264 only deals with even dimensions
			if (eTwMode == TwMode.H264 || eTwMode == TwMode.H264_PLUS_LOSSLESS_OVERLAYS)
			{
				// Example: 1367x769 becomes 1366x768.
				if ((dimSessionSize.getWidth() & 1) == 1 || (dimSessionSize.getHeight() & 1) == 1)
				{
					// Odd session dimensions are rounded down to even in H264 mode
					dimSessionSize.setSize(dimSessionSize.getWidth() & ~1, dimSessionSize.getHeight() & ~1);
				}
			}
			
			// The list is recomputed for the adjusted size. The server's profile then picks the
			// matching entry, not simply the first one.
			List<TwH264Config> listTwConfig = DetermineTwH264Config (dimSessionSize.getWidth(), dimSessionSize.getHeight(), null);
			TwH264Config configOut = null;

			boolean bTwFound = false;

			if (eTwMode == TwMode.H264 || eTwMode == TwMode.H264_PLUS_LOSSLESS_OVERLAYS)
			{
				for (TwH264Config config : listTwConfig)
				{
					if (config.twMode == eTwMode)
					{
						m_h264Config = configOut = config;
						virtualDriver.setThinwireInH264Mode(true);
						bTwFound = true;
						break;
					}
				}
			}
			else
			{
				// For Full and Reduced the conventional entry is taken and m_h264Config is set to
				// null.
				for (TwH264Config config : listTwConfig)
				{
					if (config.twMode == TwMode.CONVENTIONAL)
					{
						configOut = config;
						m_h264Config = null;
						virtualDriver.setThinwireInH264Mode(false);
						bTwFound = true;

						if (virtualDriver.getStatsTw() != null)
							virtualDriver.getStatsTw().setReasonsH264NotUsed(m_listReasonsH264NotUsed);

						break;
					}
				}
			}

			// With no matching config this throws. In a hub session, audio is enabled through the
			// hub factory first.
			if (!bTwFound)
			{
				if (hubSession)
					HubConnection.HubConnectionFactory.enableAudio();

				throw new ThinWireException("TW INIT: The Thinwire profile specified by the server is not configured and supported on this device at the sesn resolution");
			}

			boolean bH264Mode = configOut.twMode == TwMode.H264 || configOut.twMode == TwMode.H264_PLUS_LOSSLESS_OVERLAYS;

			if (bH264Mode)
			{
				if (bTextTracking && bSmallFrameSizeEnabled)
				{
					// This is a bug either on the client or server
					throw new RuntimeException();
				}

				if (bTextTracking && configOut.decoderType != H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
				{
					// This is a bug either on the client or server
					throw new RuntimeException();
				}

				// The server's answer replaces what was offered. In H264 mode m_h264Config is the
				// same object as configOut, so these writes and the logging below see the same
				// values.
				configOut.textTracking = bTextTracking;
				configOut.smallFrameSize = bSmallFrameSizeEnabled;

				// Double buffering is on for the ALWAYS or TRY setting, but only without
				// MediaCodec. With MediaCodec, an ALWAYS setting only logs a warning.
				if (configOut.decoderType != H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
				{
					// Double buffering is used if it is configured on
					configOut.doubleBuffer = ReceiverConfigManager.getSettings().getDoubleBufferTw() == UseFeature.ALWAYS || ReceiverConfigManager.getSettings().getDoubleBufferTw() == UseFeature.TRY;
				}
				else
				{
					// No double buffering with MediaCodec
					configOut.doubleBuffer = false;

					if (ReceiverConfigManager.getSettings().getDoubleBufferTw() == UseFeature.ALWAYS)
						LogHelper.logWarning(131080L, "TW INIT: Cannot use double-buffering with text tracking");
				}

				LogHelper.logInfo(9L, "TW H264 configuration for new TW sesn:");
				LogHelper.logInfo(9L, m_h264Config.toString());
			}

			if (virtualDriver.getStatsTw() != null)
			{
				virtualDriver.getStatsTw().setTwProfile(m_iTwProfileCurrent);
				virtualDriver.getStatsTw().setDoubleBuffered(bH264Mode ? m_h264Config.doubleBuffer : false);
				virtualDriver.getStatsTw().setTextTracking(bH264Mode ? m_h264Config.textTracking : false);
			}

			// The ack echoes the init length and is sent before the display is resized.
			sendInitAck(lengthOfInit);

			// OpenGL and double buffering come from the H264 config only in H264 mode;
			// conventional sessions resize with both off.
			alterDisplaySize(dimSessionSize.getWidth(), dimSessionSize.getHeight(), (bH264Mode ? m_h264Config.useOpenGl : false), (bH264Mode ? m_h264Config.doubleBuffer : false));
		}
		catch ( OutOfMemoryError ex)
		{
			throw new IOException( "Out of memory in cmdInit" );
		}
	}

	/**
	 * Send the stopwatch result to the server
	 */

	private void cmdStopwatchRead() throws IOException
	{
		// get the TW stopwatch ID.(Range from 0 to 65535)
		int id = input.readUInt2();
		// Replies with the time since the stopwatch started. If get returns null, unboxing in the
		// comparison throws NullPointerException and the catch sends no reply. A stopwatch started
		// without timing (start time 0) replies 0 ms.
		try
		{
			// is the stopwatch started ?
			long nDiff = 0;
			final Long startTime = (Long) stopwatches.get(id);
			if (startTime != 0)
			{
				// stopwatch started: update the screen, then get the time now
				context.flushDisplay();
				long nEnd = System.currentTimeMillis();
				// time difference
				nDiff = nEnd - startTime;
			}
			// write the ID and differencce to the Ica packet
			stopwatchReplyPacket[4] = (byte) id;
			// The id and the duration are written little-endian, and only the duration's low 32
			// bits are kept. Example: id 5 and 70000 ms give 05 00 70 11 01 00.
			stopwatchReplyPacket[5] = (byte) (id >>> 8);
			stopwatchReplyPacket[6] = (byte) nDiff;
			stopwatchReplyPacket[7] = (byte) (nDiff >>> 8);
			stopwatchReplyPacket[8] = (byte) (nDiff >>> 16);
			stopwatchReplyPacket[9] = (byte) (nDiff >>> 24);

			// send the Ica packet
			gWD.writeCachePacket(stopwatchReplyPacket);
		}
		catch ( NullPointerException e )
		{
			// no stopwatch with this ID was started
		}

	}

	/**
	 * Records a start time for the id, replacing any earlier one. The display is flushed first, so
	 * timing starts after pending drawing is shown. The interactive flag is then reset, so with
	 * stopwatchHack on the next stopwatch waits for new input.
	 */
	private void cmdStopwatchStart() throws IOException
	{
		/* get the TW stopwatch ID */
		int id = input.readUInt2();
		long startTime = 0;

		// When starting a stopwatch, enforce a screen update
		if (!stopwatchHack || gWD.isInteractive())
		{
			context.flushDisplay();
			startTime = System.currentTimeMillis();

			gWD.resetInteractive();
		}

		stopwatches.put(id, startTime);
	}

	/**
	 * Command name for logging. The argument is cast back to a byte, so sign-extended command
	 * bytes still match their cases. The delete and associate speedbrowse commands both return the
	 * same name.
	 */
	private static String cmdString(int cmd)
	{
		switch ((byte) cmd)
		{

			case TW2_RECOVERY_MARKER:
				return "TW2_CMD_RECOVERY_MARKER";
			case TW2_NEW_OBJECT_COMPLETE:
				return "TW2_CMD_NEW_OBJECT";
			case TW2_NEW_OBJECT_INCOMPLETE:
				return "TW2_CMD_NEW_OBJECT (incomplete)";
			case TW2_EXTEND_OBJECT_COMPLETE:
				return "TW2_CMD_EXTEND_OBJECT";
			case TW2_EXTEND_OBJECT_INCOMPLETE:
				return "TW2_CMD_EXTEND_OBJECT (incomplete)";

			case TW2_PURGE_MEMORY_CACHE:
				return "TW2_CMD_PURGE_MEMORY_CACHE";
			case TW2_WRITE_DISK_OBJECTS:
				return "TW2_CMD_WRITE_DISK_OBJECTS";
			case TW2_WRITE_DISK_COOKIES:
				return "TW2_CMD_WRITE_DISK_COOKIES";
			case TW2_READ_DISK_OBJECT:
				return "TW2_CMD_READ_DISK_OBJECT";

			case TW2_CMD_BITBLT:
				return "TW2_CMD_BITBLT";
			case TW2_CMD_SCR_TO_SCR_BITBLT:
				return "TW2_CMD_SCR_TO_SCR_BITBLT";

			case TW2_CMD_BITBLT_TRICK:
				return "TW2_CMD_BITBLT_TRICK";
			case TW2_CMD_BITBLT_TRICK_PARTIAL:
				return "TW2_CMD_BITBLT_TRICK_PARTIAL";

			case TW2_CMD_SOLID_FILL:
				return "TW2_CMD_SOLID_FILL";
			case TW2_CMD_SOLID_FILL_NEW_COLOR:
				return "TW2_CMD_SOLID_FILL_NEW_COLOR";
			case TW2_CMD_SOLID_FILL_NO_CLIP:
				return "TW2_CMD_SOLID_FILL_NO_CLIP";
			case TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP:
				return "TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP";
			case TW2_CMD_TEXT_OUT:
				return "TW2_CMD_TEXT_OUT";
			case TW2_CMD_DRAW_PATH:
				return "TW2_CMD_DRAW_PATH";
			case TW2_CMD_CHANGE_CLIP_REGION_SIMPLE:
				return "TW2_CMD_CHANGE_CLIP_REGION_SIMPLE";
			case TW2_CMD_CHANGE_CLIP_REGION_COMPLEX:
				return "TW2_CMD_CHANGE_CLIP_REGION_COMPLEX";
			case TW2_CMD_CHANGE_CLIP_REGION_EMPTY:
				return "TW2_CMD_CHANGE_CLIP_REGION_EMPTY";
			case TW2_CMD_NEW_SOLID_BRUSH:
				return "TW2_CMD_CHANGE_NEW_SOLID_BRUSH";
			case TW2_CMD_NEW_PATTERN_BRUSH:
				return "TW2_CMD_CHANGE_NEW_PATTERN_BRUSH";
			case TW2_CMD_CHANGE_TEXT_MODE:
				return "TW2_CMD_CHANGE_TEXT_MODE";
			case TW2_CMD_CHANGE_TEXT_COLOR:
				return "TW2_CMD_CHANGE_TEXT_COLOR";
			case TW2_CMD_CHANGE_TEXT_BACKGROUND_COLOR:
				return "TW2_CMD_CHANGE_BACKGROUND_COLOR";
			case TW2_CMD_CHANGE_PALETTE:
				return "TW2_CMD_CHANGE_PALETTE";
			case TW2_CMD_SET_MOUSE_POINTER:
				return "TW2_CMD_SET_MOUSE_POINTER";
			case TW2_CMD_HIDE_MOUSE_POINTER:
				return "TW2_CMD_HIDE_MOUSE_POINTER";
			case TW2_CMD_END_OF_FRAME:
				return "TW2_CMD_END_OF_FRAME";
			case TW2_CMD_INIT:
				return "TW2_CMD_INIT";
			case TW2_CMD_START_STOPWATCH:
				return "TW2_CMD_START_STOPWATCH";
			case TW2_CMD_STOP_STOPWATCH:
				return "TW2_CMD_STOP_STOPWATCH";
			case TW2_CMD_SAVE_SCREEN_BITS:
				return "TW2_CMD_SAVE_SCREEN_BITS";
			case TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS:
				return "TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS";
			case TW2_CMD_FREE_SCREEN_BITS:
				return "TW2_CMD_FREE_SCREEN_BITS";
			case TW2_CMD_CHANGE_SURFACE:
				return "TW2_CMD_CHANGE_SURFACE";
			case TW2_CMD_CREATE_SURFACE:
				return "TW2_CMD_CREATE_SURFACE";
			case TW2_CMD_DELETE_SURFACE:
				return "TW2_CMD_DELETE_SURFACE";
			case TW2_CMD_BITBLT_SPEEDBROWSE:
				return "TW2_CMD_BITBLT_SPEEDBROWSE";
			case TW2_CMD_CREATE_SPEEDBROWSE_IMAGE:
				return "TW2_CMD_CREATE_SPEEDBROWSE_IMAGE";
			case TW2_CMD_DELETE_SPEEDBROWSE_IMAGE:
			case TW2_CMD_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK:
				return "TW2_CMD_DELETE_SPEEDBROWSE_IMAGE";
			case TW2_CMD_STRETCHIMAGE_SPEEDBROWSE:
				return "TW2_CMD_STRETCHIMAGE_SPEEDBROWSE";
			case TW2_CMD_RESTORE_MOUSE_POINTER:
				return "TW2_CMD_RESTORE_MOUSE_POINTER";
			case TW2_CMD_ACTIVATE_THINWIRE_REDUCER:
				return "TW2_CMD_ACTIVATE_THINWIRE_REDUCER";
			case TW2_CMD_BITBLT_IMAGE_CACHE:
				return "TW2_CMD_BITBLT_IMAGE_CACHE";
			case TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE:
				return "TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE";	
			case TW2_CMD_GRADIENT_FILL:
				return "TW2_CMD_GRADIENT_FILL";
			case TW2_CMD_BITBLT_IMAGE_REGION_CACHE:
				return "TW2_CMD_BITBLT_IMAGE_REGION_CACHE";
			case TW2_CMD_TEXT_TRACKING_DELETE:
				return "TW2_CMD_TEXT_TRACKING_DELETE";
			case TW2_CMD_TEXT_TRACKING_DRAW:
				return "TW2_CMD_TEXT_TRACKING_DRAW";
				
			default:
				return String.format("Unrecognized command %d (0x%02x)", UnsignedInts.toUnsignedLong(cmd), cmd);
		}
	}

	/**
	 * Reads a size and then an origin, and removes the tracked bitmap for that rectangle. Example:
	 * size 40x12 at (100,200) gives (100,200)-(140,212). mv_h264Support is dereferenced, so an
	 * H264 frame must already have created it.
	 */
	private void cmdTextTrackingDelete(TwTwoReadStream input) throws IOException
	{
		input.readUIntXY(mf_ptScratch);
		input.readCoordinate(mf_ptScratch2);

		mf_rectScratch.set(
				mf_ptScratch2.getX(),
				mf_ptScratch2.getY(),
				mf_ptScratch2.getX() + mf_ptScratch.getX(),
				mf_ptScratch2.getY() + mf_ptScratch.getY());
		
		if (LogHelper.isLevelEnabled(4, 9L))
			LogHelper.logInfo(9L, "Text Tracking Delete: " + Utils.RectToString(mf_rectScratch));

		mv_h264Support.DeleteTrackedBitmap(mf_rectScratch);
	}
	
   /**
    * Creates an offscreen surface of the given size and makes it current, so the following
    * commands draw into it. If the new surface has no bitmap, an error packet with its index and
    * size is sent.
    */
   private final void createSurface( final TwTwoReadStream input ) throws IOException
   {
      final int index = input.readVarUInt();
      final DimSize dim = new DimSize();

      input.readUIntXY( dim );

      offscreen.create( index, dim );
      setSurface( index );

      if ( context.getBitmap() == null )
         writeOssErrorPacket( index, dim );
   }

/**
 * True only when the hub factory is active and the given height and width equal the hub instance's
 * getState() and getVersion() values.
 */
private static boolean hubConnected(DimSize dim)
   {
       return HubConnection.HubConnectionFactory.isActive()
           && dim.getHeight() == HubConnection.HubConnectionFactory.getInstance().getState()
           && dim.getWidth() == HubConnection.HubConnectionFactory.getInstance().getVersion();
   }

   /**
    * The header length of 5 covers the command id and the four little-endian bytes of the init
    * length.
    */
   private final void sendInitAck( final int lengthOfInit ) throws IOException
   {
	 //               header    ack to init               length from the init command
	final byte[] packet = { PACKET_COMMAND_CACHE, 0x05, 0x00, COMMAND_TW2_C2S_ACK_TW2_INIT,
	                   (byte) lengthOfInit, (byte) (lengthOfInit >> 8),  (byte)(lengthOfInit >> 16),  (byte)(lengthOfInit >> 24) };

      gWD.writeCachePacket( packet );
   }

   /**
    * Makes index the drawing surface. The stream's last coordinate is kept per surface: it is
    * saved into the old context and restored from the new one. An unknown index draws into
    * NULL_CONTEXT, starting from a new coordinate. Passing the current index does nothing.
    */
   private final void setSurface( final int index )
   {
      if ( index != currentSurface )
      {
         context.setWireState( input.getLastCoordinate() );

         currentSurface = index;
         context = offscreen.getSurface( index );

         if ( context == null )
         {
            // the NULL_CONTEXT takes the drawing for a surface that doesn't exist
            context = NULL_CONTEXT;
            input.resetLastCoordinate( new CursorPosition() );
         }
         else
         {
            input.resetLastCoordinate( context.getWireState() );
         }
      }
   }

   /**
    * One step of (a, b) → (b, a + b). The int addition wraps past 2^31 − 1 without an error.
    */
   private void stepFibonacci()
   {
      final int savA = fibA;
      final int savB = fibB;
      fibA = savB;
      fibB = savA + savB;
   }

   /**
    * Sends an enhanced mode change. It first rebuilds the client caps for config, which also
    * updates clientCaps and the requested-feature flags. It then writes the command, a zero flags
    * byte, the colour depth, width, height and the caps blob with its length. Nothing is sent
    * before the first init with caps.
    */
   private void writeCapabilitiesUpdateNewStyle (TwH264Config config) throws IOException
   {
		if (serverCaps == null)
			return;

		// Determine the new capabilities
		getVDCapabilities(config);
		
	   final OffsetPatchStream clientCapsBlob = new OffsetPatchStream();
		clientCaps.writeCapabilities(clientCapsBlob, VDCapabilityList.Format.SIZE_FIRST);
      final byte[] clientCapsBytes = clientCapsBlob.toByteArray();

      final ByteArrayOutputStream buf0 = new ByteArrayOutputStream();
      buf0.write(COMMAND_TW2_C2S_ENHANCED_MODE_CHANGE);

      // flags for uModeBlock    
      buf0.write(0);
      
      final int bpp = virtualDriver.getColorDepth();
      buf0.write(bpp);

      LittleEndianCodec.writeInt16(buf0, config.getDimSize().getWidth ());
      LittleEndianCodec.writeInt16(buf0, config.getDimSize().getHeight());

      LittleEndianCodec.writeInt16(buf0, clientCapsBytes.length);

      buf0.write(clientCapsBytes);

      final byte[] buf = buf0.toByteArray();

      // The outer length covers the whole body: 9 fixed bytes plus the caps, so a 40-byte caps
      // blob gives 49.
      final ByteArrayOutputStream packet = new ByteArrayOutputStream();
      packet.write( PACKET_COMMAND_CACHE);
      LittleEndianCodec.writeInt16(packet, buf.length);
      packet.write(buf);

      final byte[] command = packet.toByteArray();
      gWD.writeCachePacket(command);
   }

   /**
    * Sends a capabilities update only if the server offered TW2_CAPID_CAPABILITIES_UPDATE, then
    * sends the monitor info update.
    */
   private void writeCapabilitiesUpdateOldStyle(final DimSize dimSize)
         throws IOException
   {
      if (serverCaps == null || serverCaps.getCapability(TW2_CAPID_CAPABILITIES_UPDATE) == null)
         return;

      final ByteArrayOutputStream packet = new ByteArrayOutputStream();
      final int capabilitiesPacketSize = 72;
      packet.write( PACKET_COMMAND_CACHE);
      // The header length is 4 bytes (command, padding and size) plus the 72-byte body.
      LittleEndianCodec.writeInt16(packet, 4 + capabilitiesPacketSize);
      packet.write( COMMAND_TW2_C2S_CAPABILITIES_UPDATE );
      packet.write(0);	//unused

      LittleEndianCodec.writeInt16(packet, capabilitiesPacketSize);

      //C2S_CAPABILITIES begins here
      LittleEndianCodec.writeInt16(packet, TW2_CAPUPDATE_PREFMODE | TW2_CAPUPDATE_CAPS);

      LittleEndianCodec.writeInt16(packet, 0);

      packet.write(0);	//unused
      packet.write(virtualDriver.getColorDepth());

      LittleEndianCodec.writeInt16(packet, dimSize.getWidth());
      LittleEndianCodec.writeInt16(packet, dimSize.getHeight());
      LittleEndianCodec.writeInt16(packet, 0);

      // The body's fixed fields total 12 bytes before the caps and 36 after, so the declared 72
      // bytes assume writeThinwireCaps writes 24.
      final OffsetPatchStream capsStream = new OffsetPatchStream();
      virtualDriver.writeThinwireCaps(capsStream, dimSize);
      final byte[] capsByteArray = capsStream.toByteArray();
      packet.write(capsByteArray, 0, capsByteArray.length);

      // Nine pairs of 16-bit zeros, 36 bytes in all, end the body.
      for (int i = 0 ; i < 9; i++)
      {
         LittleEndianCodec.writeInt16(packet, 0);
         LittleEndianCodec.writeInt16(packet, 0);
      }

      final byte[] command = packet.toByteArray();

      gWD.writeCachePacket(command);

      //Send TW2_CAPID_MONITOR_INFO capability after the TW2_CAPID_CAPABILITIES_UPDATE.
      writeMonitorInfoUpdate();
   }

   /**
    * Send TW2_CAPID_MONITOR_INFO cap to server after the TW2_CAPID_CAPABILITIES_UPDATE packet has been sent.
    * @throws IOException
    */
	byte[] writeMonitorInfoUpdate() throws IOException
	{
		// When DexHelper is not active, nothing is sent and an empty array is returned; otherwise
		// the packet that was sent is returned.
		if (!DexHelper.isDexActive())
		{
			return new byte[0];
		}

		byte[] monitorInfoUpdate; 
		final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// The header length is the constant 76; it is not computed from the size of the layout
		// bytes.
		final int capabilitiesPacketSize = 76;
		packet.write(PACKET_COMMAND_CACHE);
		LittleEndianCodec.writeInt16(packet, capabilitiesPacketSize);

		// Command for Monitor Info update from client to server
		packet.write(COMMAND_TW2_C2S_MONITOR_INFO_UPDATE);

		final MonitorLayoutInfo mInfo = MultiMonitorHelper.getMonitorLayoutInfo(this.m_activity);
		monitorInfoUpdate = mInfo.getMonitorLayOutInfo();
		LittleEndianCodec.writeInt16(packet, monitorInfoUpdate.length);
		packet.write(monitorInfoUpdate, 0, monitorInfoUpdate.length);
		monitorInfoUpdate = packet.toByteArray();
		gWD.writeCachePacket(monitorInfoUpdate);
		return monitorInfoUpdate;
	}

   /**
    * Reports a surface that could not be created. The packet holds the command id, the index as a
    * variable-length integer, and the size in the shortest of five layouts, told apart by the high
    * bits of the first byte. A size too large for every layout throws ProtocolException.
    */
   private void writeOssErrorPacket( int index, final DimSize dim ) throws IOException
   {
      final ByteArrayOutputStream packet = new ByteArrayOutputStream();

      packet.write( COMMAND_TW2_C2S_OSS_ERROR );
      // Seven bits per byte, low bits first, with 0x80 set on every byte except the last. write
      // keeps only the low 8 bits, so index 300 becomes 0xAC 0x02.
      while ( index > 0x7F )
      {
         packet.write( 0x80 | index );
         index = index >>> 7;
      }
      packet.write( index );

      int width = dim.getWidth();
      int height = dim.getHeight();

      // Example: 100x10 fails the first three layouts and uses the fourth, written as 0x6A then
      // 100. 1366x768 uses the four-byte layout: 0x83 0x00 0x05 0x56.
      if ( width < 16 && height == 0 )
      {
         packet.write( width );
      }
      else if ( height < 16 && width == 0 )
      {
         packet.write( 0x20 | height );
      }
      else if ( width < 16 && height < 128 )
      {
         packet.write( 0x40 | width );
         packet.write( height );
      }
      else if ( height < 16 && width < 128 )
      {
         packet.write( 0x60 | height );
         packet.write( width );
      }
      else if ( height < 8192 && width < 32768 )
      {
         packet.write( 0x80 | (height >>> 8) );
         packet.write( height );
         packet.write( width >>> 8 );
         packet.write( width );

      }
      else
      {
         throw new ProtocolException("OSS dimension out of range: " + dim);
      }

      final byte[] command = packet.toByteArray();
      gWD.writeCachePacket(command);
   }

public TwTwoWireStream getInput() {
    return input;
}

/**
 * Fills the 21-byte marker. After the marker byte come five words, each taken from fibB after one
 * more Fibonacci step, with the middle three XORed with the given values. Example, straight after
 * an init with a step count of 0: 1, value1^2, value2^3, value3^5, 8. The shared buffer is
 * returned.
 */
public byte[] getRecoveryMarker(int value1, int value2, int value3)
{
	stepFibonacci();
	int offset = LittleEndianCodec.writeInt32At(recoveryMarker, 1, fibB);
	stepFibonacci();
	offset = LittleEndianCodec.writeInt32At(recoveryMarker, offset, value1 ^ fibB);
	stepFibonacci();
	offset = LittleEndianCodec.writeInt32At(recoveryMarker, offset, value2 ^ fibB);
	stepFibonacci();
	offset = LittleEndianCodec.writeInt32At(recoveryMarker, offset, value3 ^ fibB);
	stepFibonacci();
	LittleEndianCodec.writeInt32At(recoveryMarker, offset, fibB);
	return recoveryMarker;
}

/**
 * Latch that GlRendererCallbacks.SurfaceReady reads and sets and ResetTwSessionState clears.
 */
private boolean m_bH264SupportSurfaceReadySignalled = false;

/**
 * True when cmdInit found the hub connected at the session size with the feature flag on. It
 * routes H264 frames to the hub and changes end-of-frame handling.
 */
private volatile boolean hubSession = false;
/**
 * Read once when the driver is built; every hub path also requires it.
 */
private final boolean featureFlagEnabledForWSH = FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_workspace_hub", Boolean.TRUE);

	/**
	 * Handles one command whose byte has already been read. It records the byte for error text,
	 * lets PreprocessTwCommand validate it and update the frame type, then reads the payload
	 * through the matching handler. Each handler must consume exactly its own payload from input,
	 * because the next command's reads continue from there.
	 */
	@Override
	public final void processNextCmd(final byte ubCmd ) throws IOException
	{
		if (LogHelper.isLevelEnabled(4, 65536L))
		{
			LogHelper.logInfo(65536L, "TW: NextCommand After: " + System.nanoTime());
		}

		previousCmd = currentCmd;
		currentCmd = ubCmd;
		if (LogHelper.isLevelEnabled(4, 8200L))
		{
			LogHelper.logInfo(8200L, cmdString(currentCmd));
		}

		PreprocessTwCommand (ubCmd);

		switch ( ubCmd )
		{
			// Special commands
			case TW2_CMD_INIT: cmdInit(); break;
			case TW2_CMD_SET_MOUSE_POINTER: pointer.SetMousePointerCommand(context,canvas, input, memoryCache); break;
			case TW2_CMD_HIDE_MOUSE_POINTER: pointer.HideMouseCursor(); break;
			case TW2_CMD_RESTORE_MOUSE_POINTER: pointer.RestoreMouseCursor(); break;

			// Offscreen and memory cache commands
			case TW2_CMD_CREATE_SURFACE: createSurface( input ); break;
			// Deleting the current surface switches back to the screen, so later drawing still has
			// a live target.
			case TW2_CMD_DELETE_SURFACE: {
				final int index = input.readVarUInt();
				offscreen.delete( index );
				if ( index == currentSurface ) setSurface( SCREEN_SURFACE );
				break;
			}
			case TW2_CMD_CHANGE_SURFACE: setSurface( input.readVarUInt() ); break;

			// Surface attribute commands
			case TW2_CMD_CHANGE_TEXT_BACKGROUND_COLOR: text.cmdChangeTextBackgroundColor( context, input ); break;
			case TW2_CMD_CHANGE_TEXT_COLOR: text.cmdChangeTextColor( context, input ); break;
			// The text mode command only toggles opaque text; cmdInit resets it.
			case TW2_CMD_CHANGE_TEXT_MODE: 	context.toggleOpaqueText(); break;
			case TW2_CMD_CHANGE_CLIP_REGION_SIMPLE: input.cmdChangeClipRegionSimple(context); break;
			case TW2_CMD_CHANGE_CLIP_REGION_COMPLEX: input.cmdChangeClipRegionComplex(context, memoryCache); break;
			case TW2_CMD_CHANGE_CLIP_REGION_EMPTY: context.setClipRegionSize(0); break;
			case TW2_CMD_CHANGE_PALETTE: input.cmdChangePalette( context, memoryCache); break;
			case TW2_CMD_NEW_SOLID_BRUSH: image.cmdNewSolidBrush(context,input); break;
			case TW2_CMD_NEW_PATTERN_BRUSH: image.cmdNewPatternBrush(context,input, memoryCache); break;

			// Drawing commands
			case TW2_CMD_SOLID_FILL: block.cmdClippedSolidFill( context, input ); break;
			// The NEW_COLOR variants read the colour first, then the same fill payload as the
			// plain forms.
			case TW2_CMD_SOLID_FILL_NEW_COLOR: block.newSolidColor(context,input); block.cmdClippedSolidFill( context, input ); break;
			// Unclipped fills and blits also add to the H264 support's overlay dirty region, which
			// is null when no support exists.
			case TW2_CMD_SOLID_FILL_NO_CLIP: block.cmdSolidFill( context, input, GetDirtyRegionForTwBitmaps() ); break;
			case TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP: block.newSolidColor(context,input); block.cmdSolidFill( context, input, GetDirtyRegionForTwBitmaps() ); break;
			case TW2_CMD_BITBLT_TRICK_PARTIAL: image.cmdBitBltTrickPartial(context, input, memoryCache, GetDirtyRegionForTwBitmaps()); break;
			case TW2_CMD_BITBLT_TRICK: image.cmdBitBltTrick2(context, input, memoryCache, GetDirtyRegionForTwBitmaps()); break;
			case TW2_CMD_SCR_TO_SCR_BITBLT: image.cmdBitBltWithPoint( context, input,  memoryCache ); break;
			case TW2_CMD_BITBLT: image.cmdBitBlt( context, input, memoryCache); break;
			case TW2_CMD_TEXT_OUT: text.cmdTextOut( context, input, memoryCache); break;
			case TW2_CMD_DRAW_PATH: line.cmdDrawPath( context, input, memoryCache); break;

			// Screen bits commands
			case TW2_CMD_SAVE_SCREEN_BITS: offscreen.saveScreenBits( context, input); break;
			case TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS: offscreen.restoreAndFreeScreenBits( context, input); break;
			case TW2_CMD_FREE_SCREEN_BITS: offscreen.freeScreenBits( input); break;

			case TW2_CMD_START_STOPWATCH:
				cmdStopwatchStart();
				break;
			case TW2_CMD_STOP_STOPWATCH:
				cmdStopwatchRead();
				break;
				
			case TW2_CMD_END_OF_FRAME: cmdEndOfFrame(); break;
			case TW2_CMD_FRAME_METRICS: handleFrameMetric(input); break; 
			// The 17 parameter bytes are read so that the next command starts at the right byte.
			case TW2_CMD_ACTIVATE_THINWIRE_REDUCER:
				{
					// The reducer parameters are read and ignored
					input.readInt4();
					input.readInt4();
					input.readInt4();
					input.readInt4();
					input.readByte();
					break;
				}

			// Deprecated speedbrowse commands are ignored
			case TW2_CMD_BITBLT_SPEEDBROWSE:
			// These commands are ignored without reading any payload bytes.
			case TW2_CMD_CREATE_SPEEDBROWSE_IMAGE:
			case TW2_CMD_DELETE_SPEEDBROWSE_IMAGE:
			case TW2_CMD_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK:
			case TW2_CMD_STRETCHIMAGE_SPEEDBROWSE:
				break;

			case TW2_CMD_BITBLT_IMAGE_CACHE:
			{
				cmdBitBltImageCache(false);
				break;
			}

			case TW2_CMD_BITBLT_IMAGE_REGION_CACHE:
			{
				cmdBitBltImageCache(true);
				break;
			}

			case TW2_CMD_EXTEND_BITBLT_IMAGE_CACHE:
			{
				cmdExtendBitBltImageCache();
				break;
			}
			
			case TW2_CMD_GRADIENT_FILL:
			{
				Tw2CmdGradientFill();
				break;
			}

			// Text-tracking draws use the same payload and blit as TW2_CMD_BITBLT_TRICK.
			case TW2_CMD_TEXT_TRACKING_DRAW:
			{
				image.cmdBitBltTrick2(context, input, memoryCache,GetDirtyRegionForTwBitmaps());
				break;
			}

			case TW2_CMD_TEXT_TRACKING_DELETE:
			{
				cmdTextTrackingDelete(input);
				break;
			}

			// cache commands
			case TW2_NEW_OBJECT_COMPLETE:
			{
				// Only completed objects are dumped, using the handle the cache returns.
				DumpTwBitmapIfSoConfigured(memoryCache.addObject(input, true));
				break;
			}

			case TW2_NEW_OBJECT_INCOMPLETE:
			{
				memoryCache.addObject(input, false);
				break;
			}

			case TW2_EXTEND_OBJECT_COMPLETE:
			{
				DumpTwBitmapIfSoConfigured(memoryCache.appendObjectData(input, true));
				break;
			}

			case TW2_EXTEND_OBJECT_INCOMPLETE:
			{
				memoryCache.appendObjectData(input, false);
				break;
			}
			case TW2_WRITE_DISK_OBJECTS: memoryCache.storeDiskEntries(input); break;
			case TW2_WRITE_DISK_COOKIES: memoryCache.discardDiskEntries(input); break;
			case TW2_READ_DISK_OBJECT: memoryCache.loadFromDisk(input, gWD, virtualDriver); break;
			case TW2_PURGE_MEMORY_CACHE: memoryCache.retainObjects(input); break;

			// Unknown bytes reach this only under the Full profile, because PreprocessTwCommand
			// rejects OTHER commands under any other profile.
			default:
				throw new ProtocolException("Thinwire unknown command: 0x"
									 + HdxUtil.toHex(currentCmd)
									 + ", previous=0x"
									 + HdxUtil.toHex(previousCmd) );
		}

		if (LogHelper.isLevelEnabled(4, 65536L))
		{
			LogHelper.logInfo(65536L, "TW: NextCommand Before: " + System.nanoTime());
		}
	}

	/**
	 * Resizes on the screen surface, then records the size for PreprocessTwCommand and the LVB
	 * dump and passes it to the statistics.
	 */
	@Override
	public void alterDisplaySize(
		int width,
		int height,
		boolean bCanUseOpenGL,
		boolean bIsDoubleBuffered)
	{
		setSurface( SCREEN_SURFACE );
		super.alterDisplaySize(width,height,bCanUseOpenGL,bIsDoubleBuffered);

		m_dimSessionSize.setSize(width, height);

		LogHelper.logInfo(10L, "TW: New sesn resolution is " + m_dimSessionSize.getWidth() + "x" + m_dimSessionSize.getHeight() + ")");

		if (virtualDriver.getStatsTw() != null)
			virtualDriver.getStatsTw().setSessionSize(width, height);
	}

	/**
	 * Switches back to the screen first, which saves the current surface's wire state, before the
	 * base class closes.
	 */
	@Override
	public void close()
	{
		setSurface( SCREEN_SURFACE );
		super.close();
	}

	/**
	 * Uses the activity when one is set, otherwise the session manager's context.
	 */
	public boolean doWeSupportOpenGLES20 ()
	{
		Context ctx = (m_activity == null ? SessionManager.getInstance().getContext() : m_activity);
		return OpenGlUtils.SupportsOpenGLES20(ctx);
	}

	/**
	 * Display density times 100, rounded: a density of 2.625 gives 263.
	 */
	public int getScaleFactor()
	{
		int scaleFactor = Math.round(SessionManager.getInstance().getContext().getResources().getDisplayMetrics().density * 100.0F);
		Logger2.debug("TwTwoDriver", "ScaleFactor updated in the VDA: " + scaleFactor);
		return scaleFactor;
	}

	/**
	 * Adds the DPI capability only when the feature flag named by the resource string is on and
	 * initialize enabled DPI matching. Its last value is getScaleFactor. m_activity must be set,
	 * since its resources are read.
	 */
	public void addDpiCapability(VDCapabilityList listCaps)
	{
		if (FeatureFlagManager.getInstance().isFeatureEnabled(m_activity.getResources().getString(R.string.DPI_MATCHING_FEATURE_FLAG), Boolean.TRUE) && isMatchClientDpi)
		{
			listCaps.addCapability(new VDCapability(TW2_CAPID_MONITOR_DPI, new int[] {2,1,1,2},
					new Type[] {Type.VALUE,Type.VALUE,Type.VALUE,Type.VALUE,Type.VALUE},
					new int[] {2,1,0,getScaleFactor()}));
		}
	}

	public void addMultiMonitorCapability(VDCapabilityList listCaps)
	{
		if (DexHelper.isDexActive())
		{
			addMonitorLayoutCapability(listCaps, MultiMonitorHelper.getMonitorLayoutInfo(m_activity));
		}
	}

	/**
	 * The map from formCapStructure gives field sizes under sizeArr and values under valueArr;
	 * every field is typed VALUE.
	 */
	void addMonitorLayoutCapability(VDCapabilityList listCaps, MonitorLayoutInfo info)
	{
		HashMap map = info.formCapStructure();
		Type[] types = new Type[((int[]) map.get("sizeArr")).length];
		Arrays.fill(types, Type.VALUE);
		listCaps.addCapability(new VDCapability(TW2_CAPID_MONITOR_INFO, (int[]) map.get("sizeArr"), types, map.get("valueArr")));
	}

	/**
	 * Builds the client caps for config and stores them as clientCaps, which cmdInit clones and
	 * the new-style update sends. Besides the caps always offered, H264 modes add codec, frame,
	 * profile-support and optional caps. The profile cap offers Full, H264, or H264 with lossless
	 * overlays. The method also sets the requested-feature flags that cmdInit reads.
	 */
	public VDCapabilityList getVDCapabilities (TwH264Config config)
	{
		VDCapabilityList listCaps = new VDCapabilityList();

		listCaps.addCapability(new VDCapability(TW2_CAPID_NEWCODEC, 0, Type.NONE));
		listCaps.addCapability(new VDCapability(TW2_CAPID_PALNOREDRAW, 0, Type.NONE));

		// TW2_CAPID_SSB
		final int MAX_SSB_COUNT = SSB_MAX_COUNT; // 2^5
		final int MAX_SSB_LOG2 = SSB_MAX_POW2; // 2^4
		listCaps.addCapability(new VDCapability(TW2_CAPID_SSB, new int[] {1,1}, new Type[] {Type.VALUE,Type.VALUE}, new int[] {MAX_SSB_COUNT,MAX_SSB_LOG2}));

		// TW2_CAPID_OSS
		final OffscreenCapabilities listOssCaps = new OffscreenCapabilities();
		listCaps.addCapability(new VDCapability(TW2_CAPID_OSS,new int[] {2,1,1,1,1,2,2}, new Type[] {Type.VALUE,Type.VALUE,Type.VALUE,Type.VALUE,Type.VALUE,Type.VALUE,Type.VALUE},
		  									new int[] {listOssCaps.ossValue1,listOssCaps.ossValue2,listOssCaps.ossValue3,listOssCaps.ossValue4,listOssCaps.ossValue5,listOssCaps.ossValue6,listOssCaps.ossValue7}));

		// TW2_CAPID_THINWIRE_REDUCER_ACTIVATION
		listCaps.addCapability(new VDCapability(TW2_CAPID_THINWIRE_REDUCER_ACTIVATION, 0, Type.NONE));

		// TW2_CAPID_JPEGCODEC
		listCaps.addCapability(new VDCapability(TW2_CAPID_JPEGCODEC, 0, Type.NONE));

		// TW2_CAPID_CAPABILITIES_UPDATE
		listCaps.addCapability(new VDCapability(TW2_CAPID_CAPABILITIES_UPDATE, 0, Type.NONE));

		//Add any monitor layout capabilities, if supported
		addMultiMonitorCapability(listCaps);

		// TW2_CAPID_FRAME_METRICS
		listCaps.addCapability(new VDCapability(TW2_CAPID_FRAME_METRICS,
    		new int[] { 1, 1 },
			new Type[] { Type.MASK, Type.MASK },
		    new int[] {EUEM_TRIGGER_FLAG | FIRST_GDI_DRAW_FLAG |
		    		FRAME_CUT_FLAG | SEND_TO_WD_FLAG, 0}));

		// TW2_CAPID_CAN_DRAW_SEGMENTS
		listCaps.addCapability(new VDCapability(TW2_CAPID_CAN_DRAW_SEGMENTS, 0, Type.NONE));

		// TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX
		listCaps.addCapability(new VDCapability(TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX, 0, Type.NONE));

		// End of frame is offered only when the profile allows atomic frame display.
		if (allowAtomicFrameDisplay)
		{
			// TW2_CAPID_END_OF_FRAME
			listCaps.addCapability(new VDCapability(TW2_CAPID_END_OF_FRAME, 0, Type.NONE));
		}

		// The GDI+ cap is left out when Build.CPU_ABI is x86.
		if ((android.os.Build.CPU_ABI).equalsIgnoreCase("x86")) // Intel processor
		{
			Logger2.warn("Capability", "Does not support H264 for intel x86 processor");
		}
		else
		{
			listCaps.addCapability(new VDCapability(TW2_CAPID_GDI_PLUS_SUPPORT, 4, Type.VALUE, GDI_PLUS_SUPPORT_GRADIENT_FILL));
		}

		listCaps.addCapability(new VDCapability(TW2_CAPID_ENHANCED_MODE_CHANGE, 0, Type.NONE));

		addDpiCapability(listCaps);

		int currentOfferedProfile;

		if (config.twMode == TwMode.H264 || config.twMode == TwMode.H264_PLUS_LOSSLESS_OVERLAYS)
		{
			LogHelper.logInfo(9L, "H264 Thinwire support is available.  Relevant capabilities are being sent to server.  Preferred configuration:");
			LogHelper.logInfo(9L, config.toString());

			// Codec group (1 x uint4, 3 x unused uint4)
			listCaps.addCapability(
					new VDCapability(
							TW2_CAPID_THINWIRE_CODECS,
							new int[] {1,1,1,1},
							new Type[] {Type.VALUE,Type.VALUE,Type.VALUE,Type.VALUE},
							new int[] {
									THINWIRE_CODEC_GROUP_1_ELEMENTAL_H264,
									0,
									0,
									0}));

			listCaps.addCapability(new VDCapability(TW2_CAPID_ATOMIC_FRAME_DISPLAY, 0, Type.NONE));

			listCaps.addCapability(new VDCapability(TW2_CAPID_H264_MODE_CHANGE, 0, Type.NONE));
			
			if (this.featureFlagEnabledForWSH)
			{
    			if ( config.preferredGraphicMode != 0)
    			{
    				listCaps.addCapability(
    						new VDCapability(
    								TW2_CAPID_PREFERRED_GRAPHICS_MODE,
    								new int[] {2,4},
    								new Type[] {Type.VALUE, Type.VALUE},
    								new int[] {
    										config.preferredGraphicMode, 0}));
    		        Logger2.info("HubScreen", "set graphic mode to 2");
    			}
			}

			// Offered whenever the non-GL dirty-rect setting is anything other than NONE.
			if (ReceiverConfigManager.getSettings().getNonGlDirtyRects() != DirtyRectsBehavior.NONE)
			{
				listCaps.addCapability(
						new VDCapability(
								TW2_CAPID_IMAGE_DIRTY_REGION,
								new int[] {1},
								new Type[] {Type.VALUE},
								new int[] {0}));
			}

			if (config.textTracking)
			{
				// Text tracking
				listCaps.addCapability(
						new VDCapability(
								TW2_CAPID_TEXT_TRACKING,
								new int[] {2},
								new Type[] {Type.VALUE},
								new int[] {0}));
			}

			// OR-ed in, so once any offer has asked for small frames the flag stays set.
			m_bRequestedTwConfigsSmallFrameSizeEnabled |= config.smallFrameSize;

			listCaps.addCapability(
					new VDCapability(
							TW2_CAPID_SMALL_FRAMES,
							new int[] {1,1,4},
							new Type[] {Type.VALUE,Type.VALUE,Type.VALUE},
							new int[] {config.smallFrameSize?1:0,0,0}));

			// The config's profile bitmask is sent in both fields.
			listCaps.addCapability(
					new VDCapability(
							TW2_CAPID_H264_PROFILE_SUPPORT,
							new int[] {2,2},
							new Type[] {Type.VALUE,Type.VALUE},
							new int[] {config.h264Profiles,config.h264Profiles}));

			// Lossless overlays are offered unless DeviceEdgeCase matches the build brand and
			// board.
			if (config.twMode == TwMode.H264_PLUS_LOSSLESS_OVERLAYS
					&& !DeviceEdgeCase.isRelianceJioDevice(android.os.Build.BRAND, android.os.Build.BOARD))
			{
				currentOfferedProfile = THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS;
				m_bRequestedTwConfigsH264PlusLosslessOverlays = true;
			}
			else
			{
				// Lossless overlays are not offered on Reliance Jio devices
				currentOfferedProfile = THINWIRE_PROFILE_H264;
			}
		}
		else
		{
			// We offer Conventional
			currentOfferedProfile = THINWIRE_PROFILE_FULL;
		}

		// TW2_CAPID_THINWIRE_PROFILE
		listCaps.addCapability(
				new VDCapability(
						TW2_CAPID_THINWIRE_PROFILE,
						new int[] {4},
						new Type[] {Type.VALUE},
						new int[] {currentOfferedProfile}));

		clientCaps = listCaps;

		LogHelper.logInfo(8L, "TW Client capabilities being sent: ");
		TraceTwCaps(clientCaps);

		return clientCaps;
	}

	/**
	 * Parses a frame-metrics message and forwards it to this session's monitoring client, if one
	 * exists. Layout: a byte count (0 stops after that byte), the mask, a sequence id when
	 * EUEM_TRIGGER_FLAG is set, a 4-byte base time, then one variable-length delta per set bit in
	 * flag order. Any exception, including one caused by a null sessionInfo, is logged and
	 * swallowed.
	 */
	public void handleFrameMetric(TwTwoWireStream stream)
	{
		Logger2.debug("EuemVirtualDruver", "handle frameMetric called");
		try
		{
			TWFrameMetrics metrics = new TWFrameMetrics();
			if (stream.readUInt1() == 0)
			{
				Logger2.error("FrameMetrics", "byte count is 0");
				return;
			}
			metrics.setMask(stream.readUInt1());
			if ((metrics.getMask() & EUEM_TRIGGER_FLAG) != 0)
			{
				metrics.setSeqId(stream.readUInt1());
			}
			metrics.setBaseTime(stream.readInt4());
			if (metrics.getMask() != 0)
			{
				if ((metrics.getMask() & EUEM_TRIGGER_FLAG) != 0)
					metrics.setEuemTriggerDelta(stream.readVarUInt());
				if ((metrics.getMask() & FIRST_GDI_DRAW_FLAG) != 0)
					metrics.setFirstDrawDelta(stream.readVarUInt());
				if ((metrics.getMask() & FRAME_CUT_FLAG) != 0)
					metrics.setFrameCutDelta(stream.readVarUInt());
				if ((metrics.getMask() & SEND_TO_WD_FLAG) != 0)
					metrics.setFrameSendDelta(stream.readVarUInt());
				if ((metrics.getMask() & WD_TIGGER_FLAG) != 0)
					metrics.setWdTriggerDelta(stream.readVarUInt());
			}
			if (CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(sessionInfo.getMode())) != null)
			{
				CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(sessionInfo.getMode()))
						.sendFrameMetric(metrics);
			}
		}
		catch (Exception e)
		{
			Logger2.error("EuemVirtualDriver", e.toString());
		}
	}

	/**
	 * Reads the driver options from the profile. Without a profile they keep their field defaults
	 * of false and 0. isMatchClientDpi is true only when the DPI key reads 8.
	 */
	@Override
	public void initialize(ThinwireVirtualDriver driver, PropertySource profile)
	{
		super.initialize(driver, profile);
		if (profile != null)
		{
			stopwatchHack = PropertySource.PropertyReader.getBoolean(profile, "StopWatchHack", true);
			allowAtomicFrameDisplay = PropertySource.PropertyReader.getBoolean(profile, "AtomicFrameDisplay", true);
			atomicFrameRefreshRate = PropertySource.PropertyReader.getInt(profile, "AtomicFrameRefreshRate", 10, 10);
			isMatchClientDpi = PropertySource.PropertyReader.getInt(profile, ICAProfile.DPI_MATCHING_KEY, 10, 1) == 8;
		}
	}

	/**
	 * Offers a new resolution to the server. While the hub is active, sizes other than the hub's
	 * are ignored, and so is a size with no usable config. Otherwise the preferred config is sent
	 * as an enhanced mode change if the server supports it, or else as the old-style update.
	 */
	public void requestResolutionChange(DimSize dimSessionSize) throws IOException
	{
		LogHelper.logInfo(8L, "TwTwoDriver.requestResolutionChange() - new resolution: " + dimSessionSize.getWidth() + "x" + dimSessionSize.getHeight());

		if (this.featureFlagEnabledForWSH && HubConnection.HubConnectionFactory.isActive()
				&& !dimSessionSize.equals(new DimSize(HubConnection.HubConnectionFactory.getInstance().getVersion(), HubConnection.HubConnectionFactory.getInstance().getState())))
		{
			Logger2.info("hubScreen", "TwTwoDriver.requestResolutionChange() return here.");
			return;
		}

		m_listReasonsH264NotUsed = null;
		LinkedList<String> listReasonsH264NotSupported = new LinkedList<String>();

		if (DetermineTwH264Config(dimSessionSize.getWidth(), dimSessionSize.getHeight(), listReasonsH264NotSupported).size() == 0)
			return;

		// Called only after the same size gave a non-empty list, which is the only case where this
		// call does not throw.
		TwH264Config config = GetPreferredTwH264Config(dimSessionSize);
		ReconcileOfferedH264Config(config);
		NoteReasonsH264NotUsed(listReasonsH264NotSupported);

		if (m_bServerSupportsEnhancedModeChange)
			writeCapabilitiesUpdateNewStyle(config);
		else
			writeCapabilitiesUpdateOldStyle(config.getDimSize());
	}
	
   @Override
	public boolean setDiskCacheEnabled(String path, int size, int flags)
	{
		return memoryCache.enableDiskCache(path, size);
	}

	/**
	 * Replaces the wire reader without touching the base class's read stream, unlike
	 * setInputStream.
	 */
	public void setInput(TwTwoWireStream input)
	{
		this.input = input;
	}

	/**
	 * A new wire reader is built, so the old one's coordinate state is not carried over;
	 * switchInputStream keeps it.
	 */
	@Override
	public void setInputStream(final ReadStream stream)
	{
		setReadStream(stream);
		input = new TwTwoWireStream(stream);
	}

	public void setSessionInfo( SessionConfig sessionInfo )
	{
		this.sessionInfo = sessionInfo;
	}
	
	/**
	 * Set the android context, passed in by the UI layer.
	 */
	public void setAndroidContext(Context context)
	{
		// The context must be an Activity, or the cast throws ClassCastException. The region
		// factory is created here from the current settings, so later settings changes apply only
		// from the next call.
		this.m_activity = (Activity) context;
		m_regionfactory = new TwRegionFactory();
	}

   /**
    * The image helper receives the driver before the base class stores it.
    */
   @Override
   public boolean setWinstationDriver(final WinstationDriver gWD)
   {
      image.setWinstationDriver(gWD);
      return super.setWinstationDriver(gWD);
   }

	public void switchInputStream(final ReadStream stream)
	{
		input.setReadStream(stream);
	}

	@Override
	public void addExternalDataSource(ThinwireDataSource source)
	{
	}

	@Override
	public void open()
	{
	}
	
	/**
	 * Name of a pixel-format code for logging.
	 */
	public static String ColorFormatAsString(byte b)
	{
	        switch (b)
	        {
	        case TW2_1BPP:
	                return "TW2_1BPP";

	        case TW2_4BPP:
	                return "TW2_4BPP";

	        case TW2_8BPP:
	                return "TW2_8BPP";

	        case TW2_15BPP:
	                return "TW2_15BPP";

	        case TW2_24BPP:
	                return "TW2_24BPP";

	        case TW2_32BPP:
	                return "TW2_32BPP";

	        default:
	                return "(Unrecognized)";
	        }
	}

	/**
	 * Name of a codec id for logging.
	 */
	public static String CodecAsString (byte codecId)
	{
		switch (codecId)
		{
		case BitmapDecoder.BMP_CODEC_ID_NULL:
			return "BMP_CODEC_ID_NULL";

		case BitmapDecoder.BMP_CODEC_ID_2DRLE:
			return "BMP_CODEC_ID_2DRLE";

		case BitmapDecoder.BMP_CODEC_ID_2DRLE_V2:
			return "BMP_CODEC_ID_2DRLE_V2";

		case BitmapDecoder.BMP_CODEC_ID_JPEG_LOSSY:
			return "BMP_CODEC_ID_JPEG_LOSSY";

		case BitmapDecoder.BMP_CODEC_ID_PIC2_ARITHMATIC:
			return "BMP_CODEC_ID_PIC2_ARITHMATIC";

		case BitmapDecoder.BMP_CODEC_ID_HDPHOTO:
			return "BMP_CODEC_ID_HDPHOTO";

		case BitmapDecoder.BMP_CODEC_ID_H264:
			return "BMP_CODEC_ID_H264";
		}

		return "(Unrecognized)";
	}

}
