/*
 * Holds the wire codes for the audio channel that AudioVirtualDriver reads and writes. Server
 * command bytes are switched on in processCommand, and the 0x8x reply codes start the packets the
 * client sends back. Device ids pick the playback decoder or the capture encoder, and format ids
 * key the codec tables. Sub-format masks pack quality, channels and band into one 16-bit value,
 * and the buffer counts set the flow-control credit.
 */
package com.pelvaro.client.module.vd.audio;

public class AudioConstant
{
    //  Audio capabilities version
    public static final int    VERSION_VDCAM_V3 = 3;
    public static final int    VERSION_VDCAM_V4 = 4;

    //  Action codes
    public static final int    RESOURCE_ACK = 0x80;
    /**
     * Every ack is 5 bytes, starting with RESOURCE_ACK; these values fill the second byte and say
     * whether commands or data buffers are being acknowledged.
     */
    public static final int    RESOURCE_COMMANDS = 1;
    public static final int    RESOURCE_DATA = 2;

    // Command Packet types/IDs
    public static final byte   INIT         = (byte)0x00;
    /**
     * Command ids are bytes so they match the byte processCommand reads; any byte not listed makes
     * it throw ProtocolException.
     */
    public static final byte   OPEN         = (byte)0x01;
    public static final byte   CLOSE        = (byte)0x02;
    public static final byte   WRITE        = (byte)0x03;
    public static final byte   RESET_ACK    = (byte)0x04;
    public static final byte   REQUEST_CAPINFO = (byte)0x05;
    /**
     * Leads the reply to REQUEST_CAPINFO; it is an int because it is only written with write(int),
     * never switched on.
     */
    public static final int    CAPABILITY_INFO = 0x82;
    public static final byte   CAM_COMMAND_READ = (byte)0x06;
    /**
     * Leads each packet sent in answer to CAM_COMMAND_READ, one per encoded chunk.
     */
    public static final int CAM_READ_RESPONSE = 0x83;
    public static final byte CAM_COMMAND_START_RECORD = (byte)0x07;
    public static final byte CAM_COMMAND_STOP_RECORD = (byte)0x08;
    public static final byte CAM_COMMAND_RESET_RECORD = (byte)0x09;
    public static final byte CAM_COMMAND_SET_CONTROL = (byte)0x0a;

    //Open response
    public static final int CAM_COMMAND_OPEN_RESPONSE = 0x84;
    /**
     * The last byte of the open response is SUCCESS when the encoder opened and ERROR otherwise;
     * 0xff is written as one byte.
     */
    public static final int CAM_OPEN_SUCCESS = 0x00;
    public static final int CAM_OPEN_BUSY = 0x01;
    public static final int CAM_OPEN_ERROR = 0xff;

    //Audio format Ids
    public static final int CTX_FORMAT_VORBIS = 4;
    /**
     * Keys of the decoder and encoder SparseArrays; any other format id finds no codec, so open
     * fails and capability checks return false.
     */
    public static final int CTX_FORMAT_SPEEX = 5;

    //Audio device roles
    public static final int CAM_DEVICE_ROLE_NONE                = 0x0000;
    /**
     * Role values are single-bit flags that can be OR-ed; ALL sets every bit of the low byte.
     */
    public static final int CAM_DEVICE_ROLE_CONSOLE             = 0x0001;
    public static final int CAM_DEVICE_ROLE_MULTIMEDIA          = 0x0002;
    public static final int CAM_DEVICE_ROLE_COMMUNICATIONS      = 0x0004;
    public static final int CAM_DEVICE_ROLE_ALL                 = 0x00FF;

    //Audio Device type
    public static final int CAM_DEVICE_TYPE_RENDER = 0x0001;
    public static final int CAM_DEVICE_TYPE_CAPTURE = 0x0002;

    //Audio device states
    public static final int CAM_DEVICE_STATE_ACTIVE = 0x00000001;
    /**
     * State values are distinct powers of two, so several can be tested in one mask.
     */
    public static final int CAM_DEVICE_STATE_DISABLED = 0x00000002;
    public static final int CAM_DEVICE_STATE_NOTPRESENT = 0x00000004;
    public static final int CAM_DEVICE_STATE_UNPLUGGED = 0x00000008;

