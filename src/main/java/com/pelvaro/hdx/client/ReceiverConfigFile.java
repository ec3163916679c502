/*
 * Turns the key/value entries that the ConfigFile base class reads into a Settings object, one
 * field per recognised key, and hands that object out through getSettings. Each call to
 * onConfigLoaded starts from a new Settings that holds the built-in defaults. It overwrites only
 * the fields whose keys read successfully, then swaps the finished object into a volatile field in
 * one assignment, so readers see either the old snapshot or the new one, whole. Private helpers
 * parse comma-separated lists and a WIDTHxHEIGHT resolution, falling back to defaults on unusable
 * text. describe renders the current snapshot as text, one "Name: value" line per listed setting.
 */
package com.pelvaro.hdx.client;

import android.content.Context;
import android.util.Log;

import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.hdx.client.util.ValueHolder;

import java.util.LinkedList;
import java.util.List;

/**
 * Loads the receiver configuration file and publishes its values as an immutable-by-convention
 * Settings snapshot, replaced as a whole on every load.
 */
public class ReceiverConfigFile extends ConfigFile
{
    /**
     * Passes its arguments straight to ConfigFile. It then fills the three static default lists
     * and installs a Settings built purely from field initialisers, so getSettings has a snapshot
     * to return once construction ends, whether or not any load has produced values yet.
     */
    public ReceiverConfigFile(Context context, String configFileName, boolean monitorConfigFileForChanges)
    {
        super(context, configFileName, monitorConfigFileForChanges);

        // fill the shared default lists once
        if(defaultDecoders.isEmpty())
        {
            // All three lists are filled together in this one block, so testing only
            // defaultDecoders tells whether the block already ran for an earlier instance. Without
            // that test, each new instance would append the same entries again to the static
            // lists, and every Settings using the defaults would see the duplicates.
            defaultDecoders.add(H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE);
            defaultDecoders.add(H264ToArgbDecoder.H264DecoderType.CORE_AVC);
            defaultColorSpaceConverters.add(H264ToArgbDecoder.H264Csc.CORE_AVC);
            // The default Thinwire modes end up in the order H264_PLUS_LOSSLESS_OVERLAYS, H264,
            // CONVENTIONAL. describe prints list entries in list order, so this is also the order
            // shown when no ThinwireMode key parsed.
            defaultTwModes.add(TwMode.H264_PLUS_LOSSLESS_OVERLAYS);
            defaultTwModes.add(TwMode.H264);
            defaultTwModes.add(TwMode.CONVENTIONAL);
        }

        // Settings field initialisers point at the static list objects themselves, not copies. So
        // this snapshot, like any other Settings, sees the entries added above, because the list
        // objects are never replaced, only filled.
        settings = new Settings();
    }

    /**
     * Parses text of the form WIDTHxHEIGHT into two positive ints. Either case of x is accepted,
     * and spaces around each number are allowed. Both holders are reset to 0 first, so after a
     * false return a caller reading them gets 0 rather than older values. Examples: " 1920X1080 "
     * gives 1920 and 1080; "1024 x 768" gives 1024 and 768, because each token is trimmed again
     * after the split.
     */
    private boolean parseSessionResolution(String s, ValueHolder<Integer> width, ValueHolder<Integer> height)
    {
        if(width != null)
            width.setValue(Integer.valueOf(0));
        if(height != null)
            height.setValue(Integer.valueOf(0));

        // A null text, or either holder missing, ends the parse here; any holder that was supplied
        // has already been set to 0 above.
        if((s == null) || (width == null) || (height == null))
        {
            return false;
        }

        // uppercase X to lowercase x and trim surrounding whitespace
        s = s.trim().replace('X', 'x').trim();

        // split by lowercase x
        String[] tokens = s.split("x");
        // Exactly two tokens are required. "1920x1080x60" gives three and fails. "800x" gives one,
        // since String.split drops trailing empty strings. "x600" gives two, with an empty first
        // token that parseInt rejects below.
        if(tokens.length != 2)
            return false;

        int widthIn, heightIn;
        // Integer.parseInt throws NumberFormatException for empty text, non-digit characters and
        // numbers beyond the int range, such as "99999999999x1"; each of these ends in false. Zero
        // and negative numbers parse but are rejected by the range check, so "0x600" and "-5x3"
        // also return false.
        try
        {
            // parse token, return false if not an integer
            widthIn = Integer.parseInt(tokens[0].trim());
            heightIn = Integer.parseInt(tokens[1].trim());

            // make sure these values make sense
            if((widthIn <= 0) || (heightIn <= 0))
                return false;
        }
        catch(NumberFormatException e)
        {
            // bad format
            return false;
        }

        // valid, configure
        width.setValue(Integer.valueOf(widthIn));
        height.setValue(Integer.valueOf(heightIn));

        // true always means both holders now contain values of at least 1, since they are written
        // only after both numbers pass every check.
        return true;
    }

    /**
     * Shared fallback list, filled once by the constructor with the single entry CORE_AVC.
     * parseColorSpaceConverters and Settings both hand out this same object, so a change made to a
     * list obtained from either would show in every Settings that still uses the default.
     */
    private static List<H264ToArgbDecoder.H264Csc> defaultColorSpaceConverters = new LinkedList<H264ToArgbDecoder.H264Csc>();
    /**
     * Splits the text at commas, trims each token, and matches it case-insensitively against each
     * H264Csc constant's toString(). Matches are kept in file order, with repeats dropped; unknown
     * tokens are skipped without notice. If nothing matched, the shared default list is returned
     * instead of an empty one. The text must be non-null because split is called on it directly;
     * onConfigLoaded checks for null before calling.
     */
    private static List<H264ToArgbDecoder.H264Csc> parseColorSpaceConverters(String s)
    {
        // split takes a regular expression, but a comma has no special meaning there, so this is a
        // plain split at each comma. Empty text gives one empty token, which matches nothing and
        // so leads to the default list.
        String[] tokens = s.split(",");
        if(tokens == null)
        {
            return defaultColorSpaceConverters;
        }

        List<H264ToArgbDecoder.H264Csc> result = new LinkedList<H264ToArgbDecoder.H264Csc>();
        for(String token : tokens)
        {
            token = token.trim();
            H264ToArgbDecoder.H264Csc matchingCsc = null;
            for(H264ToArgbDecoder.H264Csc csc : H264ToArgbDecoder.H264Csc.values())
            {
                // Accepted spellings are whatever each constant's toString() returns, compared
                // without regard to letter case; the first constant that matches ends the inner
                // scan.
                if(token.equalsIgnoreCase(csc.toString()))
                {
                    matchingCsc = csc;
                    break;
                }
            }
            // contains walks the list, but the list never holds more than one entry per constant,
            // so the check stays short; a repeated token keeps only its first position.
            if(matchingCsc != null)
                if(!result.contains(matchingCsc))
                    result.add(matchingCsc);
        }

        // A value made only of unknown names, such as "foo, bar", ends here and yields the
        // default, so a typo in the file never produces an empty list.
        if(result.size() <= 0)
        {
            return defaultColorSpaceConverters;
        }

        return result;
    }

