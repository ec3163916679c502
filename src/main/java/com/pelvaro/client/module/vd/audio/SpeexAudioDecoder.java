/*
 * Turns Speex frames into 16-bit mono PCM at 16000 Hz and plays them through a streaming
 * AudioTrack. The constructor sets up the native decoder and reads its frame size. open must run
 * before write, because it sizes the PCM output buffer from that frame size and creates and starts
 * the track. Each write decodes one frame and plays it only while the focus callback reports
 * focus. close stops and releases the track, so a later open builds a new one.
 */
package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelvaro.speex.SpeexDecoder;

import app.logging2.Logger2;

/**
 * Decodes speex audio data to PCMdata for playing
 */
public class SpeexAudioDecoder extends AudioDecoder
{
    private static final String TAG = "SpeexAudioDecoder";

    private final int PCM_OUT_SAMPLE_RATE = 16000;
    private final int PCM_BITS_PER_SAMPLE = 16;


    private SpeexDecoder m_speexDecoder = null;
    /**
     * Samples per decoded frame; stays 0 if init throws, which leaves the output buffer empty.
     */
    private int m_speexPCMFrameSize;
    private byte m_outPCM[] = null;

   //Speex encoded input buffer
    private byte m_temp[] = new byte[256];

    public SpeexAudioDecoder(IAudioFocusQueryCallback focusCallback){
        super(focusCallback);

        m_speexDecoder = new SpeexDecoder(PCM_OUT_SAMPLE_RATE,PCM_BITS_PER_SAMPLE );

        try{
            m_speexDecoder.init(1);
            m_speexPCMFrameSize = m_speexDecoder.getFrameSize();
        }
        catch (Exception ex)
        {
            Logger2.warn(TAG, Logger2.getStackTraceString(ex));
        }
    }

    @Override
    public void close() {
        if(audioTrack != null)
        {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public boolean open( int format, int subFormat) {

        if(m_outPCM == null)
        {
            // Two bytes per 16-bit sample, so for example a 320-sample frame needs 640 bytes;
            // allocated once and reused on reopen.
            m_outPCM = new byte[m_speexPCMFrameSize * (PCM_BITS_PER_SAMPLE / 8)];
        }

        if(audioTrack == null)
        {
            int channelFormat = AudioFormat.CHANNEL_OUT_MONO;
            int bufferSize = AudioTrack.getMinBufferSize(PCM_OUT_SAMPLE_RATE, channelFormat, AudioFormat.ENCODING_PCM_16BIT);

            // Passing twice the minimum buffer size lets the track hold two minimum-sized buffers
            // of PCM.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, PCM_OUT_SAMPLE_RATE, channelFormat,
                                        AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
            if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
            {
                // The failed track is dropped, so write skips playback and a later open tries
                // again.
                audioTrack = null;
                return false;
            }
            audioTrack.play();
        }

        return true;
    }

    @Override
    public int write(byte[] data, int offset, int dataLength) {
        try
        {
            // Focus is read once before decoding; without focus the frame is still decoded but not
            // played.
            boolean haveAudioFocus = focusQueryCallback.haveAudioFocus();
            if(dataLength > m_temp.length)
            {
                m_temp = new byte[dataLength];
            }
            // Copying always starts at index 2 of data and ignores offset; a dataLength below 2
            // makes the copy throw, which the catch below logs.
            System.arraycopy(data, 2, m_temp, 0, dataLength - 2);
            m_speexDecoder.readBits(m_temp,dataLength - 2 );
            m_speexDecoder.decode(m_outPCM);

            if(audioTrack != null && haveAudioFocus)
            {
                audioTrack.write(m_outPCM, 0, m_outPCM.length);
            }
        }
        catch(Exception ex)
        {
              Logger2.warn(TAG, Logger2.getStackTraceString(ex));
        }

        // The whole input is reported as consumed even when decoding fails or playback is skipped.
        return dataLength;
    }

    @Override
    public boolean isSupported( int format, int subFormat) {

        // Accepts every format and subformat pair.
        return true;
    }
}