    //Audio device commands
     public static final int CAM_ADD_DEVICE = 0x86;
     public static final int CAM_REMOVE_DEVICE = 0x87;
     /**
      * Device id 1 selects playback through the decoder and 2 selects capture through the encoder,
      * in open, close and capability packets.
      */
     public static final int CAM_DEVICE_PCM_OUT = 1;
     public static final int CAM_DEVICE_PCM_IN = 2;

    //Vorbis sub-format codes/mask
    public static final int CTX_SUBFMT_VORBIS_MASK_QUALITY      = 0x000f;
    /**
     * Vorbis sub-format: the low nibble is quality Q0 to Q10 and the next nibble is channels; for
     * 0x0025, 0x25 & 0x0f = 5 and 0x25 & 0xf0 = 0x20, so stereo at quality 5.
     */
    public static final int CTX_SUBFMT_VORBIS_MASK_CHANNELS     = 0x00f0;
    public static final int CTX_SUBFMT_VORBIS_STEREO            = 0x0020;
    public static final int CTX_SUBFMT_VORBIS_MONO              = 0x0010;

    public static final int CTX_SUBFMT_VORBIS_Q0                = 0x0000;
    public static final int CTX_SUBFMT_VORBIS_Q1                = 0x0001;
    public static final int CTX_SUBFMT_VORBIS_Q2                = 0x0002;
    public static final int CTX_SUBFMT_VORBIS_Q3                = 0x0003;
    public static final int CTX_SUBFMT_VORBIS_Q4                = 0x0004;
    public static final int CTX_SUBFMT_VORBIS_Q5                = 0x0005;
    public static final int CTX_SUBFMT_VORBIS_Q6                = 0x0006;
    public static final int CTX_SUBFMT_VORBIS_Q7                = 0x0007;
    public static final int CTX_SUBFMT_VORBIS_Q8                = 0x0008;
    public static final int CTX_SUBFMT_VORBIS_Q9                = 0x0009;
    public static final int CTX_SUBFMT_VORBIS_Q10               = 0x000a;

    public static final int VORBIS_MIN_BUFFER_QUANTITY          = 5120;

    //Speex sub-format codes/masks
    public static final int CTX_SUBFMT_SPEEX_MASK_QUALITY       = 0x000f;
    public static final int CTX_SUBFMT_SPEEX_MASK_CHANNELS      = 0x00f0;
    /**
     * Speex adds a band nibble in bits 8 to 11; 0x0117 decodes as wideband (0x100), mono (0x10),
     * quality 7.
     */
    public static final int CTX_SUBFMT_SPEEX_MASK_BAND          = 0x0f00;

    public static final int CTX_SUBFMT_SPEEX_Q7                 = 0x0007;
    public static final int CTX_SUBFMT_SPEEX_STEREO             = 0x0020;
    public static final int CTX_SUBFMT_SPEEX_MONO               = 0x0010;

    public static final int CTX_SUBFMT_SPEEX_NARROWBAND         = 0x0000;
    public static final int CTX_SUBFMT_SPEEX_WIDEBAND           = 0x0100;
    public static final int CTX_SUBFMT_SPEEX_ULTRAWIDEBAND      = 0x0200;

    /**
     * Sent as the credit in the init flow-control acks; sendFlowControl casts each count to one
     * byte, so values must stay within 0 to 255.
     */
    public static final int COMMAND_BUFFER_COUNT = 64;
    public static final int DATA_BUFFER_COUNT = 64;

    /**
     * Caps how many packets one read request is answered with, so a request for 10 gets 6; it is
     * also advertised in open and capability replies.
     */
    public static final int MAX_PCMIN_PACKET_REQUEST = 6;
    public static final String VOICE_LATENCY_TAG = "SpeakerLatencyTrack";
    public static final String RECORD_LATENCY_TAG = "RecordLatencyTrack";
}