    /**
     * Fallback decoder list, filled once in the constructor with MEDIA_CODEC_TO_GL_SURFACE
     * followed by CORE_AVC, and shared in the same way as defaultColorSpaceConverters.
     */
    private static List<H264ToArgbDecoder.H264DecoderType> defaultDecoders = new LinkedList<H264ToArgbDecoder.H264DecoderType>();
    /**
     * Same algorithm as parseColorSpaceConverters, over H264DecoderType. For example, "core_avc,
     * CORE_AVC, bogus" yields a one-entry list holding CORE_AVC: the second token repeats the
     * first once case is ignored, and the third matches no constant. Null text must not be passed,
     * for the same reason as above.
     */
    private static List<H264ToArgbDecoder.H264DecoderType> parseDecoders(String s)
    {
        String[] tokens = s.split(",");
        if(tokens == null)
        {
            return defaultDecoders;
        }

        List<H264ToArgbDecoder.H264DecoderType> result = new LinkedList<H264ToArgbDecoder.H264DecoderType>();
        for(String token : tokens)
        {
            token = token.trim();
            H264ToArgbDecoder.H264DecoderType matchingDecoder = null;
            // Each token is compared with every constant in declaration order until one matches;
            // tokens are independent, so the order of entries in the result follows the file, not
            // the enum.
            for(H264ToArgbDecoder.H264DecoderType decoder : H264ToArgbDecoder.H264DecoderType.values())
            {
                if(token.equalsIgnoreCase(decoder.toString()))
                {
                    matchingDecoder = decoder;
                    break;
                }
            }
            if(matchingDecoder != null)
                if(!result.contains(matchingDecoder))
                    result.add(matchingDecoder);
        }

        if(result.size() <= 0)
        {
            return defaultDecoders;
        }

        return result;
    }

    /**
     * Fallback Thinwire mode list, filled once with H264_PLUS_LOSSLESS_OVERLAYS, H264 and
     * CONVENTIONAL in that order, and shared by every Settings that keeps the default.
     */
    private static List<TwMode> defaultTwModes = new LinkedList<TwMode>();
    /**
     * Same algorithm again, over TwMode, whose constants have no toString override, so tokens
     * match the constant names. NONE is a real constant: "none" gives the one-entry list [NONE],
     * not the defaults, while "" or "nothing" falls back to defaultTwModes. Example: " h264
     * ,Conventional, H264" gives [H264, CONVENTIONAL].
     */
    private static List<TwMode> parseTwModes(String s)
    {
        String[] tokens = s.split(",");
        if(tokens == null)
        {
            return defaultTwModes;
        }

        List<TwMode> result = new LinkedList<TwMode>();
        for(String token : tokens)
        {
            token = token.trim();
            TwMode matchingMode = null;
            for(TwMode mode : TwMode.values())
            {
                if(token.equalsIgnoreCase(mode.toString()))
                {
                    matchingMode = mode;
                    break;
                }
            }
            if(matchingMode != null)
                if(!result.contains(matchingMode))
                    result.add(matchingMode);
        }

        if(result.size() <= 0)
        {
            return defaultTwModes;
        }

        return result;
    }

