package com.pelvaro.client.module.vd.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseArray;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.IOException;
import java.net.ProtocolException;

import app.logging2.Logger2;

/**
*
*  Virtual driver for the CTXCAM audio channel. Audio data sent
*  from the server is played on the client device speakers and,
*  when recording is enabled, audio captured on the client device
*  is sent to the server.
*/
public class AudioVirtualDriver extends VirtualDriver
{
    //an ack packet is 5 bytes
    private static final int SIZEOF_ACK_PACKET = 5;

    private static final int CAM_FLOW_CONTROL_VERSION = 1;

    private static final int CAM_AUDIO_CAPABILITIES = 1;

    /** Number of acks which will fit inside the buffer. */
    private static final int COUNT_ACK_PACKETS = 128;
    private static final int SIZEOF_ACK_BUFFER = COUNT_ACK_PACKETS * SIZEOF_ACK_PACKET;

    private static final int MAX_DATA_SIZE = 2047;//fixed one currently,

    /** Module parameters */
    private static final VirtualDriverParameters AU_MODULE_PARAMETERS =
        new VirtualDriverParameters("Audio", 1, 2, "CTXCAM ", 4096, 0, 0);

    private static boolean m_bEnableRecording = false;
    private static final String LOG_CAT = "AudioVirtualDriver";

    /** Buffer of acks which is sent at the end of the buffer */
    private byte m_ackBuffer[];

    /** Current offset into the ack buffer. */
    private int m_ackBufferOffset;

    /** Total number of acks in the ack buffer. */
    private int m_nAcks;
    /**
     * Manages audio focus for vd channel
     */
    private AudioManager m_audioManager;
    /** Flag storing audio focus state
     */
    private boolean m_bHaveAudioFocus = false;

    /**
     * Callback used to determine if currently having audio focus
     */
    private IAudioFocusQueryCallback m_focusQueryCallback = () -> m_bHaveAudioFocus;

    private SparseArray<AudioDecoder> m_availableDecoders =null;
    private SparseArray<AudioEncoder> m_availableEncoders = null;
    private AudioDecoder m_currDecoder;
    private AudioEncoder m_currEncoder;

    private static byte [] m_encodedBuff = new byte[MAX_DATA_SIZE];
    private byte [] m_decoderBuff;
    private int m_decoderBufferSize;

    private AudioManager.OnAudioFocusChangeListener m_audioFocusListener = focusChange ->
    {
        m_bHaveAudioFocus =(focusChange == AudioManager.AUDIOFOCUS_GAIN);
    };

    /**
     * Constructor
     */
    public AudioVirtualDriver()
    {
        super(AU_MODULE_PARAMETERS);
    }

    private void closeDecoder(){
        if(m_currDecoder != null){
            m_currDecoder.close();
            m_currDecoder = null;
        }
    }

    private void closeDriver() {
        closeDecoder();
        closeEncoder();
    }

    private void closeEncoder(){
        if(m_currEncoder != null){
            m_currEncoder.close();
            m_currEncoder = null;
        }
    }

    private void doClose(final int id ){

        if(id == AudioConstant.CAM_DEVICE_PCM_OUT){
            closeDecoder();
        }else if(id == AudioConstant.CAM_DEVICE_PCM_IN){
            closeEncoder();
        }
    }

    /**
     * Gets a close packet, and sends back a flow control packet
     *
     * @throws IOException on read error
     */
    private final void getClosePacket() throws IOException
    {
        int infoId = vStream.readUInt1();//id
        if (AudioConstant.CAM_DEVICE_PCM_OUT == infoId &&
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                m_audioManager.abandonAudioFocus(m_audioFocusListener))
        {
            m_bHaveAudioFocus = false;
        }
        sendFlowControl(1, 0);
        doClose(infoId);

    }

    /**
     * Gets an init packet, and sends back a flow control packet
     *
     * @throws IOException on read error
     */
    private final void getInitPacket() throws IOException
    {
        vStream.readUInt1();//version
        vStream.readUInt1();//length
        sendFlowControl(AudioConstant.COMMAND_BUFFER_COUNT, AudioConstant.DATA_BUFFER_COUNT);
    }

