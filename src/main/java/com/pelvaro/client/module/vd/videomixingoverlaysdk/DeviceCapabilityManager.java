package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Which H.264 decoder the overlay uses: a hardware one when the device has it, else the first
 * software one.
 */
public final class DeviceCapabilityManager {
    private static final String H264_MIME = "video/avc";

    private DeviceCapabilityManager() {
    }

    /** Name of the decoder to create, or null when the device has no H.264 decoder. */
    public static String getDecoderName() {
        String software = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !supportsH264(info)) {
                continue;
            }
            if (isHardwareDecoder(info.getName())) {
                return info.getName();
            }
            if (software == null) {
                software = info.getName();
            }
        }
        return software;
    }

    public static boolean supportHWDecoding() {
        String name = getDecoderName();
        return name != null && isHardwareDecoder(name);
    }

    /** The platform's own software codecs are named OMX.google.* and c2.android.*. */
    public static boolean isHardwareDecoder(String decoderName) {
        if (decoderName == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.getName().equals(decoderName)) {
                    return info.isHardwareAccelerated();
                }
            }
        }
        return !decoderName.startsWith("OMX.google.") && !decoderName.startsWith("c2.android.");
    }

    private static boolean supportsH264(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (H264_MIME.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