    /**
     * Rebuilds the whole snapshot from the file contents. A holder's value is copied into Settings
     * only when the readX call for that key returned true; otherwise the field keeps its
     * initialiser. Because a new Settings is built on every call, deleting a key from the file
     * restores its default on the next load rather than keeping the earlier value.
     */
    @Override
    protected void onConfigLoaded()
    {
        // A local object, not the field, is filled, so no caller of getSettings can observe a mix
        // of old and new values while the keys are being read.
        Settings settings = new Settings();
        // One holder per value type is reused for every key. Reuse carries nothing from one key to
        // the next, because a holder's content is taken only right after a read for that key
        // returned true.
        ValueHolder<String> strbuf = new ValueHolder<String>();
        ValueHolder<Boolean> boolbuf = new ValueHolder<Boolean>();
        ValueHolder<Long> longbuf = new ValueHolder<Long>();
        ValueHolder<Integer> intbuf = new ValueHolder<Integer>();

        // Plain string keys such as TraceFile and the Dump entries are stored as read, with no
        // parsing, so a null value here simply matches the null default.
        if (readString("TraceFile", strbuf))
            settings.traceFile = strbuf.getValue();

        if (readBoolean("WaitForDebugger", boolbuf))
            settings.waitForDebugger = boolbuf.getValue();

        if (readBoolean("HideInSessionMenu", boolbuf))
            settings.hideInSessionMenu = boolbuf.getValue();

        if (readBoolean("HideAndroidNotifyBar", boolbuf))
            settings.hideAndroidNotifyBar = boolbuf.getValue();

        // Read as a long; describe prints it as 16 zero-padded lowercase hex digits, so a value of
        // 5 shows as 0x0000000000000005.
        if (readNonNegativeLong("ClassesToLog", longbuf))
            settings.classesToLog = longbuf.getValue();

        // An unrecognised level name leaves both loggingLevel and loggingLevelName at their
        // Settings defaults.
        if (readString("LoggingLevel", strbuf) && strbuf.getValue() != null)
        {
            // Names are compared ignoring case, so "Debug" and "DEBUG" both select Log.DEBUG. Each
            // branch sets the numeric level and its lowercase name together, so loggingLevel and
            // loggingLevelName always describe the same choice.
            if(strbuf.getValue().equalsIgnoreCase("silent"))
            {
                // silent is one above Log.ASSERT, the highest priority android.util.Log defines,
                // so its number lies beyond every defined level.
                settings.loggingLevel = Log.ASSERT + 1;
                settings.loggingLevelName = "silent";
            }
            else if(strbuf.getValue().equalsIgnoreCase("assert"))
            {
                settings.loggingLevel = Log.ASSERT;
                settings.loggingLevelName = "assert";
            }
            else if(strbuf.getValue().equalsIgnoreCase("error"))
            {
                settings.loggingLevel = Log.ERROR;
                settings.loggingLevelName = "error";
            }
            else if(strbuf.getValue().equalsIgnoreCase("warn"))
            {
                settings.loggingLevel = Log.WARN;
                settings.loggingLevelName = "warn";
            }
            else if(strbuf.getValue().equalsIgnoreCase("info"))
            {
                settings.loggingLevel = Log.INFO;
                settings.loggingLevelName = "info";
            }
            else if(strbuf.getValue().equalsIgnoreCase("debug"))
            {
                settings.loggingLevel = Log.DEBUG;
                settings.loggingLevelName = "debug";
            }
            else if(strbuf.getValue().equalsIgnoreCase("verbose"))
            {
                settings.loggingLevel = Log.VERBOSE;
                settings.loggingLevelName = "verbose";
            }
        }

        // The null checks on these three list keys are needed because the parse helpers call split
        // on the text directly. A null value skips parsing and leaves the default list in place.
        if (readString("ThinwireMode", strbuf) && strbuf.getValue() != null)
            settings.thinwireModes = parseTwModes(strbuf.getValue());

        if (readString("H264ThinwireDecoders", strbuf) && strbuf.getValue() != null)
            settings.h264Decoders = parseDecoders(strbuf.getValue());

        if (readString("H264ThinwireColorSpaceConverters", strbuf) && strbuf.getValue() != null)
            settings.h264ColorSpaceConverters = parseColorSpaceConverters(strbuf.getValue());

        if (readString("DumpH264Nalus", strbuf))
            settings.dumpH264Nalus = strbuf.getValue();

        if (readString("DumpH264Yuv", strbuf))
            settings.dumpH264Yuv = strbuf.getValue();

        if (readString("DumpH264Bgra", strbuf))
            settings.dumpH264Bgra = strbuf.getValue();

        if (readString("DumpLvb", strbuf))
            settings.dumpLvb = strbuf.getValue();

        if (readString("DumpTwBitmaps", strbuf))
            settings.dumpTwBitmaps = strbuf.getValue();

        if (readString("DumpTwBitmapsCompressed", strbuf))
            settings.dumpTwBitmapsCompressed = strbuf.getValue();

        if (readString("DumpCurrentSessionImage", strbuf))
            settings.dumpCurrentSessionImage = strbuf.getValue();

        if (readBoolean("DumpImagesAtSessionLaunch", boolbuf))
            settings.dumpImagesAtSessionLaunch = boolbuf.getValue();

        // Enum-valued keys are matched by a linear scan of values(), comparing toString() without
        // regard to case; the first match is stored and the loop stops. Unknown text leaves the
        // default, here Retry. These constants are written in mixed case, but "retry" or "RETRY"
        // select Retry all the same. The same pattern recurs for every enum key below.
        if (readString("TryAgainBehavior", strbuf) && strbuf.getValue() != null)
            for(TryAgainBehavior enumValue : TryAgainBehavior.values())
                if(strbuf.getValue().equalsIgnoreCase(enumValue.toString()))
                {
                    settings.tryAgainBehavior = enumValue;
                    break;
                }

        // renderTimeoutInitial defaults to -1 in Settings, while the subsequent and drain timeouts
        // default to 0; each key replaces only its own value.
        if (readNonNegativeInt("RenderTimeoutInitial", intbuf))
            settings.renderTimeoutInitial = intbuf.getValue();

        if (readNonNegativeInt("RenderTimeoutSubsequent", intbuf))
            settings.renderTimeoutSubsequent = intbuf.getValue();

        if (readNonNegativeInt("RenderTimeoutDrain", intbuf))
            settings.renderTimeoutDrain = intbuf.getValue();

        // The four webcam values replace their Settings defaults of 250000, 20, 640 and 480 only
        // when their keys read successfully; none of them appears in describe's output.
        if (readNonNegativeInt("WebcamBitRate", intbuf))
            settings.webcamBitRate = intbuf.getValue();

        if (readNonNegativeInt("WebcamFrameRate", intbuf))
            settings.webcamFrameRate = intbuf.getValue();

        if (readNonNegativeInt("WebcamWidth", intbuf))
            settings.webcamWidth = intbuf.getValue();

        if (readNonNegativeInt("WebcamHeight", intbuf))
            settings.webcamHeight = intbuf.getValue();

        // UseFeature accepts ALWAYS, NEVER or TRY in any case; the default TRY is kept for any
        // other text.
        if (readString("DoubleBufferTw", strbuf) && strbuf.getValue() != null)
            for(UseFeature value : UseFeature.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.doubleBufferTw = value;
                    break;
                }

        if (readString("TwBitmaps", strbuf) && strbuf.getValue() != null)
            for(TwBitmapsBehavior value : TwBitmapsBehavior.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.twBitmapsBehavior = value;
                    break;
                }

        // Colour values go through readHexInt. describe prints them back as eight zero-padded hex
        // digits after a 0x prefix, so the default 0xFFFF0000 appears as 0xffff0000.
        if (readHexInt("TwBitmapsOutlineColorArgb", intbuf))
            settings.twBitmapsOutlineColorArgb = intbuf.getValue();

        if (readNonNegativeInt("TwBitmapsOutlineWidth", intbuf))
            settings.twBitmapsOutlineWidth = intbuf.getValue();

        if (readNonNegativeInt("HangeulKeyScanCode", intbuf))
            settings.hangeulKeyScanCode = intbuf.getValue();

        if (readString("MediaCodecDecoderChoice", strbuf) && strbuf.getValue() != null)
            for(MediaCodecDecoderChoice value : MediaCodecDecoderChoice.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.mediaCodecDecoderChoice = value;
                    break;
                }

        // Stored as free text, whatever mediaCodecDecoderChoice holds; the two keys are read and
        // kept independently.
        if (readString("MediaCodecDecoderName", strbuf))
            settings.mediaCodecDecoderName = strbuf.getValue();

        // Buffering and stretching share the MediaCodecBehavior enum but are looked up and stored
        // separately, each defaulting to PROBE_ONCE.
        if (readString("MediaCodecBehaviorBuffering", strbuf) && strbuf.getValue() != null)
            for(MediaCodecBehavior value : MediaCodecBehavior.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.mediaCodecBehaviorBuffering = value;
                    break;
                }

        if (readString("MediaCodecBehaviorStretching", strbuf) && strbuf.getValue() != null)
            for(MediaCodecBehavior value : MediaCodecBehavior.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.mediaCodecBehaviorStretching = value;
                    break;
                }

        if (readNonNegativeInt("DrawTopDenominator", intbuf))
            settings.drawTopDenominator = intbuf.getValue();

        if (readNonNegativeInt("ForceServerToClientBandwidthEstimate", intbuf))
            settings.forceServerToClientBandwidthEstimate = intbuf.getValue();

        // Three dirty-rectangle groups follow, each an enum plus a horizontal and a vertical
        // resolution read on their own. A resolution key changes its value even when the matching
        // behaviour key is absent or unrecognised.
        if (readString("NonGlDirtyRects", strbuf) && strbuf.getValue() != null)
            for(DirtyRectsBehavior value : DirtyRectsBehavior.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.nonGlDirtyRects = value;
                    break;
                }

        if (readNonNegativeInt("NonGlDirtyRectsHorizontalResolution", intbuf))
            settings.nonGlDirtyRectsHorizontalResolution = intbuf.getValue();

        if (readNonNegativeInt("NonGlDirtyRectsVerticalResolution", intbuf))
            settings.nonGlDirtyRectsVerticalResolution = intbuf.getValue();

        if (readString("GlH264DirtyRects", strbuf) && strbuf.getValue() != null)
            for(DirtyRectsBehavior value : DirtyRectsBehavior.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.glH264DirtyRects = value;
                    break;
                }

        if (readNonNegativeInt("GlH264DirtyRectsHorizontalResolution", intbuf))
            settings.glH264DirtyRectsHorizontalResolution = intbuf.getValue();

        if (readNonNegativeInt("GlH264DirtyRectsVerticalResolution", intbuf))
            settings.glH264DirtyRectsVerticalResolution = intbuf.getValue();

        if (readString("GlOverlayDirtyRects", strbuf) && strbuf.getValue() != null)
            for(DirtyRectsBehavior value : DirtyRectsBehavior.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.glOverlayDirtyRects = value;
                    break;
                }

        if (readNonNegativeInt("GlOverlayDirtyRectsHorizontalResolution", intbuf))
            settings.glOverlayDirtyRectsHorizontalResolution = intbuf.getValue();

        if (readNonNegativeInt("GlOverlayDirtyRectsVerticalResolution", intbuf))
            settings.glOverlayDirtyRectsVerticalResolution = intbuf.getValue();

        // FullRepaintPeriodInMilliseconds keeps its Settings default of 1000 unless its key reads
        // successfully.
        if (readNonNegativeInt("FullRepaintPeriodInMilliseconds", intbuf))
            settings.fullRepaintPeriodInMilliseconds = intbuf.getValue();

        if (readString("HardwareAcceleration", strbuf) && strbuf.getValue() != null)
            for(HardwareAcceleration value : HardwareAcceleration.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.hardwareAcceleration = value;
                    break;
                }

        if (readBoolean("OutlineDirtyRects", boolbuf))
            settings.outlineDirtyRects = boolbuf.getValue();

        if (readHexInt("OutlineDirtyRectsColorArgb", intbuf))
            settings.outlineDirtyRectsColorArgb = intbuf.getValue();

        if (readNonNegativeInt("OutlineDirtyRectsThickness", intbuf))
            settings.outlineDirtyRectsThickness = intbuf.getValue();

        if (readBoolean("KeepLvbCurrent", boolbuf))
            settings.keepLvbCurrent = boolbuf.getValue();

        // The Thinwire and OpenGL stats displays use the same StatsDisplay enum but have different
        // defaults, TEMPORARY and OFF respectively.
        if (readString("StatsDisplayTw", strbuf) && strbuf.getValue() != null)
            for(StatsDisplay value : StatsDisplay.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.statsDisplayTw = value;
                    break;
                }

        if (readString("StatsDisplayOpenGl", strbuf) && strbuf.getValue() != null)
            for(StatsDisplay value : StatsDisplay.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.statsDisplayOpenGl = value;
                    break;
                }

        if (readNonNegativeInt("StatsDisplayUpdatePeriodMilliseconds", intbuf))
            settings.statsDisplayUpdatePeriodMilliseconds = intbuf.getValue();

        if (readNonNegativeInt("StatsDisplayRatePeriodMilliseconds", intbuf))
            settings.statsDisplayRatePeriodMilliseconds = intbuf.getValue();

        if (readBoolean("ShowOnlyMostRecentFrame", boolbuf))
            settings.showOnlyMostRecentFrame = boolbuf.getValue();

        // The resolution is applied only when both numbers parse and are positive. Any bad text,
        // such as "1920" or "0x0", leaves width and height at their defaults of 0. Fresh holders
        // are used, so a failed parse cannot pick up an earlier value from intbuf.
        if (readString("SessionResolution", strbuf) && strbuf.getValue() != null)
        {
            // attempt to parse session resolution
            ValueHolder<Integer> widthbuf = new ValueHolder<Integer>();
            ValueHolder<Integer> heightbuf = new ValueHolder<Integer>();
            if(parseSessionResolution(strbuf.getValue(), widthbuf, heightbuf))
            {
                settings.sessionResolutionWidth = widthbuf.getValue();
                settings.sessionResolutionHeight = heightbuf.getValue();
            }
        }

        // ScreenLayout and MaxTextureSize default to 0 when their keys are absent.
        if (readNonNegativeInt("ScreenLayout", intbuf))
            settings.screenLayout = intbuf.getValue();

        if (readNonNegativeInt("MaxTextureSize", intbuf))
            settings.maxTextureSize = intbuf.getValue();

        if (readBoolean("PanicOnNonFatalError", boolbuf))
            settings.panicOnNonFatalError = boolbuf.getValue();

        if (readBoolean("ShowCaptureButton", boolbuf))
            settings.showCaptureButton = boolbuf.getValue();

        if (readBoolean("ShowPauseAndStepButtons", boolbuf))
            settings.showPauseAndStepButtons = boolbuf.getValue();

        if (readBoolean("ShowRgbAndYuvButtons", boolbuf))
            settings.showRgbAndYuvButtons = boolbuf.getValue();

        if (readNonNegativeInt("H264MinimumCores", intbuf))
            settings.h264MinimumCores = intbuf.getValue();

        if (readString("RenderWithOpenGL", strbuf) && strbuf.getValue() != null)
            for(UseFeature value : UseFeature.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.renderWithOpenGL = value;
                    break;
                }

        if (readBoolean("OpenGLContinuousRendering", boolbuf))
            settings.openGLContinuousRendering = boolbuf.getValue();

        if (readString("OpenGlDebugging", strbuf) && strbuf.getValue() != null)
            for(OpenGlDebugging value : OpenGlDebugging.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.openGlDebugging = value;
                    break;
                }

        if (readBoolean("OpenGlFinish", boolbuf))
            settings.openGlFinish = boolbuf.getValue();

        if (readHexInt("OpenGlClearColorArgb", intbuf))
            settings.openGlClearColorArgb = intbuf.getValue();

        if (readBoolean("LingerOnDisconnect", boolbuf))
            settings.lingerOnDisconnect = boolbuf.getValue();

        if (readBoolean("ReducerEnabled", boolbuf))
            settings.reducerEnabled = boolbuf.getValue();

        if (readString("SmallFrameSize", strbuf) && strbuf.getValue() != null)
            for(UseFeature value : UseFeature.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.smallFrameSize = value;
                    break;
                }

        if (readString("TextTracking", strbuf) && strbuf.getValue() != null)
            for(UseFeature value : UseFeature.values())
                if(strbuf.getValue().equalsIgnoreCase(value.toString()))
                {
                    settings.textTracking = value;
                    break;
                }

        if (readBoolean("AlwaysShowMousePointerButton", boolbuf))
            settings.alwaysShowMousePointerButton = boolbuf.getValue();

        // These click counts and periods use readInt, not the readNonNegativeInt used for most
        // integer keys above; crashTestClickCount starts at -1 in Settings.
        if (readInt("StatsDisplayTwPointerButtonClickCount", intbuf))
            settings.statsDisplayTwPointerButtonClickCount = intbuf.getValue();

        if (readInt("StatsDisplayTwPointerButtonClickPeriodMilliseconds", intbuf))
            settings.statsDisplayTwPointerButtonClickPeriodMilliseconds = intbuf.getValue();

        if (readInt("CrashTestClickCount", intbuf))
            settings.crashTestClickCount = intbuf.getValue();

        if (readInt("CrashTestClickPeriodMilliseconds", intbuf))
            settings.crashTestClickPeriodMilliseconds = intbuf.getValue();

        if (readBoolean("StatsDisplayAtLaunch", boolbuf))
            settings.statsDisplayAtLaunch = boolbuf.getValue();

        if (readBoolean("AllowDeviceManagement", boolbuf))
            settings.allowDeviceManagement = boolbuf.getValue();

        if (readInt("SslSdkProtocolNumber", intbuf))
            settings.sslSdkProtocolNumber = intbuf.getValue();

        if (readBoolean("MultiDomain", boolbuf))
            settings.multiDomain = boolbuf.getValue();

        if (readBoolean("SeamlessDisplaySize", boolbuf))
            settings.seamlessDisplaySize = boolbuf.getValue();

        if (readBoolean("SslSdkDebug", boolbuf))
            settings.sslSdkDebug = boolbuf.getValue();

        if (readBoolean("NativeStack", boolbuf))
            settings.nativeStack = boolbuf.getValue();

        if (readBoolean("UseSystemPointers", boolbuf))
            settings.useSystemPointers = boolbuf.getValue();

        if (readBoolean("UseLegacyExpanderReducer", boolbuf))
            settings.useLegacyExpanderReducer = boolbuf.getValue();

        // FileLogger, WipeToken and TokenLifeSpan have no Settings initialiser, so without their
        // keys they stay at the Java defaults: false, false and 0.
        if(readBoolean("FileLogger", boolbuf))
            settings.fileLogger = boolbuf.getValue();
        if(readBoolean("WipeToken",boolbuf))
            settings.wipeToken = boolbuf.getValue();
        if(readInt("TokenLifeSpan", intbuf))
            settings.tokenLifeSpan = intbuf.getValue();
        // RenderPremultiplied is exposed through getRenderSetting, not a getter named after the
        // key.
        if (readBoolean("RenderPremultiplied", boolbuf))
            settings.renderPremultiplied = boolbuf.getValue();
        if (readInt("GestureThreshold", intbuf))
            settings.gestureThreshold = intbuf.getValue();
        if (readBoolean("GesturePromptDisabled", boolbuf))
            settings.gesturePromptDisabled = boolbuf.getValue();

        // This single write to the volatile field publishes the finished object: a thread that
        // calls getSettings afterwards sees every field assigned above. Code still holding the
        // previous Settings keeps that object, which is not changed here.
        this.settings = settings;
    }

