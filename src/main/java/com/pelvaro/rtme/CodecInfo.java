/*
 * Finds an H.264 encoder once per process and caches the result in static fields. findEncoder
 * walks all codecs and test-configures every AVC encoder at 720p30. It picks a winner by name
 * prefix, as findEncoder's rules describe. The two encoder getters run the search on demand.
 * Hardware decoder availability is never detected here; it is only stored from outside through the
 * setter.
 */
package com.pelvaro.rtme;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

public final class CodecInfo {
    private static final String AVC_MIME = "video/avc";
    private static final String GOOGLE_SOFTWARE_PREFIX = "omx.google.";
    private static final String OMX_PREFIX = "omx.";
    private static final String TAG = "CodecInfo";
    private static String mEncoderName;
    /**
     * Set only when a name was found, so a search that finds nothing is repeated on the next call.
     */
    private static boolean mIsFound = false;
    private static boolean mIsH264HardwareDecoderAvailable = false;
    private static boolean mIsH264HardwareEncoderAvailable = false;

    private static boolean containAVCMimeType(String[] mimeTypes) {
        boolean foundAVC = false;
        // An exact, case-sensitive match against "video/avc".
        for (String mime : mimeTypes) {
            if (mime.equals(AVC_MIME)) {
                foundAVC = true;
                break;
            }
        }
        return foundAVC;
    }

    /**
     * The first working encoder whose name starts with "omx." but not "omx.google." wins at once
     * and counts as hardware. Otherwise a Google software encoder overrides any other name found
     * before it. Example: the order X, omx.google.h264 gives the Google encoder, while
     * omx.google.h264, omx.vendor.avc gives the vendor encoder.
     */
    private static void findEncoder() {
        if (!mIsFound) {
            Log.d(TAG, "Enumerating H.264 encoders...");
            boolean isGoogleDefaultEncoderFound = false;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) {
                    Log.d(TAG, "discarding " + info.getName() + ": not encoder");
                } else if (containAVCMimeType(info.getSupportedTypes())) {
                    String encoderName = info.getName();
                    Log.d(TAG, encoderName);
                    MediaCodec codec = null;
                    try {
                        // Each candidate is created and set to 720p30 to prove it works.
                        codec = MediaCodec.createByCodecName(encoderName);
                        MediaFormat format = new MediaFormat();
                        format.setString("mime", AVC_MIME);
                        format.setInteger("bitrate", 2000000);
                        format.setInteger("width", 1280);
                        format.setInteger("height", 720);
                        // Encoders that reject this planar YUV setup throw CodecException on
                        // configure and are skipped.
                        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                        format.setInteger("frame-rate", 30);
                        format.setInteger("i-frame-interval", 2);
                        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        String lowerName = encoderName.toLowerCase();
                        if (lowerName.startsWith(GOOGLE_SOFTWARE_PREFIX)) {
                            isGoogleDefaultEncoderFound = true;
                            mEncoderName = encoderName;
                        } else if (lowerName.startsWith(OMX_PREFIX)) {
                            mIsH264HardwareEncoderAvailable = true;
                            mEncoderName = encoderName;
                            break;
                        } else if (!isGoogleDefaultEncoderFound) {
                            mEncoderName = encoderName;
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "can't create encoder" + e.getMessage());
                    } catch (MediaCodec.CodecException ex) {
                        Log.w(TAG, "can't configure encoder" + ex.getMessage());
                    } finally {
                        // Each test codec is released whatever the outcome; only its name is kept.
                        if (codec != null) {
                            codec.release();
                        }
                    }
                } else {
                    Log.d(TAG, "discarding " + info.getName() + ": doesn't have video/avc");
                }
            }
            mIsFound = mEncoderName != null && !mEncoderName.isEmpty();
        }
    }

    public static String getDefaultH264EncoderName() {
        findEncoder();
        return mEncoderName;
    }

    /**
     * Returns false until setH264HardwareDecoderAvailable is called.
     */
    public static boolean isH264HardwareDecoderAvailable() {
        return mIsH264HardwareDecoderAvailable;
    }

    public static boolean isH264HardwareEncoderAvailable() {
        findEncoder();
        return mIsH264HardwareEncoderAvailable;
    }

    public static void setH264HardwareDecoderAvailable(boolean isAvailable) {
        mIsH264HardwareDecoderAvailable = isAvailable;
    }
}
