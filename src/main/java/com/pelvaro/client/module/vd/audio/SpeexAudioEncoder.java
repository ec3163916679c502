package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.pelvaro.speex.SpeexException;
import com.pelvaro.speex.SpeexEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.logging2.Logger2;

/**
 * Captures 16 kHz mono 16-bit PCM from the microphone and encodes one Speex frame on each read
 * call, on the caller's thread.
 */
public class SpeexAudioEncoder extends AudioEncoder {
    private static final String TAG = "SpeexAudioEncoder";
    private final int PCM_IN_SAMPLE_RATE = 16000;
    private final int PCM_BITS_PER_SAMPLE = 16;
    private final int PCM_CHANNEL_COUNT = 1;
    private final boolean LITTLE_ENDIAN = true;

    private SpeexEncoder m_speexEncoder = null;
    private int m_speexPCMFrameSize;
    private byte[] m_temp = new byte[256];
    private byte[] m_inPCM = null;

    /**
     * Creates the speex audio encoder
     */
    SpeexAudioEncoder() {
        m_speexEncoder = new SpeexEncoder(PCM_IN_SAMPLE_RATE, PCM_BITS_PER_SAMPLE, PCM_CHANNEL_COUNT, false);
        try {
            // If init throws, the error is only logged and the frame size stays 0, so open then
            // allocates an empty PCM buffer.
            m_speexEncoder.init(1);
            m_speexPCMFrameSize = m_speexEncoder.getFrameSize();
        } catch (SpeexException e) {
            Logger2.error(TAG, "Error message : " + Logger2.describe(e));
        }
    }

    /**
     * Close Speex Audio encoder
     */
    @Override
    public void close() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Open Speex Audio encoder
     *
     * @param channelCount channel count param that is ignored
     * @param sampleRate   sample rate param that is ignored
    */
    @Override
    public boolean open(int sampleRate, int channelCount) {
        if (m_inPCM == null) {
            // Two bytes per 16-bit sample, so this holds exactly one Speex frame; for example 320
            // samples need 640 bytes.
            m_inPCM = new byte[m_speexPCMFrameSize * 2];
        }
        if (null == audioRecord) {
            int AUDIO_BUFFER_MULTIPLIER = 2;
            int minBufSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Doubling the platform minimum gives the recorder headroom when reads are late.
            int bufferSize = AUDIO_BUFFER_MULTIPLIER * minBufSize;
            audioRecord = new AudioRecord(AudioSource.MIC, PCM_IN_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A recorder that failed to initialise is released and dropped so that a later open
            // call builds a new one.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return false;
            } else {
                audioRecord.startRecording();
            }
        }
        return true;
    }

    /**
     * Read encoded audio data into the provided buffer
     *
     * @param buffer       Buffer where to hold the encoded data
     * @param bufferOffset The offset in the buffer where data should be placed
     * @param bytesToRead  Encoded data buffer size
     * @return the number of bytes actually read, or 0 if nothing was encoded or an error occurred
     */
    @Override
    public int read(byte[] buffer, int bufferOffset, int bytesToRead) {
        int encodedBytes = 0;
        if (audioRecord == null) {
            return encodedBytes;
        }
        try {
            // Blocks until a full frame of PCM bytes is available or the recorder returns an error
            // or a short count.
            int bytesRead = audioRecord.read(m_inPCM, 0, m_inPCM.length);
            if (bytesRead > 0) {
                short[] shortArray = new short[m_inPCM.length / 2];
                // Reassembles the captured bytes into 16-bit samples in little-endian order, which
                // is what the encoder takes.
                ByteBuffer.wrap(m_inPCM).order(
                        LITTLE_ENDIAN ? ByteOrder.LITTLE_ENDIAN
                                : ByteOrder.BIG_ENDIAN).asShortBuffer().get(
                        shortArray);
                m_speexEncoder.encode(shortArray);
                int nb = m_speexEncoder.writeBits(m_temp);
                if (nb > 0) {
                    // Output is a 2-byte little-endian length followed by the packet; for example
                    // nb = 38 writes 0x26, 0x00 and then 38 bytes, and returns 40. Writing
                    // starts at bufferOffset.
                    buffer[bufferOffset] = (byte) (nb & 0xFF);
                    buffer[bufferOffset + 1] = (byte) (nb >> 8 & 0xFF);
                    // se copia toda la estructura menos el header
                    System.arraycopy(m_temp, 0, buffer, bufferOffset + 2, nb);
                    encodedBytes = nb + 2;
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error message : " + Logger2.describe(e));
        }
        return encodedBytes;
    }

    /**
     * This function determines if the Speex Audio Module supports the specific
     * encoder at the specified channel count and sample rate
     *
     * @param sampleRate   sample rate to be checked
     * @param channelCount channel count to be checked
     * @return boolean indicating whether the encoder is supported
     */
    @Override
    public boolean isSupported(int sampleRate, int channelCount) {
        // Any rate and channel count is accepted because open always records 16 kHz mono.
        return true;
    }
}