    /**
     * Builds multi-line text with one "Name: value" line per listed setting, in a fixed order that
     * differs from the parse order. Settings not listed here, such as the webcam values, are not
     * printed, so a new setting shows up only if a line is added for it.
     */
    public String describe()
    {
        StringBuffer sb = new StringBuffer();
                        sb.append("TraceFile: " + settings.traceFile);
        sb.append("\nWaitForDebugger: " + settings.waitForDebugger);
        sb.append("\nHideInSessionMenu: " + settings.hideInSessionMenu);
        sb.append("\nHideAndroidNotifyBar: " + settings.hideAndroidNotifyBar);
        sb.append("\nHangeulKeyScanCode: " + settings.hangeulKeyScanCode);
        // %016x pads the long to 16 lowercase hex digits, giving a fixed-width field whatever the
        // value.
        sb.append("\nClassesToLog: 0x" + String.format("%016x", settings.classesToLog));
        // The numeric level is printed, not loggingLevelName, so the default "error" shows as 6
        // and "silent" as 8.
        sb.append("\nLoggingLevel: " + settings.loggingLevel);
        sb.append("\nThinwireMode: ");
        // A null or empty list prints " (empty)" after the label, giving two spaces. Otherwise
        // entries are joined with ", " in list order, as in "ThinwireMode: H264, CONVENTIONAL".
        // get(i) walks the LinkedList each time, but these lists hold at most one entry per enum
        // constant.
        if((settings.thinwireModes == null) || (settings.thinwireModes.size() < 1))
            sb.append(" (empty)");
        else
            for(int i = 0; i < settings.thinwireModes.size(); i++)
            {
                if(i > 0)
                    sb.append(", ");

                sb.append(settings.thinwireModes.get(i));
            }
        sb.append("\nH264ThinwireDecoders: ");
        if((settings.h264Decoders == null) || (settings.h264Decoders.size() < 1))
            sb.append(" (empty)");
        else
            for(int i = 0; i < settings.h264Decoders.size(); i++)
            {
                if(i > 0)
                    sb.append(", ");

                sb.append(settings.h264Decoders.get(i));
            }
        sb.append("\nH264ThinwireColorSpaceConverters: ");
        if((settings.h264ColorSpaceConverters == null) || (settings.h264ColorSpaceConverters.size() < 1))
            sb.append(" (empty)");
        else
            for(int i = 0; i < settings.h264ColorSpaceConverters.size(); i++)
            {
                if(i > 0)
                    sb.append(", ");

                sb.append(settings.h264ColorSpaceConverters.get(i));
            }
        sb.append("\nDumpH264Nalus: " + settings.dumpH264Nalus);
        sb.append("\nDumpH264Yuv: " + settings.dumpH264Yuv);
        sb.append("\nDumpH264Bgra: " + settings.dumpH264Bgra);
        sb.append("\nDumpLvb: " + settings.dumpLvb);
        sb.append("\nDumpTwBitmaps: " + settings.dumpTwBitmaps);
        sb.append("\nDumpTwBitmapsCompressed: " + settings.dumpTwBitmapsCompressed);
        sb.append("\nDumpCurrentSessionImage: " + settings.dumpCurrentSessionImage);
        sb.append("\nDumpImagesAtSessionLaunch: " + settings.dumpImagesAtSessionLaunch);
        sb.append("\nTryAgainBehavior: " + settings.tryAgainBehavior);
        sb.append("\nRenderTimeoutInitial: " + settings.renderTimeoutInitial);
        sb.append("\nRenderTimeoutSubsequent: " + settings.renderTimeoutSubsequent);
        sb.append("\nRenderTimeoutDrain: " + settings.renderTimeoutDrain);
        sb.append("\nDoubleBufferTw: " + settings.doubleBufferTw);
        sb.append("\nTwBitmaps: " + settings.twBitmapsBehavior);
        sb.append("\nTwBitmapsOutlineColorArgb: 0x" + String.format("%08x", settings.twBitmapsOutlineColorArgb));
        sb.append("\nTwBitmapsOutlineWidth: " + settings.twBitmapsOutlineWidth);
        sb.append("\nMediaCodecDecoderChoice: " + settings.mediaCodecDecoderChoice);
        sb.append("\nMediaCodecDecoderName: " + settings.mediaCodecDecoderName);
        sb.append("\nMediaCodecBehaviorBuffering: " + settings.mediaCodecBehaviorBuffering);
        sb.append("\nMediaCodecBehaviorStretching: " + settings.mediaCodecBehaviorStretching);
        sb.append("\nDrawTopDenominator: " + settings.drawTopDenominator);
        sb.append("\nForceServerToClientBandwidthEstimate: " + settings.forceServerToClientBandwidthEstimate);
        sb.append("\nNonGlDirtyRects: " + settings.nonGlDirtyRects);
        sb.append("\nNonGlDirtyRectsHorizontalResolution: " + settings.nonGlDirtyRectsHorizontalResolution);
        sb.append("\nNonGlDirtyRectsVerticalResolution: " + settings.nonGlDirtyRectsVerticalResolution);
        sb.append("\nGlH264DirtyRects: " + settings.glH264DirtyRects);
        sb.append("\nGlH264DirtyRectsHorizontalResolution: " + settings.glH264DirtyRectsHorizontalResolution);
        sb.append("\nGlH264DirtyRectsVerticalResolution: " + settings.glH264DirtyRectsVerticalResolution);
        sb.append("\nGlOverlayDirtyRects: " + settings.glOverlayDirtyRects);
        sb.append("\nGlOverlayDirtyRectsHorizontalResolution: " + settings.glOverlayDirtyRectsHorizontalResolution);
        sb.append("\nGlOverlayDirtyRectsVerticalResolution: " + settings.glOverlayDirtyRectsVerticalResolution);
        sb.append("\nFullRepaintPeriodInMilliseconds: " + settings.fullRepaintPeriodInMilliseconds);
        sb.append("\nHardwareAcceleration: " + settings.hardwareAcceleration);
        sb.append("\nOutlineDirtyRects: " + settings.outlineDirtyRects);
        sb.append("\nOutlineDirtyRectsColorArgb: 0x" + String.format("%08x", settings.outlineDirtyRectsColorArgb));
        sb.append("\nOutlineDirtyRectsThickness: " + settings.outlineDirtyRectsThickness);
        sb.append("\nKeepLvbCurrent: " + settings.keepLvbCurrent);
        sb.append("\nStatsDisplayTw: " + settings.statsDisplayTw);
        sb.append("\nStatsDisplayOpenGl: " + settings.statsDisplayOpenGl);
        sb.append("\nStatsDisplayUpdatePeriodMilliseconds: " + settings.statsDisplayUpdatePeriodMilliseconds);
        sb.append("\nStatsDisplayRatePeriodMilliseconds: " + settings.statsDisplayRatePeriodMilliseconds);
        sb.append("\nShowOnlyMostRecentFrame: " + settings.showOnlyMostRecentFrame);
        // Printed as width,height, so the default shows as 0,0 and "1920x1080" in the file shows
        // as 1920,1080.
        sb.append("\nSessionResolution: " + settings.sessionResolutionWidth + "," + settings.sessionResolutionHeight);
        sb.append("\nMaxTextureSize: " + settings.maxTextureSize);
        sb.append("\nPanicOnNonFatalError: " + settings.panicOnNonFatalError);
        sb.append("\nShowCaptureButton: " + settings.showCaptureButton);
        sb.append("\nShowPauseAndStepButtons: " + settings.showPauseAndStepButtons);
        sb.append("\nShowRgbAndYuvButtons: " + settings.showRgbAndYuvButtons);
        sb.append("\nH264MinimumCores: " + settings.h264MinimumCores);
        sb.append("\nRenderWithOpenGL: " + settings.renderWithOpenGL);
        sb.append("\nOpenGLContinuousRendering: " + settings.openGLContinuousRendering);
        sb.append("\nOpenGlDebugging: " + settings.openGlDebugging);
        sb.append("\nOpenGlFinish: " + settings.openGlFinish);
        // The default of 0 prints as 0x00000000.
        sb.append("\nOpenGlClearColorArgb: 0x" + String.format("%08x", settings.openGlClearColorArgb));
        sb.append("\nLingerOnDisconnect: " + settings.lingerOnDisconnect);
        sb.append("\nReducerEnabled: " + settings.reducerEnabled);
        sb.append("\nSmallFrameSize: " + settings.smallFrameSize);
        sb.append("\nTextTracking: " + settings.textTracking);
        sb.append("\nStatsDisplayTwPointerButtonClickCount: " + settings.statsDisplayTwPointerButtonClickCount);
        sb.append("\nStatsDisplayTwPointerButtonClickPeriodMilliseconds: " + settings.statsDisplayTwPointerButtonClickPeriodMilliseconds);
        sb.append("\nStatsDisplayAtLaunch: " + settings.statsDisplayAtLaunch);
        sb.append("\nAlwaysShowMousePointerButton: " + settings.alwaysShowMousePointerButton);
        sb.append("\nAllowDeviceManagement: " + settings.allowDeviceManagement);
        sb.append("\nUseLegacyExpanderReducer: " + settings.useLegacyExpanderReducer);
        sb.append("\nFileLogger: " + settings.fileLogger);
        sb.append("\nScreenLayout: "+settings.screenLayout);

        return sb.toString();
    }

