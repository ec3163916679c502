/*
 * Records microphone PCM and turns it into Vorbis data pulled by callers of read. open sets up an
 * AudioRecord, trying mono before stereo, then starts an encoder thread on a 256 KiB ring buffer
 * and a reader thread that fills that buffer. After each write the reader passes the buffer's
 * write position to the encoder as its tail, so the buffer and that position are the shared state
 * between the two threads. close clears the reader's loop flag, force-closes the encoder, joins
 * both threads and only then stops and releases the recorder.
 */
package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pelvaro.VorbisEncoder.VorbisEncoder;

import java.nio.ByteBuffer;

import app.logging2.Logger2;

/**
 * @brief Vorbis Audio Recorder
 */

public class VorbisAudioEncoder extends AudioEncoder {

    private static final String TAG = "VorbisAudioEncoder";
    /**
     * Milliseconds to wait on each join of the encoder thread in close before forcing the encoder
     * closed again.
     */
    private static final long JOIN_WAIT = 500;
    private static final int AUDIOIN_PCM_BUFF_SIZE = 262144;
    private static final int PCM_IN_CHANNELS_MONO = 1;
    private static final int PCM_IN_CHANNELS_STEREO = 2;
    /**
     * Used both to open the recorder and to start the encoder, so the two sample rates agree.
     */
    private int PCM_IN_SAMPLE_RATE = 44100;
    private VorbisEncoder m_VorbisEncoder = new VorbisEncoder();
    private AudioRecord m_platformAudioRecord;
    private Thread m_readAudioInThread = null;
    private Thread m_vorbisEncodeThread = null;
    /**
     * Set by initPlatformAudio; the reader thread reads PCM in chunks of this many bytes, while
     * the recorder itself gets four times this size.
     */
    private int m_pcmInMinBufferSize;
    /**
     * Ring buffer whose position is the write head; the same object is passed to the encoder when
     * encoding starts.
     */
    private ByteBuffer m_audioInPCM_Buff = ByteBuffer.allocateDirect(AUDIOIN_PCM_BUFF_SIZE);
    /**
     * Volatile because close clears it on another thread and the reader thread checks it on each
     * pass of its loop.
     */
    private volatile boolean m_breadAudioIn = false;
    private boolean m_bMonoRecording = false;

    private void startReadAudioInThread() {
        m_readAudioInThread = new Thread(() -> {
            try {
                // The chunk is smaller than the ring buffer, so readPcmBufferData needs at most
                // one wrap per chunk.
                byte[] PCMbuffer = new byte[m_pcmInMinBufferSize];
                int bytesRead;
                while (m_breadAudioIn) {
                    //Reads audio data from the audio hardware for recording into memory resident Vorbis buffer.
                    bytesRead = m_platformAudioRecord.read(PCMbuffer, 0, PCMbuffer.length);
                    // A zero or negative result writes nothing and skips the tail update.
                    if (bytesRead > 0) {
                        readPcmBufferData(bytesRead, PCMbuffer);

                        //Tell the encoder where the audio data written into the audioIn buffer ends.
                        m_VorbisEncoder.vorbis_encoder_settailpos(
                                m_audioInPCM_Buff.position());
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, Logger2.getStackTraceString(e));
            }
        }, "Citrix Read PCM Audio Thread");

        // Set before start so the loop does not see false and exit at once.
        m_breadAudioIn = true;
        m_readAudioInThread.start();
    }

    private void startVorbisEncodeThread() {
        m_vorbisEncodeThread = new Thread(() -> {
            try {
                Logger2.debug("RecordLatencyTrack",
                        "VorbisEncode id: " + Thread.currentThread().getId() + " start time: " + System.currentTimeMillis());

                // The thread lasts as long as this call; close waits on it and keeps force-closing
                // the encoder until it ends.
                m_VorbisEncoder.vorbis_encoder_startencode(m_audioInPCM_Buff, 0,
                        AUDIOIN_PCM_BUFF_SIZE, ((true == m_bMonoRecording)
                                ? PCM_IN_CHANNELS_MONO
                                : PCM_IN_CHANNELS_STEREO), PCM_IN_SAMPLE_RATE);

            } catch (Exception e) {
                Logger2.error(TAG, Logger2.getStackTraceString(e));
            }
        }, "Citrix Vorbis Encoder Thread");

        m_vorbisEncodeThread.start();
    }

    @Override
    public void close() {
        // Clearing the flag ends the reader loop after its current read.
        if (null != m_VorbisEncoder) {
            m_breadAudioIn = false;
            m_VorbisEncoder.vorbis_encoder_forceclose();
        }

        try {
            if (null != m_readAudioInThread) {
                // Joined without a timeout, so close waits for the read in progress to return.
                m_readAudioInThread.join();
            }//Force vorbis thread to quit
            if (null != m_vorbisEncodeThread) {
                //Keep attempting to close
                Boolean isAlive = true;

                do {
                    m_vorbisEncodeThread.join(JOIN_WAIT);
                    isAlive = m_vorbisEncodeThread.isAlive();
                    //Thread.join didn't work, forcefully close encoder
                    if (isAlive) {
                        Logger2.error(TAG, "Vorbis encoder close: Thread is still alive will retry");
                        // Repeated every JOIN_WAIT milliseconds until the encoder thread has
                        // ended.
                        m_VorbisEncoder.vorbis_encoder_forceclose();
                    }
                } while (isAlive);
            }
        } catch (InterruptedException e) {
            Logger2.error(TAG, "Error message : " + Logger2.getStackTraceString(e));
        }

        // Stopped only after both threads are joined, so the reader cannot read from a released
        // recorder.
        if (null != m_platformAudioRecord) {
            m_platformAudioRecord.stop();
            m_platformAudioRecord.release();
            m_platformAudioRecord = null;
        }

        this.m_readAudioInThread = null;
        this.m_vorbisEncodeThread = null;
    }

    protected boolean initPlatformAudio(int channels) {
        boolean recording = false;
        try {
            // A zero or negative result leaves the recorder unset and returns false.
            m_pcmInMinBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE,
                    channels, AudioFormat.ENCODING_PCM_16BIT);
            Logger2.debug("RecordLatencyTrack", "m_pcmInMinBufferSize: " + m_pcmInMinBufferSize
                    + " time: " + System.currentTimeMillis());
            if (m_pcmInMinBufferSize > 0) {
                m_platformAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, PCM_IN_SAMPLE_RATE, channels,
                        AudioFormat.ENCODING_PCM_16BIT, (m_pcmInMinBufferSize * 4));
                if (AudioRecord.STATE_INITIALIZED != m_platformAudioRecord.getState()) {
                    // Release and drop the reference as it failed to initialize
                    Logger2.debug("RecordLatencyTrack", "m_platformAudioRecord: null" + " time: " + System.currentTimeMillis());
                    m_platformAudioRecord.release();
                    m_platformAudioRecord = null;
                } else {
                    Logger2.debug("RecordLatencyTrack", "startRecording: time: " + System.currentTimeMillis());
                    m_platformAudioRecord.startRecording();
                    recording = true;
                }
            }
        } catch (final IllegalArgumentException iae) {
            Logger2.error(TAG, "Exception while trying to record: " + channels + "\nError message : " + Logger2.getStackTraceString(iae));
            Logger2.error(TAG, "Error message : " + Logger2.getStackTraceString(iae));
        } catch (final IllegalStateException ise) {
            Logger2.error(TAG, "Exception while trying to record: " + channels + "\nError message : " + Logger2.getStackTraceString(ise));
            Logger2.error(TAG, Logger2.getStackTraceString(ise));
        } catch (Exception ex) {
            Logger2.error(TAG, Logger2.getStackTraceString(ex));
        }

