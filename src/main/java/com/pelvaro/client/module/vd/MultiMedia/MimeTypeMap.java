package com.pelvaro.client.module.vd.MultiMedia;

import java.util.Arrays;

/**
 * Maps a stream's media subtype GUID to the MIME type its decoder is created for. Subtypes built
 * from a FOURCC or an audio format tag (xxxxxxxx-0000-0010-8000-00AA00389B71) are recognised by
 * that code; the ones the player decodes are H.264 video, AAC and AMR narrow-band audio.
 */
final class MimeTypeMap {
    private static final byte[] FOURCC_BASE_TAIL =
            Arrays.copyOfRange(ProtocolConstants.Guids.parse("00000000-0000-0010-8000-00AA00389B71"), 4, 16);

    private MimeTypeMap() {
    }

    /** Returns null for a subtype the player does not decode. */
    static String getMimeTypeFromMediaType(byte[] subType) {
        if (subType == null || subType.length != 16
                || !Arrays.equals(Arrays.copyOfRange(subType, 4, 16), FOURCC_BASE_TAIL)) {
            return null;
        }
        int code = ((subType[0] & 0xFF) << 24) | ((subType[1] & 0xFF) << 16) | ((subType[2] & 0xFF) << 8) | (subType[3] & 0xFF);
        switch (code) {
            case 0x34363248: // 'H264'
            case 0x34363268: // 'h264'
            case 0x31435641: // 'AVC1'
            case 0x31637661: // 'avc1'
                return "video/avc";
            case 0x00FF:     // raw AAC
            case 0x1610:     // HE-AAC
                return "audio/mp4a-latm";
            case 0x7361:     // AMR narrow-band
                return "audio/3gpp";
            default:
                return null;
        }
    }
}