    /**
     * Values for the ThinwireMode key; the constant names themselves are the accepted spellings,
     * in any letter case.
     */
    public enum TwMode
    {
        NONE,
        CONVENTIONAL,
        H264,
        H264_PLUS_LOSSLESS_OVERLAYS
    }
    /**
     * Unlike the other enums its constants are in mixed case, but lookups ignore case, so the file
     * may spell them either way.
     */
    public enum TryAgainBehavior
    {
        Retry,
        Return,
        AllowBuffer
    }
    public enum TwBitmapsBehavior
    {
        SHOW,
        DROP,
        OUTLINE,
        TEST
    }
    public enum MediaCodecDecoderChoice
    {
        DEFAULT_ONLY,
        ANY,
        BY_NAME
    }
    public enum MediaCodecBehavior
    {
        TRUE,
        FALSE,
        PROBE_ONCE,
        PROBE_ALWAYS
    }
    /**
     * Shared by the three dirty-rectangle keys. The defaults are ORDERED_RECTS for the non-GL and
     * GL H264 groups and VERTICAL_SPANS for GL overlays.
     */
    public enum DirtyRectsBehavior
    {
        NONE,
        IGNORE,
        GRID,
        ORDERED_RECTS,
        BOUNDING,
        VERTICAL_SPANS
    }
    /**
     * Only OFF makes isHardwareAccelerationEnabled return false; ON, DEFAULT and VERSION all count
     * as enabled there.
     */
    public enum HardwareAcceleration
    {
        ON,
        OFF,
        DEFAULT,
        VERSION
    }
    public enum StatsDisplay
    {
        OFF,
        TEMPORARY,
        PERMANENT
    }
    /**
     * Tri-state used by DoubleBufferTw, RenderWithOpenGL, SmallFrameSize and TextTracking, each
     * defaulting to TRY.
     */
    public enum UseFeature
    {
        ALWAYS,
        NEVER,
        TRY
    }
    public enum OpenGlDebugging
    {
        OFF,
        ON_NO_TRACING,
        ON_PARTIAL_TRACING,
        ON_FULL_TRACING
    }