        return recording;
    }

    @Override
    public boolean open(int channels, int sampleRate) {
        // The channels and sampleRate arguments are not used; the channel count comes from
        // initPCMRecorder. The encoder thread starts first, so it is running before the reader
        // sets the first tail.
        if (initPCMRecorder()) {
            startVorbisEncodeThread();
            startReadAudioInThread();
            return true;
        }
        return false;
    }

    protected boolean initPCMRecorder() {
        boolean result = true;
        // An existing recorder is reused, and the method reports true without opening it again.
        if (m_platformAudioRecord == null) {
            Logger2.debug("RecordLatencyTrack", "initPCMRecorder: start time: " + System.currentTimeMillis());
            if (initPlatformAudio(AudioFormat.CHANNEL_IN_MONO)) {
                m_bMonoRecording = true;
            } else {
                // If stereo also fails the result is false and open starts no threads.
                result = initPlatformAudio(AudioFormat.CHANNEL_IN_STEREO);
                m_bMonoRecording = false;
            }
            Logger2.debug("RecordLatencyTrack", "initPCMRecorder: end time: " + System.currentTimeMillis());
        }
        return result;
    }

    @Override
    public int read(byte[] pcm_audio, int offset, int length) {
        int bytesRead = 0;
        try {
            if (null != m_VorbisEncoder) {
                // offset and length are not passed on; the whole array length is offered, and 0 is
                // returned on an exception.
                bytesRead = m_VorbisEncoder.vorbis_encoder_readbytes(
                        pcm_audio, (pcm_audio.length));
            }
        }
        catch (Exception e) {
            Logger2.error(TAG, "Error message : " + Logger2.getStackTraceString(e));
        }

        return bytesRead;
    }

    @Override
    public boolean isSupported(int channels, int sampleRate) {
        // 4 indicates Vorbis support
        if ((4 == channels)) {
            // For example 0x23 has low bits 3 and is accepted, while 0x1A has low bits 10 and is
            // rejected.
            if (7 >= (sampleRate & 0x0F)) //the low four bits select the sample rate
            // valid values are 0-15 (so we can have 16 different sample rates)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    protected void readPcmBufferData(int bytesRead, byte[] PCMbuffer) {
        //Continue feeding data into InAudio buffer until buffer is full, then wrap around
        if (m_audioInPCM_Buff.position() + bytesRead < AUDIOIN_PCM_BUFF_SIZE) {
            // There is enough space in Audio buffer, write data into buffer.
            Logger2.debug("RecordLatencyTrack", "readAudioEnoughSpace:  m_audioInPCM_Buff.position(): "
                    + m_audioInPCM_Buff.position() + " numBytes: " + bytesRead + " time: " + System.currentTimeMillis());
            m_audioInPCM_Buff.put(PCMbuffer, 0, bytesRead);
        } else {
            //This means we have filled data in whole audio buffer. Write the remaining data into the beginning part of buffer
            int leadingEdge = AUDIOIN_PCM_BUFF_SIZE - m_audioInPCM_Buff.position();
            int trailingEdge = bytesRead - leadingEdge;

            if (leadingEdge > 0) {
                m_audioInPCM_Buff.put(PCMbuffer, 0, leadingEdge);
            }

            Logger2.debug("RecordLatencyTrack", "readAudioTrailingEdge:  m_audioInPCM_Buff.position(): "
                    + m_audioInPCM_Buff.position() + " numBytes: " + bytesRead + " time: " + System.currentTimeMillis());
            // After a wrap the tail sent to the encoder is smaller than the one before it.
            m_audioInPCM_Buff.position(0);
            m_audioInPCM_Buff.put(PCMbuffer, leadingEdge, trailingEdge);
        }
    }
}