    /**
     * Gets an open packet and opens the decoder or the encoder for the requested device.
     *
     * @throws IOException on read or write error
     */
    private void getOpenPacket() throws IOException
    {
        int infoId = vStream.readUInt1();
        int format = vStream.readUInt2();
        int subFormat = vStream.readUInt2();
        vStream.readInt4();

        if (AudioConstant.CAM_DEVICE_PCM_OUT == infoId)
        {
            m_bHaveAudioFocus =
                (AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                 m_audioManager.requestAudioFocus(m_audioFocusListener,
                                                  AudioManager.STREAM_MUSIC,
                                                  AudioManager.AUDIOFOCUS_GAIN));

            openDecoder(format, subFormat);
            // Fires Start processing PCM data
            sendFlowControl(1, 0);
        }
        else if (AudioConstant.CAM_DEVICE_PCM_IN == infoId)
        {
            boolean capture = openEncoder(format, subFormat);
            sendOpenPacketResponse(capture);
        }
    }

    /**
     * Gets a read request and answers it with encoded captured audio.
     *
     * @throws IOException on read or write error
     */
    private void getReadRequest() throws IOException
    {
        vStream.readUInt1();//ID
        int size = vStream.readUInt2();//size
        int count = vStream.readUInt2();//count
        sendReadResponse(size,count);

    }

    private final void getRecordPacket(boolean bStart) throws IOException
    {
        vStream.readUInt1();
        sendFlowControl(1,0);
    }


    public static boolean getRecordingEnabled()
    {
        return m_bEnableRecording;
    }

    /**
     * @throws IOException
     */
    private final void getResetAck() throws IOException
    {
        vStream.readUInt1();
        sendFlowControl(1, 0);
    }

    /**
     * Gets a write packet, and sends back a flow control packet.
     *
     * @throws IOException on read error
     */
    private void getWritePacket() throws IOException
    {

        vStream.readUInt1();
        int size     = vStream.readUInt2();
        int decoded = vStream.readUInt2();
        vStream.skipBytes(2);

        int pcmLength = 0;
        if (size > 8)
        {
            pcmLength = size - 8;
            vStream.skipBytes(pcmLength);
        }

        if(m_decoderBufferSize < decoded){
            m_decoderBufferSize = decoded;
            m_decoderBuff   =  new byte[decoded];
        }
        vStream.readBytes(m_decoderBuff, 0 , decoded);
        m_currDecoder.write(m_decoderBuff,0, decoded);
        sendFlowControl(1, 1);
    }

    private boolean isSupportedFormat(int idDevice, int format, int subFormat){
        AudioCodec codec = null;

        // The encoder table exists only when recording is enabled.
        if(idDevice == AudioConstant.CAM_DEVICE_PCM_IN){
            codec = m_availableEncoders == null ? null : m_availableEncoders.get(format);
        }
        else if(idDevice == AudioConstant.CAM_DEVICE_PCM_OUT){
            codec = m_availableDecoders.get(format);
        }

        if(codec != null ){
            return codec.isSupported(format, subFormat);
        }

        return false;
    }


    /**
     * Selects the decoder for the given format and opens it.
     *
     * @return true if the decoder was opened
     */
    private boolean openDecoder(int format, int subFormat)
    {
        boolean opened = false;

        m_currDecoder = m_availableDecoders.get(format);
        if(m_currDecoder != null){
            opened = m_currDecoder.open(format, subFormat);
        }

        return opened;
    }

    private boolean openEncoder(int format, int subFormat)
    {
        boolean opened = false;
        m_currEncoder = m_availableEncoders == null ? null : m_availableEncoders.get(format);
        if(m_currEncoder != null){
            opened = m_currEncoder.open(format, subFormat);
        }

        return opened;
    }

