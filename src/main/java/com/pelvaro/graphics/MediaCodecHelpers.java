/*
 * Finds the device's H.264 decoders once, when the class loads, and answers whether a named
 * decoder can handle a given profile and picture size. The static blocks run in order: the first
 * registers the log category, and the second fills codecIndexByName from MediaCodecList, but only
 * on devices whose edge-case list holds :UseMediaCodec:. DecoderSupports validates its inputs,
 * consults that map, asks GetMediaCodecBuffersFrames whether the decoder holds frames back, and
 * then compares the decoder's advertised profile levels with the level that
 * GetMinimumH264LevelForResolution derives from the size. The buffering and stretching queries
 * follow one pattern: a setting forces the answer, or a probe runs, or a stored preference is used
 * and is probed and saved when unset.
 */
package com.pelvaro.graphics;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import app.logging2.Logger2;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.util.ValueHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaCodecHelpers {
	/**
	 * Static initializers run top to bottom, so this registration happens before the probing block
	 * below. LOG_MEDIACODEC is a compile-time constant, so it can be used here even though it is
	 * declared later.
	 */
	static
	{
		// Register the MediaCodec log category
		LogHelper.initializeLib("MediaCodec", MediaCodecHelpers.LOG_MEDIACODEC);
	}

	/**
	 * Maps each H.264 decoder name to its MediaCodecList index, which DecoderSupports hands back
	 * to getCodecInfoAt. LinkedHashMap keeps the list order for the log line. The map stays empty
	 * when the device is not flagged or enumeration fails, and DecoderSupports reads an empty map
	 * as no MediaCodec support.
	 */
	static final Map<String, Integer> codecIndexByName = new LinkedHashMap<String, Integer>();

	/**
	 * The cast to long comes before the shift: an int 1 << 34 would shift by 34 mod 32 and give 4
	 * instead of bit 34.
	 */
	public static final long LOG_MEDIACODEC = (long)0x1 << 34;
	/**
	 * DecoderSupports reads this sentinel as any profile and rejects every value below it.
	 */
	public static final int H264PROFILEANY = -1;
	public static final String H264MEDIATYPE = "video/avc";


	/**
	 * Zero means no size was given; DecoderSupports requires width and height to be either both
	 * zero or both positive.
	 */
	private static final int RESOLUTIONUNSPECIFIED = 0;

	static
	{
		// MediaCodec is only used on devices flagged by the edge case list
		if (!DeviceEdgeCase.EDGE_CASES.contains(":UseMediaCodec:"))
		{
			Logger2.info("MediaCodecTest", "Detected device manufacturer is " + Build.MANUFACTURER + ", model is " + Build.MODEL + ", forcing it NOT to use MediaCodec");
		}
		else
		{
			try
			{
				// If anything in this loop throws, the entries added before the throw stay in the
				// map.
				int decoderCount = MediaCodecList.getCodecCount();
				for (int i = 0; i < decoderCount; i++)
				{
					MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
					if (!codecInfo.isEncoder())
					{
						for (String type : codecInfo.getSupportedTypes())
						{
							// Types are compared case-insensitively, and the break stops at the
							// first match so each decoder is stored once; a repeated decoder name
							// keeps the later index.
							if (type.equalsIgnoreCase(H264MEDIATYPE))
							{
								codecIndexByName.put(codecInfo.getName(), i);
								break;
							}
						}
					}
				}

				if (codecIndexByName.isEmpty())
				{
					LogHelper.logInfo(MediaCodecHelpers.LOG_MEDIACODEC, "MediaCodec - No H264 decoders are available.");
				}
				else
				{
					StringBuilder availableCodecs = new StringBuilder();
					for (final String codec : codecIndexByName.keySet())
					{
						availableCodecs.append(" ");
						availableCodecs.append(codec);
					}
					LogHelper.logInfo(MediaCodecHelpers.LOG_MEDIACODEC, "MediaCodec - H264 decoders are available:" + availableCodecs);
				}
			}
			catch (NoClassDefFoundError exc)
			{
				// MediaCodec classes are not available
				LogHelper.logWarning(MediaCodecHelpers.LOG_MEDIACODEC, "IsMediaCodecAvailable - MediaCodec classes are not available.");
			}
			catch (Throwable exc)
			{
				// Any other failure is logged with its throwable instead of being propagated, so
				// class loading still succeeds.
				LogHelper.logInfoThrowable(MediaCodecHelpers.LOG_MEDIACODEC, "IsMediaCodecAvailable - MediaCodec classes are not available (Unexpected exception when checking for MediaCodec classes", exc);
			}
		}
	}

	/**
	 * Logs the reason and, when a holder is given, overwrites its value with "name: reason". The
	 * input-validation failures and a null capabilities result return false without calling this,
	 * so the holder is left unchanged on those paths.
	 */
	private static void DecoderDoesNotSupportReason(String decoderName, String reason, ValueHolder<String> out_reason_holder)
	{
		LogHelper.logWarning(MediaCodecHelpers.LOG_MEDIACODEC, "DecoderSupports() - " + decoderName + ": " + reason);
		if (out_reason_holder != null)
		{
			out_reason_holder.setValue(decoderName + ": " + reason);
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure returns false.
	 */
	public static boolean DecoderSupports(String decoderName, int iH264Profile, int width, int height, Activity parent, ValueHolder<String> out_reason_holder)
	{
		// For example, 0x0 passes as unspecified and 1280x720 passes, while 0x720 fails the XOR
		// test and -1x720 fails the sign test.
		if (((width <= 0) && (width != RESOLUTIONUNSPECIFIED)) || (((height <= 0) && (height != RESOLUTIONUNSPECIFIED))) || (((width == RESOLUTIONUNSPECIFIED) ^ (height == RESOLUTIONUNSPECIFIED))))
		{
			LogHelper.logError(MediaCodecHelpers.LOG_MEDIACODEC, "GetCodecsForProfileAndDimensions() - invalid dimensions.");
			return false;
		}
		if (iH264Profile < H264PROFILEANY)
		{
			LogHelper.logError(MediaCodecHelpers.LOG_MEDIACODEC, "GetCodecsForProfileAndDimensions() - invalid H264 Profile");
			return false;
		}

		final Map<String, Integer> codecIndexByNameInternal = MediaCodecHelpers.codecIndexByName;
		if (codecIndexByNameInternal.isEmpty())
		{
			DecoderDoesNotSupportReason(decoderName, "The MediaCodec API is not available on this platform", out_reason_holder);
			return false;
		}

		// The buffering query runs before the name lookup, so in probing modes a probe can run for
		// a name that is not in the map.
		if (GetMediaCodecBuffersFrames(parent, decoderName))
		{
			DecoderDoesNotSupportReason(decoderName, "Decoder buffers frames", out_reason_holder);
			return false;
		}

		if (!codecIndexByNameInternal.containsKey(decoderName))
		{
			DecoderDoesNotSupportReason(decoderName, "codec is not an H264 decoder", out_reason_holder);
			return false;
		}
		final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecIndexByNameInternal.get(decoderName));


		// An unspecified 0x0 size gives 0 macroblocks, so only AVCLevel1 is required.
		final int minLevel = GetMinimumH264LevelForResolution(width, height);
		if (minLevel == -1)
		{
			DecoderDoesNotSupportReason(decoderName, "Resolution " + width + "x" + height + " is too big for H264", out_reason_holder);
			return false;
		}

	    final MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(H264MEDIATYPE);
	    if (caps == null)
	    	return false;

		for (final MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels)
		{
			// The AVCLevel constants grow with the level, so a numeric comparison works: 1920x1080
			// needs AVCLevel4, and an entry offering AVCLevel41 for the profile is enough.
			if (((iH264Profile == H264PROFILEANY) || (profileLevel.profile == iH264Profile)) && (minLevel <= profileLevel.level))
			{
				// Decoder supports both the profile and the dimensions
				return true;
			}
		}

		DecoderDoesNotSupportReason(decoderName, "Does not support required H264 Profile at resolution " + width + "x" + height, out_reason_holder);
		return false;
	}

	/**
	 * Holds the two tri-state answers, read either from preferences or from a probe. toString
	 * calls name() on both fields, so both must be set first.
	 */
	public static class MediaCodecBehavior
	{
		MediaCodecPrefs.TriStatePref buffering;
		MediaCodecPrefs.TriStatePref roundingUp;

		@Override
		public String toString()
		{
			return "MediaCodecBehaviour { eBuffering = "
					+ buffering.name() + ", eRoundingUp = "
					+ roundingUp.name() + " }";
		}
	}

	/**
	 * Reads both stored answers through a fresh MediaCodecPrefs; the callers treat a NOT_SET field
	 * as never probed.
	 */
	private static MediaCodecBehavior GetMediaCodecBehaviorFromProfile(Activity parent)
	{
	    MediaCodecBehavior profile = new MediaCodecBehavior();

		// Read the stored decoder behavior from the preferences
		final MediaCodecPrefs prefs = new MediaCodecPrefs(ReceiverViewActivity.getPreferencesProvider(parent));

	    profile.buffering = prefs.GetMediaCodecBuffersPref();
	    profile.roundingUp = prefs.GetMediaCodecStretchesOnRoundUpPref();

	    return profile;
	}

	/**
	 * Settings TRUE and FALSE answer without touching the decoder. PROBE_ALWAYS probes on every
	 * call and stores nothing. Any other setting uses the stored preference and probes, with
	 * forRoundUp false, only when that preference is NOT_SET.
	 */
	private static boolean GetMediaCodecBuffersFrames(Activity parent, String codecName)
	{
		MediaCodecBehavior profile;
		boolean probed = false;
		
		// Determine how to probe the decoder
		switch (ReceiverConfigManager.getSettings().getMediaCodecBehaviorBuffering())
		{
			case TRUE:
				return true;
	
			case FALSE:
				return false;
	
			case PROBE_ALWAYS:
			    profile = ProbeMediaCodecBehavior(parent, codecName, false);
				break;
	
			default:
				profile = GetMediaCodecBehaviorFromProfile(parent);
				// Store the result only when the profile has no value yet
				if (profile.buffering == MediaCodecPrefs.TriStatePref.NOT_SET)
				{
					profile = ProbeMediaCodecBehavior(parent, codecName, false);
					probed = true;
				}
				break;
		}
		
		final MediaCodecPrefs prefs = new MediaCodecPrefs(ReceiverViewActivity.getPreferencesProvider(parent));

	    // A NOT_SET buffering value reaches the RuntimeException below.
	    if (profile.buffering == MediaCodecPrefs.TriStatePref.TRUE)
	    {
	    	// Only a result probed in the default case is written back; values read from
	    	// preferences or produced by PROBE_ALWAYS are not saved again.
	    	if (probed)
	    	{
	    		prefs.SetMediaCodecBuffersPref(true);
	    	}
	    	return true;
	    }
	    else if (profile.buffering == MediaCodecPrefs.TriStatePref.FALSE)
	    {
	    	if (probed)
	    	{
	    		prefs.SetMediaCodecBuffersPref(false);
	    	}
	    	return false;
	    }

	    throw new RuntimeException();
	}

	/**
	 * Follows the buffering scheme but probes with forRoundUp true. PROBE_ONCE is matched by name,
	 * any unlisted setting throws, and a NOT_SET result returns false instead of throwing.
	 */
	public static boolean GetMediaCodecRoundsUpWithStretching(Activity parent, String codecName)
	{
		MediaCodecBehavior profile;
		boolean bProbed = false;

		// Determine how to probe the decoder
		switch (ReceiverConfigManager.getSettings().getMediaCodecBehaviorStretching())
		{
		case TRUE:
			return true;

		case FALSE:
			return false;

		case PROBE_ALWAYS:
		    profile = ProbeMediaCodecBehavior(parent, codecName, true);
			break;

		case PROBE_ONCE:
			profile = GetMediaCodecBehaviorFromProfile(parent);
			// Store the result only when the profile has no value yet
			if (profile.roundingUp == MediaCodecPrefs.TriStatePref.NOT_SET)
			{
				profile = ProbeMediaCodecBehavior(parent, codecName, true);
				bProbed = true;
			}
			break;

		default:
			throw new RuntimeException();
		}
		final MediaCodecPrefs prefs = new MediaCodecPrefs(ReceiverViewActivity.getPreferencesProvider(parent));

	    if (profile.roundingUp == MediaCodecPrefs.TriStatePref.TRUE)
	    {
	    	if (bProbed)
	    	{
		    	prefs.SetMediaCodecStretchesOnRoundUpPref(true);
	    	}
	    	return true;
	    }
	    else if (profile.roundingUp == MediaCodecPrefs.TriStatePref.FALSE)
	    {
	    	if (bProbed)
	    	{
		    	prefs.SetMediaCodecStretchesOnRoundUpPref(false);
	    	}
	    	return false;
	    }
	    else if (profile.roundingUp == MediaCodecPrefs.TriStatePref.NOT_SET)
	    {
		    // Only a probe result can arrive here as NOT_SET; it returns false and nothing is
		    // stored.
		    return false;
	    }

	    throw new RuntimeException();
	}

	/**
	 * Returns the lowest listed level whose frame-size limit covers the picture, or -1 when none
	 * does. For example, 1920x1080 gives 120 * 68 = 8160 blocks, which is at most 8192, so the
	 * result is AVCLevel4.
	 */
	private static int GetMinimumH264LevelForResolution(int width, int height)
	{
		// For each supported Level of H.264, the largest picture size that can
		// be decoded, expressed as a number of macroblocks.  Each macroblock is
		// a 16x16 block of pixels, so width and height are rounded up to a
		// multiple of 16.

		int blocks = ((width + 15) / 16) * ((height + 15) / 16);
		if (blocks <= 99)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel1;
		else if (blocks <= 396)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel11;
		else if (blocks <= 792)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel21;
		else if (blocks <= 1620)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel22;
		else if (blocks <= 3600)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel31;
		else if (blocks <= 5120)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel32;
		else if (blocks <= 8192)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel4;
		else if (blocks <= 8704)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel42;
		else if (blocks <= 22080)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel5;
		else if (blocks <= 36864)
			return MediaCodecInfo.CodecProfileLevel.AVCLevel51;

		// Resolution larger than supported by H264
		return -1;
	}

	/**
	 * Builds a probe for the named codec and runs it, passing forRoundUp through unchanged.
	 */
	private static MediaCodecBehavior ProbeMediaCodecBehavior(Activity parent, String codecName, boolean forRoundUp)
	{
		return new MediaCodecBehaviorProbe(parent, codecName, forRoundUp).Probe(codecName);
	}
	
	/**
	 * The three MediaCodec INFO_ constants are returned by name, any non-negative value (a buffer
	 * index) as OK, and any other negative value as unrecognized.
	 */
	public static String DequeueOutputBufferResultAsString(int status)
	{
		if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
		{
			return "INFO_OUTPUT_BUFFERS_CHANGED";
		}
		else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		{
			return "INFO_OUTPUT_FORMAT_CHANGED";
		}
		else if (status == MediaCodec.INFO_TRY_AGAIN_LATER)
		{
			return "INFO_TRY_AGAIN_LATER";
		}
		else if (status >= 0)
		{
			return "OK";
		}
		else
		{
			return "unrecognized";
		}
	}

	/**
	 * Any value outside the listed AVC levels, including the -1 from
	 * GetMinimumH264LevelForResolution, gets the fallback text.
	 */
	public static String H264LevelToString(int level)
	{
		switch (level)
		{
			case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
				return "AVCLevel1";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
				return "AVCLevel1b";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
				return "AVCLevel11";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
				return "AVCLevel12";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
				return "AVCLevel13";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
				return "AVCLevel2";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
				return "AVCLevel21";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
				return "AVCLevel22";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
				return "AVCLevel3";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
				return "AVCLevel31";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
				return "AVCLevel32";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
				return "AVCLevel4";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
				return "AVCLevel41";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
				return "AVCLevel42";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
				return "AVCLevel5";
			case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
				return "AVCLevel51";
			default:
				return "(Unrecognized H264 Level)";
		}
	}

	/**
	 * H264PROFILEANY and any other value outside the seven listed profiles get the fallback text.
	 */
	public static String H264ProfileToString(int profile)
	{
		switch (profile)
		{
			case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
				return "AVCProfileBaseline";
			case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
				return "AVCProfileExtended";
			case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
				return "AVCProfileHigh";
			case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
				return "AVCProfileHigh10";
			case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
				return "AVCProfileHigh422";
			case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
				return "AVCProfileHigh444";
			case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
				return "AVCProfileMain";
			default:
				return "(Unrecognized H264 Profile)";
		}
	}
}
