/*
 * Collects session statistics and settings and formats them as the header text of a draggable
 * diagnostic overlay. The add and record methods update the traffic and frame counters, but only
 * while autoInit is set or the overlay is visible. Most setters also clear the inherited paused
 * flag. initialize starts a new counting period: it rebuilds the rate windows, zeroes the counters
 * and saves the latest frame counts as a baseline. reset clears only the reported configuration.
 * getHeaderText reads all of this state each time it is called.
 */
package com.pelvaro.hdx.client.gui;

import android.app.Activity;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.hdx.client.DeviceIdHolder;
import com.pelvaro.hdx.client.util.SampleCountWindow;
import com.pelvaro.hdx.client.util.SlidingSumWindow;

import java.util.LinkedList;
import java.util.List;

import preferences.PreferenceAccess;

/**
 * Provides a diagnostic statistics display for a GUI session.
 */
public class SessionStatsOverlay extends DraggableStatsOverlay {
    /**
     * Rate windows sized by pollCount. initialize creates them, and getHeaderText reads them for
     * the fps and bps figures.
     */
    private SampleCountWindow drawFpsCounter;
    private SampleCountWindow receiveFpsCounter;
    private SlidingSumWindow sendRate;
    private SlidingSumWindow receiveRate;
    /**
     * Totals counted since the last initialize.
     */
    private long bytesSent;
    private long bytesReceived;
    private int framesDrawn;

    /**
     * Frame counts saved at the last initialize. The header subtracts them so that totals start
     * from that point.
     */
    private TwTwoDriver.FrameCounts baselineFrameCounts;

    private int thinwireProfile;
    private H264ToArgbDecoder.H264DecoderType decoderType;
    private H264ToArgbDecoder.H264Csc h264Csc;
    private String decoderDetail;
    private boolean doubleBuffered;
    private boolean useOpenGl;
    private boolean continuousRendering;
    private boolean textTracking;

    private int viewWidth;
    private int viewHeight;
    private Rect visibleRect;

    private int sessionWidth;
    private int sessionHeight;

    private long startTimeNanos;
    /**
     * In bits per second. -1 means no estimate has arrived yet and hides the bandwidth lines.
     */
    private int bandwidthEstimate = -1;
    private int forcedBandwidth;
    /**
     * The latest counts handed to recordFrame. It is null until then, which hides the frame
     * section.
     */
    private TwTwoDriver.FrameCounts frameCounts;
    private List<String> extraLines;
    private int javaMemoryPreference;

    /**
     * Create a new stats display.
     *
     * @param ctx activity used for reading preferences
     * @param autoInit whether to display stats from beginning of session
     *                 without further control from the app.
     */
    public SessionStatsOverlay(Activity ctx, int numStats, int pollMs,
                               boolean autoInit) {
        super(ctx, numStats, pollMs, autoInit,
                android.graphics.Color.BLACK, android.graphics.Color.WHITE);
        // Read only once, here, so a later change to the preference is not shown by this overlay.
        javaMemoryPreference = PreferenceAccess.getInstance(ctx).getJavaMemorySize();
        baselineFrameCounts = new TwTwoDriver.FrameCounts();
        // reset sets the session size to -1, which keeps the resolution lines hidden until
        // setSessionSize gives a positive width. It also creates the visibleRect that
        // setVisibleRect writes into.
        reset();
        DeviceIdHolder.getInstance().initDeviceId(ctx.getApplicationContext());
    }

    /**
     * Indicate which thinwire profile string to display when updating.
     */
    public void setTwProfile(int profile) {
        this.thinwireProfile = profile;
    }

    /**
     * Indicate that one or more extra lines of text should be displayed.
     *
     * @param extras a list of strings (lines of text to be displayed).
     */
    public void setReasonsH264NotUsed(List<String> extras) {
        if (extras != null) {
            // Copy the list so that it is treated as immutable from here on.
            this.extraLines = new LinkedList<String>(extras);
        } else {
            this.extraLines = null;
        }
    }