    /**
     * Sends a flow control response to the server.  There are two types, a two
     * acknowledgement form, and a one acknowledgement form.  In the two acknowledgement form,
     * both the processed commands and the processed data buffers are acknowledged.  The one
     * acknowledgement form only acknowledges the processed commands.
     *
     * @param nCommands processed by the client
     * @param nData processed by the client
     * @throws IOException on write error
     */
    private final void sendFlowControl(int nCommands, int nData) throws IOException
    {
        // If the # of commands and data are both supplied, two acks are sent back,
        // one after the other.
        if (nCommands > 0 && nData > 0)
        {
            if (m_nAcks + 2 <= COUNT_ACK_PACKETS)
            {
                m_nAcks += 2;
                m_ackBuffer[m_ackBufferOffset++] = (byte)AudioConstant.RESOURCE_ACK;
                m_ackBuffer[m_ackBufferOffset++] = (byte)AudioConstant.RESOURCE_COMMANDS;
                m_ackBuffer[m_ackBufferOffset++] = (byte)0;
                m_ackBuffer[m_ackBufferOffset++] = (byte)nCommands;
                m_ackBuffer[m_ackBufferOffset++] = (byte)0;
                vStream.writeBytes(m_ackBuffer, m_ackBufferOffset - SIZEOF_ACK_PACKET, SIZEOF_ACK_PACKET);

                m_ackBuffer[m_ackBufferOffset++] = (byte)AudioConstant.RESOURCE_ACK;
                m_ackBuffer[m_ackBufferOffset++] = (byte)AudioConstant.RESOURCE_DATA;
                m_ackBuffer[m_ackBufferOffset++] = (byte)0;
                m_ackBuffer[m_ackBufferOffset++] = (byte)nData;
                m_ackBuffer[m_ackBufferOffset++] = (byte)0;
                vStream.writeBytes(m_ackBuffer, m_ackBufferOffset - SIZEOF_ACK_PACKET, SIZEOF_ACK_PACKET);
                vStream.flush();
            }
            else
            {
                m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
                m_nAcks = 0;
                m_ackBufferOffset = 0;
                sendFlowControl(nCommands, nData);
            }
        }
        // Otherwise, if only one of the command and data is supplied, we use the
        // one ack response form
        else if (nCommands > 0)
        {
            if (m_nAcks == COUNT_ACK_PACKETS)
            {
                m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
                m_nAcks = 0;
                m_ackBufferOffset = 0;
            }
            m_nAcks++;

            m_ackBuffer[m_ackBufferOffset++] = (byte)AudioConstant.RESOURCE_ACK;
            m_ackBuffer[m_ackBufferOffset++] = (byte)AudioConstant.RESOURCE_COMMANDS;
            m_ackBuffer[m_ackBufferOffset++] = (byte)0;
            m_ackBuffer[m_ackBufferOffset++] = (byte)nCommands;
            m_ackBuffer[m_ackBufferOffset++] = (byte)0;
            vStream.writeBytes(m_ackBuffer, m_ackBufferOffset - SIZEOF_ACK_PACKET, SIZEOF_ACK_PACKET);
            vStream.flush();
        }
    }

    private void sendOpenPacketResponse(boolean open)throws IOException{

        OffsetPatchStream dataStream = new OffsetPatchStream();

        dataStream.write(AudioConstant.CAM_COMMAND_OPEN_RESPONSE);
        dataStream.write(AudioConstant.CAM_DEVICE_PCM_IN);
        LittleEndianCodec.writeInt16(dataStream, MAX_DATA_SIZE);  //buffer size
        LittleEndianCodec.writeInt16(dataStream, AudioConstant.MAX_PCMIN_PACKET_REQUEST);    //max speex packets requested
        if(open){
            dataStream.write(AudioConstant.CAM_OPEN_SUCCESS);
        }
        else{
            dataStream.write(AudioConstant.CAM_OPEN_ERROR);
        }

        byte [] buf = dataStream.toByteArray();
        vStream.writeBytes(buf, 0, buf.length);
        vStream.flush();
        sendFlowControl(1,0);
    }

    private void sendReadResponse(int bufferSz, int currentCount)throws IOException{

        if(currentCount > AudioConstant.MAX_PCMIN_PACKET_REQUEST){
            currentCount = AudioConstant.MAX_PCMIN_PACKET_REQUEST;
        }

        if(bufferSz > m_encodedBuff.length){
            bufferSz = m_encodedBuff.length;
        }


        for(int count = 0; count < currentCount; ++count){
            OffsetPatchStream dataStream = new OffsetPatchStream();

            dataStream.write(AudioConstant.CAM_READ_RESPONSE);
            dataStream.write(AudioConstant.CAM_DEVICE_PCM_IN);
            LittleEndianCodec.writeInt16(dataStream, AudioConstant.MAX_PCMIN_PACKET_REQUEST);
            int encodedLen = m_currEncoder.read(m_encodedBuff, 0, bufferSz);
            LittleEndianCodec.writeInt16(dataStream, encodedLen);
            if(encodedLen > 0){
                dataStream.write(m_encodedBuff, 0, encodedLen);
            }

            byte [] buf = dataStream.toByteArray();
            vStream.writeBytes(buf, 0, buf.length);
            vStream.flush();
            sendFlowControl(1,1);
        }

    }