    // Values read from the configuration file, with their defaults.
    public static class Settings
    {
		/**
		 * multiDomain and seamlessDisplaySize have no initialiser, so each starts as false until
		 * its key reads successfully.
		 */
		private boolean	multiDomain;
        private boolean seamlessDisplaySize;
        private String traceFile = null;
        private boolean waitForDebugger = false;
        /**
         * hideInSessionMenu and hideAndroidNotifyBar are boxed Booleans, but their getters return
         * boolean and unbox them on each call.
         */
        private Boolean hideInSessionMenu = false;
        private Boolean hideAndroidNotifyBar = false;
        private int hangeulKeyScanCode = 0;
        private long classesToLog = 0;
        private int loggingLevel = Log.ERROR;
        private String loggingLevelName ="error";
        /**
         * The three list defaults reference the shared static lists, so every Settings that keeps
         * a default holds the same list object as the others.
         */
        private List<TwMode> thinwireModes = defaultTwModes;
        private List<H264ToArgbDecoder.H264DecoderType> h264Decoders = defaultDecoders;
        private List<H264ToArgbDecoder.H264Csc> h264ColorSpaceConverters = defaultColorSpaceConverters;
        private String dumpH264Nalus = null;
        private String dumpH264Yuv = null;
        private String dumpH264Bgra = null;
        private String dumpLvb = null;
        private String dumpTwBitmaps = null;
        private String dumpTwBitmapsCompressed = null;
        private String dumpCurrentSessionImage = null;
        private Boolean dumpImagesAtSessionLaunch = false;
        private TryAgainBehavior tryAgainBehavior = TryAgainBehavior.Retry;
        private int renderTimeoutInitial = -1;
        private int renderTimeoutSubsequent = 0;
        private int renderTimeoutDrain = 0;
        private UseFeature doubleBufferTw = UseFeature.TRY;
        private TwBitmapsBehavior twBitmapsBehavior = TwBitmapsBehavior.SHOW;
        private int twBitmapsOutlineColorArgb = 0xFFFF0000;
        private int twBitmapsOutlineWidth = 3;
        private MediaCodecDecoderChoice mediaCodecDecoderChoice = MediaCodecDecoderChoice.DEFAULT_ONLY;
        private String mediaCodecDecoderName = null;
        private MediaCodecBehavior mediaCodecBehaviorBuffering = MediaCodecBehavior.PROBE_ONCE;
        private MediaCodecBehavior mediaCodecBehaviorStretching = MediaCodecBehavior.PROBE_ONCE;
        private int drawTopDenominator = 1;
        private int forceServerToClientBandwidthEstimate = 0;
        private DirtyRectsBehavior nonGlDirtyRects = DirtyRectsBehavior.ORDERED_RECTS;
        private int nonGlDirtyRectsHorizontalResolution = 32;
        private int nonGlDirtyRectsVerticalResolution = 32;
        private DirtyRectsBehavior glH264DirtyRects = DirtyRectsBehavior.ORDERED_RECTS;
        private int glH264DirtyRectsHorizontalResolution = 32;
        private int glH264DirtyRectsVerticalResolution = 32;
        private DirtyRectsBehavior glOverlayDirtyRects = DirtyRectsBehavior.VERTICAL_SPANS;
        /**
         * Overlay dirty rectangles default to a resolution of 1 by 1, against 32 by 32 for the
         * non-GL and GL H264 groups.
         */
        private int glOverlayDirtyRectsHorizontalResolution = 1;
        private int glOverlayDirtyRectsVerticalResolution = 1;
        private int fullRepaintPeriodInMilliseconds = 1000;
        private HardwareAcceleration hardwareAcceleration = HardwareAcceleration.DEFAULT;
        private boolean outlineDirtyRects = false;
        private int outlineDirtyRectsColorArgb = 0xFF00FF00;
        private int outlineDirtyRectsThickness = 3;
        private boolean keepLvbCurrent = true;
        private StatsDisplay statsDisplayTw = StatsDisplay.TEMPORARY;
        private StatsDisplay statsDisplayOpenGl = StatsDisplay.OFF;
        private int statsDisplayUpdatePeriodMilliseconds = 1000;
        private int statsDisplayRatePeriodMilliseconds = 1000;
        private boolean showOnlyMostRecentFrame = true;
        private int sessionResolutionWidth = 0;
        private int sessionResolutionHeight = 0;
        private int screenLayout = 0;
        private int maxTextureSize = 0;
        private boolean panicOnNonFatalError = false;
        private boolean showCaptureButton = false;
        private boolean showPauseAndStepButtons = false;
        private boolean showRgbAndYuvButtons = false;
        private int h264MinimumCores = 2;
        private UseFeature renderWithOpenGL = UseFeature.TRY;
        private boolean openGLContinuousRendering = false;
        private OpenGlDebugging openGlDebugging = OpenGlDebugging.OFF;
        private boolean openGlFinish = false;
        private int openGlClearColorArgb = 0;
        private boolean lingerOnDisconnect = false;
        private boolean reducerEnabled = true;
        private UseFeature smallFrameSize = UseFeature.TRY;
        private UseFeature textTracking = UseFeature.TRY;
        private int statsDisplayTwPointerButtonClickCount = 4;
        private int statsDisplayTwPointerButtonClickPeriodMilliseconds = 2000;
        /**
         * crashTestClickCount is the only click count that starts negative, at -1; the
         * stats-display count starts at 4.
         */
        private int crashTestClickCount = -1;
        private int crashTestClickPeriodMilliseconds = 2000;
        private boolean statsDisplayAtLaunch = false;
        private boolean alwaysShowMousePointerButton = false;
        private boolean allowDeviceManagement = false;
        private int sslSdkProtocolNumber = 0;
        private boolean sslSdkDebug = false;
        private boolean nativeStack = false;
        private boolean useSystemPointers = false;
        private boolean useLegacyExpanderReducer = false;
        private boolean fileLogger;
        private boolean wipeToken;
        private int tokenLifeSpan;
        private int webcamBitRate = 250000;
        private int webcamWidth = 640;
        private int webcamHeight = 480;
        private int webcamFrameRate = 20;
        private boolean renderPremultiplied = false;
        private int gestureThreshold = 10;
        private boolean gesturePromptDisabled = false;

