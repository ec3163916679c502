package com.pelvaro.client.module.vd.MultiMedia;

/**
 * Media type, subtype and format-block GUIDs of the multimedia protocol, as the host's media
 * framework defines them. Each is held in the byte order of its written form
 * (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx); write_GUID and read_GUID swap the first three fields to
 * and from the wire's little-endian order.
 */
public interface ProtocolConstants {

    byte[] GUID_NULL = Guids.parse("00000000-0000-0000-0000-000000000000");

    byte[] MEDIATYPE_Video = Guids.parse("73646976-0000-0010-8000-00AA00389B71");
    byte[] MEDIATYPE_Audio = Guids.parse("73647561-0000-0010-8000-00AA00389B71");

    /** FOURCC 'H264' (upper case) subtype. */
    byte[] MEDIASUBTYPE_H264_U = Guids.parse("34363248-0000-0010-8000-00AA00389B71");
    /** AMR narrow-band audio, format tag 0x7361. */
    byte[] MEDIASUBTYPE_AMR_NB_AUDIO = Guids.parse("00007361-0000-0010-8000-00AA00389B71");
    /**
     * Subtype the client announces for streams it plays itself from a URL. The host's value for
     * it is not in this tree; this one is the FOURCC 'CTXP' subtype.
     */
    byte[] MEDIASUBTYPE_CtxProxyStream = Guids.parse("50585443-0000-0010-8000-00AA00389B71");

    byte[] FORMAT_None = Guids.parse("0F6417D6-C318-11D0-A43F-00A0C9223196");
    byte[] FORMAT_VideoInfo = Guids.parse("05589F80-C356-11CE-BF01-00AA0055595A");
    byte[] FORMAT_VideoInfo2 = Guids.parse("F72A76A0-EB0A-11D0-ACE4-0000C0CC16BA");
    byte[] FORMAT_WaveFormatEx = Guids.parse("05589F81-C356-11CE-BF01-00AA0055595A");
    byte[] FORMAT_MPEGVideo = Guids.parse("05589F82-C356-11CE-BF01-00AA0055595A");
    byte[] FORMAT_MPEG2Video = Guids.parse("E06D80E3-DB46-11CF-B4D1-00805F6CBBEA");

    final class Guids {
        private Guids() {
        }

        static byte[] parse(String guid) {
            String hex = guid.replace("-", "");
            byte[] bytes = new byte[16];
            for (int i = 0; i < 16; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
    }
}