    private void sendRequestCapInfo() throws IOException{

        int id = vStream.readUInt1();//ID
        int packetSize = vStream.readUInt2();
        int count   = vStream.readUInt2();//formats count

        if (packetSize > 6){
            vStream.skipBytes(packetSize - 6); //remaining packet bytes
        }

        int [] formatsInfo = new int[count];
        int [] subFormatInfo = new int[count];
        int validFrmtCnt = 0;

        for(int i =0; i < count; ++i){
            formatsInfo[i] = vStream.readUInt2();
            subFormatInfo[i] = vStream.readUInt2();
            if(isSupportedFormat(id,formatsInfo[i], subFormatInfo[i])){
                ++validFrmtCnt;
            }
        }

        OffsetPatchStream dataStream = new OffsetPatchStream();

        dataStream.write(AudioConstant.CAPABILITY_INFO);
        dataStream.write(id);
        LittleEndianCodec.writeInt16(dataStream, AudioConstant.MAX_PCMIN_PACKET_REQUEST);
        LittleEndianCodec.writeInt16(dataStream, validFrmtCnt);
        for(int i = 0; i < count; ++i){
            if(isSupportedFormat(id,formatsInfo[i], subFormatInfo[i])){
                LittleEndianCodec.writeInt16(dataStream, formatsInfo[i]);
                LittleEndianCodec.writeInt16(dataStream, subFormatInfo[i]);
            }
        }

        byte [] buf = dataStream.toByteArray();
        vStream.writeBytes(buf, 0, buf.length);
        vStream.flush();
        sendFlowControl(1,1);
    }


    /**
     * Writes the protocol data.  This consists of the buffer size, a single byte
     * and the recording flag.  This is an internal detail of this class.
     */
    @Override
    public void addInitResponseData(OffsetPatchStream vdChannelDataStream)
    {
        // Write the buffer size
        LittleEndianCodec.writeInt16(vdChannelDataStream, MAX_DATA_SIZE);
        vdChannelDataStream.write(1);
        //Write recording data
        LittleEndianCodec.writeInt32(vdChannelDataStream, m_bEnableRecording ? 1 : 0);
    }

    /**
     * Resets this object so it can be reopened after a shutdown
     * operation.
     */
    @Override
    protected final void driverShutdown()
    {
        if (m_audioManager != null)
        {
            m_audioManager.abandonAudioFocus(m_audioFocusListener);
        }
        m_bHaveAudioFocus = false;
        closeDriver();
    }

    @Override
    protected final void driverStart()
    {
        Logger2.debug(LOG_CAT, "driver started");
    }

    /**
     * Sets up the ack buffer and the available decoders and encoders.
     *
     * @param propSource property source
     */
    @Override
    public void initialize(PropertySource propSource) throws VirtualDriverException
    {
        // Room for up to COUNT_ACK_PACKETS ack packets
        m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];

        m_bEnableRecording = DeviceUtils.supportsAudioRecord()
                && PropertySource.PropertyReader.getInt(propSource, ICAProfile.audioSettingKey, 10, 2) != 0;

        m_availableDecoders = new SparseArray<AudioDecoder>(){{
            put(AudioConstant.CTX_FORMAT_VORBIS, new VorbisAudioDecoder(m_focusQueryCallback));
            put(AudioConstant.CTX_FORMAT_SPEEX,  new SpeexAudioDecoder(m_focusQueryCallback));
        }};

        if(m_bEnableRecording){
            m_availableEncoders = new SparseArray<AudioEncoder>(){{
                put(AudioConstant.CTX_FORMAT_VORBIS, new VorbisAudioEncoder());
                put(AudioConstant.CTX_FORMAT_SPEEX,  new SpeexAudioEncoder());
            }};
        }
    }


    /**
     * Reads one command from the server and dispatches it.
     */
    @Override
    protected final void processCommand() throws IOException
    {
        byte commandFromServer = vStream.readByte();

        switch(commandFromServer)
        {
            case AudioConstant.INIT:
                getInitPacket();
                break;
            case AudioConstant.OPEN:
                getOpenPacket();
                break;
            case AudioConstant.CLOSE:
                getClosePacket();
                break;
            case AudioConstant.WRITE:
                getWritePacket();
                break;
            case AudioConstant.RESET_ACK:
                getResetAck();
                break;
            case AudioConstant.REQUEST_CAPINFO:
                sendRequestCapInfo();
                break;
            case AudioConstant.CAM_COMMAND_READ:
                getReadRequest();
                break;
            case AudioConstant.CAM_COMMAND_START_RECORD:
                getRecordPacket(true);
                break;
            case AudioConstant.CAM_COMMAND_STOP_RECORD:
                getRecordPacket(false);
                break;
            case AudioConstant.CAM_COMMAND_RESET_RECORD:
            case AudioConstant.CAM_COMMAND_SET_CONTROL:
                sendFlowControl(1,0);
                break;
            default:
                throw new ProtocolException("Audio unknown command: " + HdxUtil.toHex(commandFromServer));
        }
    }
    public void setContext(Context context)
    {
        m_audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }
}