        public boolean getKeepLvbCurrent() { return keepLvbCurrent; }
        public boolean getLingerOnDisconnect() { return lingerOnDisconnect; }
        public int getLoggingLevel() { return loggingLevel; }
        public String getLoggingLevelName(){ return loggingLevelName; }
        public int getMaxTextureSize() { return maxTextureSize; }
        public MediaCodecBehavior getMediaCodecBehaviorBuffering() { return mediaCodecBehaviorBuffering; }
        public MediaCodecBehavior getMediaCodecBehaviorStretching() { return mediaCodecBehaviorStretching; }
        public MediaCodecDecoderChoice getMediaCodecDecoderChoice() { return mediaCodecDecoderChoice; }
        public String getMediaCodecDecoderName() { return mediaCodecDecoderName; }
        public boolean getNativeStack() { return nativeStack; }
        public DirtyRectsBehavior getNonGlDirtyRects() { return nonGlDirtyRects; }
        public int getNonGlDirtyRectsHorizontalResolution() { return nonGlDirtyRectsHorizontalResolution; }
        public int getNonGlDirtyRectsVerticalResolution() { return nonGlDirtyRectsVerticalResolution; }
        public boolean getHideAndroidNotifyBar() { return hideAndroidNotifyBar; }
        public boolean getOpenGLContinuousRendering() { return openGLContinuousRendering; }
        public boolean getHideInSessionMenu() { return hideInSessionMenu; }
        public int getOpenGlClearColorArgb() { return openGlClearColorArgb; }
        public boolean getWipeToken() { return wipeToken; }
        public OpenGlDebugging getOpenGlDebugging() { return openGlDebugging; }
        public boolean getOutlineDirtyRects() { return outlineDirtyRects; }
        public int getOutlineDirtyRectsColorArgb() { return outlineDirtyRectsColorArgb; }
        public int getOutlineDirtyRectsThickness() { return outlineDirtyRectsThickness; }
        public boolean getPanicOnNonFatalError() { return panicOnNonFatalError; }
        public boolean getReducerEnabled() { return reducerEnabled; }
        public UseFeature getRenderWithOpenGL() { return renderWithOpenGL; }
        public int getScreenLayout() { return screenLayout; }
        public int getSessionResolutionHeight() { return sessionResolutionHeight; }
        public int getSessionResolutionWidth() { return sessionResolutionWidth; }
        public boolean getShowCaptureButton() { return showCaptureButton; }
        public long getClassesToLog() { return classesToLog; }
        public boolean getShowOnlyMostRecentFrame() { return showOnlyMostRecentFrame; }
        public int getCrashTestClickCount() { return crashTestClickCount; }
        public boolean getShowPauseAndStepButtons() { return showPauseAndStepButtons; }
        public int getCrashTestClickPeriodMilliseconds() { return crashTestClickPeriodMilliseconds; }
        public boolean getShowRgbAndYuvButtons() { return showRgbAndYuvButtons; }
        public boolean getSslSdkDebug() { return sslSdkDebug; }
        public UseFeature getSmallFrameSize() { return smallFrameSize; }
        public UseFeature getDoubleBufferTw() { return doubleBufferTw; }
        public int getSslSdkProtocolNumber() { return sslSdkProtocolNumber; }
        public String getDumpCurrentSessionImage() { return dumpCurrentSessionImage; }
        public boolean getStatsDisplayAtLaunch() { return statsDisplayAtLaunch; }
        public String getDumpH264Bgra() { return dumpH264Bgra; }
        public StatsDisplay getStatsDisplayOpenGl() { return statsDisplayOpenGl; }
        public String getDumpH264Nalus() { return dumpH264Nalus; }
        public int getStatsDisplayRatePeriodMilliseconds() { return statsDisplayRatePeriodMilliseconds; }
        public String getDumpH264Yuv() { return dumpH264Yuv; }
        public StatsDisplay getStatsDisplayTw() { return statsDisplayTw; }
        public Boolean getDumpImagesAtSessionLaunch() { return dumpImagesAtSessionLaunch; }
        public int getStatsDisplayTwPointerButtonClickCount() { return statsDisplayTwPointerButtonClickCount; }
        public String getDumpLvb() { return dumpLvb; }
        public int getStatsDisplayTwPointerButtonClickPeriodMilliseconds() { return statsDisplayTwPointerButtonClickPeriodMilliseconds; }
        public String getDumpTwBitmaps() { return dumpTwBitmaps; }
        public int getStatsDisplayUpdatePeriodMilliseconds() { return statsDisplayUpdatePeriodMilliseconds; }
        public String getDumpTwBitmapsCompressed() { return dumpTwBitmapsCompressed; }
        public UseFeature getTextTracking() { return textTracking; }
        public int getForceServerToClientBandwidthEstimate() { return forceServerToClientBandwidthEstimate; }
        public TwBitmapsBehavior getTwBitmaps() { return twBitmapsBehavior; }
        public int getFullRepaintPeriodInMilliseconds() { return fullRepaintPeriodInMilliseconds; }
        public int getTwBitmapsOutlineColorArgb() { return twBitmapsOutlineColorArgb; }
        public DirtyRectsBehavior getGlH264DirtyRects() { return glH264DirtyRects; }
        public int getTwBitmapsOutlineWidth() { return twBitmapsOutlineWidth; }
        public int getGlH264DirtyRectsHorizontalResolution() { return glH264DirtyRectsHorizontalResolution; }
        /**
         * Returns the list object itself. When no ThinwireMode entry parsed, this is the shared
         * static default, so callers must leave it unmodified to keep other snapshots intact.
         */
        public List<TwMode> getThinwireModes() { return thinwireModes; }
        public int getGlH264DirtyRectsVerticalResolution() { return glH264DirtyRectsVerticalResolution; }
        public boolean getUseLegacyExpanderReducer() { return useLegacyExpanderReducer; }
        public DirtyRectsBehavior getGlOverlayDirtyRects() { return glOverlayDirtyRects; }
        public boolean getUseSystemPointers() { return useSystemPointers; }
        public int getGlOverlayDirtyRectsHorizontalResolution() { return glOverlayDirtyRectsHorizontalResolution; }
        public boolean getWaitForDebugger() { return waitForDebugger; }
        public int getGlOverlayDirtyRectsVerticalResolution() { return glOverlayDirtyRectsVerticalResolution; }
        public boolean getFileLogger() { return fileLogger; }
        /**
         * Returns the stored list directly, like getThinwireModes, and the same sharing applies to
         * the default colour-space converter list.
         */
        public List<H264ToArgbDecoder.H264Csc> getH264ColorSpaceConverters() { return h264ColorSpaceConverters; }
        public List<H264ToArgbDecoder.H264DecoderType> getH264Decoders() { return h264Decoders; }
        public int getH264MinimumCores() { return h264MinimumCores; }
        public int getHangeulKeyScanCode() { return hangeulKeyScanCode; }
        public HardwareAcceleration getHardwareAcceleration() { return hardwareAcceleration; }
        public int getWebcamBitRate() { return webcamBitRate; }
        public int getWebcamHeight() { return webcamHeight; }
        public int getWebcamWidth() { return webcamWidth; }
        public int getWebcamFrameRate() { return webcamFrameRate; }
        /** The stats and graph overlays show from the session's first layout on. */
        public boolean shouldNotifyLayout() { return statsDisplayAtLaunch; }
        /** Only an explicit OFF turns hardware acceleration off. */
        public boolean isHardwareAccelerationEnabled() { return hardwareAcceleration != HardwareAcceleration.OFF; }
        /** Whether the render layer takes its frames as premultiplied alpha. */
        public boolean getRenderSetting() { return renderPremultiplied; }
        /**
         * gestureThreshold is read with readInt and defaults to 10.
         */
        public int getGestureThreshold() { return gestureThreshold; }
        public boolean isGesturePromptDisabled() { return gesturePromptDisabled; }
    }
    /**
     * volatile, so a Settings assigned by onConfigLoaded on one thread is seen whole by
     * getSettings callers on another. The constructor sets it first, and each load replaces it.
     */
    private volatile Settings settings;
    /**
     * Returns the current snapshot. A caller that needs values from several getters to agree
     * should call this once and keep the reference, since a reload can replace the field between
     * two calls.
     */
    public Settings getSettings()
    {
        return settings;
    }
}