    public void setUseOpenGl(boolean use) {
        paused = false;
        useOpenGl = use;
    }

    public void setViewSize(int width, int height) {
        paused = false;
        viewWidth = width;
        viewHeight = height;
    }

    public void setVisibleRect(ViewportInfo.ImmutableRect rect) {
        paused = false;
        // Copies the coordinates into the overlay's own Rect instead of keeping the caller's rect.
        visibleRect.set(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    protected String getHeaderText() {
        StringBuilder sb = new StringBuilder();
        // Whole seconds by integer division: 90,700,000,000 ns elapsed prints as 90.
        sb.append("Stats session: " + ((System.nanoTime() - startTimeNanos)
                / 1000000000) + " seconds");
        if (autoInit) {
            sb.append(" (start of session)");
        }

        if (sessionWidth > 0) {
            sb.append("\nSession resolution: ").append(sessionWidth)
                    .append('x').append(sessionHeight)
                    .append("\n  View resolution: ").append(viewWidth)
                    .append('x').append(viewHeight);

            if (useOpenGl) {
                // Printed as the two corners followed by the size, for example 0,0-1280,720
                // [1280x720].
                sb.append("\n  Visible: ")
                        .append(visibleRect.left).append(',')
                        .append(visibleRect.top).append('-')
                        .append(visibleRect.right).append(',')
                        .append(visibleRect.bottom)
                        .append(" [")
                        .append(visibleRect.right - visibleRect.left)
                        .append('x')
                        .append(visibleRect.bottom - visibleRect.top)
                        .append("]");
            }
        }

        // Rates are multiplied by 8 so that the byte samples print as bits per second.
        sb.append("\nICA bytes received: ").append(bytesReceived).append(" (")
                .append(receiveRate.getRate() * 8L).append(" bps)")
                .append("\n          sent: ").append(bytesSent).append(" (")
                .append(sendRate.getRate() * 8L).append(" bps).");

        if (this.bandwidthEstimate != -1) {
            sb.append("\n          S-->C bandwidth estimate: ")
                    .append(bandwidthEstimate)
                    .append(" bits/second");
            // The debug value is shown beside the estimate only when it is positive.
            if (forcedBandwidth > 0) {
                sb.append("\n          (Forcing value: ")
                        .append(forcedBandwidth)
                        .append(" bits/second");
            }
        }

        sb.append("\nThinwire profile: ")
                .append(thinwireProfileName(thinwireProfile));
        if (thinwireProfile == 3) {
            sb.append(textTracking ? " (Text Tracking ON)"
                    : " (Text Tracking OFF)");
        }

        // For most profiles we just pass along the extra lines supplied.
        if (thinwireProfile != 2
                && thinwireProfile != 3
                && extraLines != null) {
            for (String line : extraLines) {
                sb.append("\n  ").append(line);
            }
        }

        if (frameCounts != null) {
            // Each count is the difference from the baseline, so it restarts at zero after
            // initialize.
            sb.append("\nThinwire frames received:")
                    .append("\n  Total: ").append(frameCounts.getTotal()
                    - baselineFrameCounts.getTotal())
                    .append("\n  Non-empty: ").append(
                    frameCounts.getNonEmpty()
                            - baselineFrameCounts.getNonEmpty())
                    .append(" (").append(receiveFpsCounter.getRate())
                    .append(" fps)");

            if (thinwireProfile == 3) {
                // Profile 3 splits the non-empty frames three ways, each shown with its share. For
                // example, 30 H264-only frames out of 120 non-empty frames prints 30 (25 %).
                sb.append("\n  H264 only: ").append(frameCounts.getH264Only()
                        - baselineFrameCounts.getH264Only())
                        .append(" (").append(percent(frameCounts.getH264Only()
                        - baselineFrameCounts.getH264Only(),
                        frameCounts.getNonEmpty()
                        - baselineFrameCounts.getNonEmpty()))
                        .append(" %)")
                        .append("\n  H264+Overlays: ")
                        .append(frameCounts.getH264PlusOverlays()
                                - baselineFrameCounts.getH264PlusOverlays())
                        .append(" (").append(percent(frameCounts
                        .getH264PlusOverlays() - baselineFrameCounts
                        .getH264PlusOverlays(), frameCounts.getNonEmpty()
                        - baselineFrameCounts.getNonEmpty()))
                        .append(" %)")
                        .append("\n  TW Bitmaps only: ")
                        .append(frameCounts.getTwOnly()
                                - baselineFrameCounts.getTwOnly())
                        .append(" (").append(percent(frameCounts.getTwOnly()
                        - baselineFrameCounts.getTwOnly(),
                        frameCounts.getNonEmpty()
                        - baselineFrameCounts.getNonEmpty()))
                        .append(" %)");
            }

            sb.append("\nFrames drawn to screen: ").append(framesDrawn)
                    .append(" (").append(drawFpsCounter.getRate()).append(" fps)");
        }
        if (decoderType != null
                && decoderType != H264ToArgbDecoder.H264DecoderType.NONE) {
            sb.append("\nH264 Decoder: ");
            // The GL-surface decoder prints as MediaCodec; every other type prints its enum name.
            if (decoderType
                    == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE) {
                sb.append("MediaCodec");
            } else {
                sb.append(decoderType);
            }
            // The detail from setMediaCodecName is shown only for the three MediaCodec decoder
            // types.
            if ((decoderType
                    == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_PIXELS
                    || decoderType == H264ToArgbDecoder.H264DecoderType
                    .MEDIA_CODEC_TO_SURFACE_VIEW
                    || decoderType == H264ToArgbDecoder.H264DecoderType
                    .MEDIA_CODEC_TO_GL_SURFACE)
                    && decoderDetail != null) {
                sb.append(" (" + decoderDetail + ")");
            }

            // The colour conversion is shown only when OpenGL is not used for rendering.
            if (!useOpenGl && h264Csc != null
                    && h264Csc != H264ToArgbDecoder.H264Csc.NONE) {
                sb.append(", H264 Csc: ").append(h264Csc);
            }
        }

        sb.append("\nRendering: ");
        if (useOpenGl) {
            sb.append(continuousRendering ? "OpenGL (Continuous)" :
                    "OpenGL (on demand)");
        } else {
            sb.append("ImageView");
        }

        boolean twoDrawFrames;
        // Double buffering is reported only for profile 3, or for profile 2 when the decoder does
        // not draw to a GL surface. For example, doubleBuffered with profile 1 still prints
        // SingleBuffer.
        if (doubleBuffered
                && (thinwireProfile == 3
                || (thinwireProfile == 2 &&
                decoderType !=
                        H264ToArgbDecoder.H264DecoderType
                                .MEDIA_CODEC_TO_GL_SURFACE))) {
            twoDrawFrames = true;
        } else {
            twoDrawFrames = false;
        }
        sb.append(twoDrawFrames ? " (DoubleBuffer)" : " (SingleBuffer)");

        // append name of the device
        sb.append("\nClient name: ").
                append(DeviceIdHolder.getInstance().getDeviceId());

        // append Java memory size
        sb.append("\nJava memory size:").append(javaMemoryPreference)
                .append(" MB");
        return sb.toString();
    }

    /**
     * The division is done in double and 0.5 is added before truncating, so 1 of 3 gives 33 and 2
     * of 3 gives 67. 0 of 0 is NaN, which the cast turns into 0.
     */
    private static int percent(int numerator, int denominator) {
        // Round to nearest integer.
        return (int)((double)numerator / denominator * 100.0 + 0.5);
    }

    @Override
    protected void initialize() {
        // All four windows span pollCount samples and replace any earlier windows.
        receiveFpsCounter = new SampleCountWindow(pollCount);
        drawFpsCounter = new SampleCountWindow(pollCount);
        sendRate = new SlidingSumWindow(pollCount);
        receiveRate = new SlidingSumWindow(pollCount);
        bytesReceived = 0;
        bytesSent = 0;
        framesDrawn = 0;

        // Subtract counts previously received so we can display even a
        // persistent overlay starting with a "reset" of the counts.
        if (frameCounts != null) {
            baselineFrameCounts = new TwTwoDriver.FrameCounts(frameCounts);
        }
        startTimeNanos = System.nanoTime();
    }

    public void addBytesReceived(int num) {
        // Nothing is counted while the overlay is hidden, unless autoInit asked for statistics
        // from the start of the session.
        if (!autoInit && !visible) {
            return;
        }

        paused = false;
        bytesReceived += num;
        receiveRate.addSample(num);
    }

    public void addBytesSent(int num) {
        if (!autoInit && !visible) {
            return;
        }

        paused = false;
        bytesSent += num;
        sendRate.addSample(num);
    }

    public void recordFrameRendered() {
        if (!autoInit && !visible) {
            return;
        }

        // Unlike the other record methods, this one leaves paused unchanged.
        ++framesDrawn;
        drawFpsCounter.prune();
    }

    public void recordFrame(TwTwoDriver.FrameType type,
                                TwTwoDriver.FrameCounts offsetCounts) {
        if (!autoInit && !visible) {
            return;
        }

        paused = false;
        // Frames of type NONE still update frameCounts but are not counted in the receive rate.
        if (type != TwTwoDriver.FrameType.NONE) {
            receiveFpsCounter.prune();
        }
        // Keeps the caller's object itself; initialize later copies it as the baseline.
        this.frameCounts = offsetCounts;
    }

    public void reset() {
        // Clears only the displayed configuration. Counters, view size, bandwidth and the baseline
        // keep their values.
        sessionWidth = -1;
        sessionHeight = -1;
        visibleRect = new Rect();
        thinwireProfile = -1;
        decoderType = null;
        h264Csc = null;
        decoderDetail = null;
        useOpenGl = false;
        continuousRendering = false;
        doubleBuffered = false;
        textTracking = false;
        extraLines = null;
    }

    public void setDoubleBuffered(boolean doubleBuffered) {
        paused = false;
        this.doubleBuffered = doubleBuffered;
    }

    public void setMediaCodecName(String detail) {
        paused = false;
        this.decoderDetail = detail;
    }

    public void setOpenGlContinuous(boolean val) {
        paused = false;
        continuousRendering = val;
    }

    public void setBandwidthEstimate(int bytespersecond,
                                     int originalValueForDebugging) {
        // Stored in bits: 125000 bytes per second becomes 1000000.
        bandwidthEstimate = bytespersecond * 8;
        forcedBandwidth = originalValueForDebugging;
    }

    public void setSessionSize(int width, int height) {
        paused = false;
        sessionWidth = width;
        sessionHeight = height;
    }

    /**
     * @param val whether the current thinwire format supports text tracking
     */
    public void setTextTracking(boolean val) {
        paused = false;
        textTracking = val;
    }

    public void setH264Csc(H264ToArgbDecoder.H264Csc h264Csc) {
        paused = false;
        this.h264Csc = h264Csc;
    }

    public void setH264Decoder(
            H264ToArgbDecoder.H264DecoderType decoderType) {
        paused = false;
        this.decoderType = decoderType;
    }

    private static String thinwireProfileName(int profile) {
        // -1 is the value reset leaves and shows as Unspecified. Any value outside the listed
        // cases prints ???.
        switch (profile) {
            case 1:
                return "Conventional (Compatibility)";
            case 0:
                return "Conventional (Legacy)";
            case 3:
                return "H264 + Lossless Overlays";
            case 2:
                return "H264";
            case -1:
                return "Unspecified";
            default:
                return "???";
        }
    }
}
