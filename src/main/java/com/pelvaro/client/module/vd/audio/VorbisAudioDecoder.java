package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.badlogic.gdx.audio.io.VorbisDecoder;

import java.nio.ByteBuffer;

import app.logging2.Logger2;

/**
 * @brief concrete Vorbis decoder
 */
public class VorbisAudioDecoder extends AudioDecoder {
    // Declarations
    private static final String TAG = "VorbisAudioDecoder";
    /**
     * Byte size handed to the AudioTrack; set by initPcmBuffer to twice the platform minimum for
     * 44.1 kHz stereo 16-bit.
     */
    private int m_audioTrackBufferSize;

    private Thread m_playThread;

    private static final int PCM_IN_SAMPLE_RATE = 44100;

    //Size in bytes of the ring buffer holding compressed Vorbis data
    private static final int VORBIS_BUFFER_SIZE = 131072;

    //Declare buffer size after unwrapping compressed data.
    private static final int PCM_BUFFER_SAMPLE_COUNT = 2048;

    private int m_audioFormat;

    // Silence written to the audio track before the first decoded data
    private short[] m_silence = new short[1024];
    /**
     * Direct buffer so the decoder reads the same memory write() fills; its position marks where
     * the next incoming bytes go, wrapping to 0 at the end.
     */
    private ByteBuffer m_vorbisBuffer = ByteBuffer.allocateDirect(VORBIS_BUFFER_SIZE);

    //PCM Buffer for decompressed audio data
    private short[] m_pcmBuffer = null;
    //Vorbis decoder
    private VorbisDecoder m_vorbisDecoder = null;
    /**
     * Set by close() on another thread and read by the play loop, which checks it only after each
     * block is decoded and written.
     */
    private Boolean m_stopAudioThread = false;

    public VorbisAudioDecoder(IAudioFocusQueryCallback focusQueryCallback) {
        super(focusQueryCallback);
    }

    /**
     * Runs on the play thread. Decodes up to PCM_BUFFER_SAMPLE_COUNT shorts per pass until the
     * decoder returns zero or less, or a stop is requested.
     */
    private void playAudio() {
        //create audio player
        initPCMPlayer();

        // if decoder is null, that means we never received enough buffered data
        // to play or user stopped playing audio intentionally
        if (m_vorbisDecoder == null) {
            Logger2.debug("SpeakerLatencyTrack", "m_vorbisDecoder is null: " + System.currentTimeMillis());
            return;
        }
        Logger2.debug("SpeakerLatencyTrack", "playAudio: " + System.currentTimeMillis());
        boolean playingSilence = true;
        try {
            while (true) {
                // Samples read counts shorts, so with stereo 2048 shorts is 1024 frames.
                int samplesRead = m_vorbisDecoder.readSamplesV5(m_vorbisDecoder.a, m_pcmBuffer, PCM_BUFFER_SAMPLE_COUNT);
                if (samplesRead <= 0) {
                    // We have reached the end of the decoder
                    break;
                }
                if (audioTrack != null) {
                    // Silence is written once before the first block; after that the returned
                    // false keeps it from repeating.
                    playingSilence = writePcmDataFirstTime(playingSilence, samplesRead);
                }

                if (m_stopAudioThread == true) {
                    break;
                }

                if (m_vorbisDecoder == null) {
                    Logger2.debug("SpeakerLatencyTrack", "playAudio(): Decoder NULL");
                    return;
                }
            }
        }
        catch (Exception ex) {
            Logger2.error(TAG, Logger2.getStackTraceString(ex));
        }

        if (m_vorbisDecoder != null) {
            // Releases the decoder only if close() has not already dropped the reference.
            m_vorbisDecoder.b();
        }
    }

    private void startPlayThread() {
        m_playThread = new Thread(() -> {
            try {
                playAudio();
                Logger2.debug("SpeakerLatencyTrack", "PlayAudioEnd: " + System.currentTimeMillis());
            } catch (Exception e) {
                Logger2.warn(TAG, "playAudio(): Exception");
            }
        }, "Citrix Audio Play Thread");

        // Cleared before start so a stop from an earlier close does not end the new thread at
        // once.
        m_stopAudioThread = false;
        m_playThread.start();
    }

    @Override
    public void close() {
        if (null != m_vorbisDecoder) {
            // Forced close comes before join so a decoder blocked waiting for data returns and the
            // play thread can exit.
            m_vorbisDecoder.forceClose();
        }

        if (null != m_playThread) {
            try {
                m_stopAudioThread = true;
                m_playThread.join();
            } catch (InterruptedException e) {
                Logger2.warn(TAG, "closeDecoder: Thread Interrupted");
            }
            m_playThread = null;
        }

        if (m_vorbisDecoder != null) {
            // Dropping the decoder lets the next write() buffer anew and start a fresh decoder and
            // thread.
            m_vorbisDecoder = null;
        }
    }

    /**
     * @param pcm_data
     * @param data_length
     * @brief this method handles what happens when our vorbis buffer is overrun.
     */
    protected void handleLargeAudioData(byte[] pcm_data, int data_length) {
        //get number of bytes in leading buffer
        int part1 = VORBIS_BUFFER_SIZE - m_vorbisBuffer.position();
        //get number of bytes in trailing buffer
        int part2 = data_length - part1;
        Logger2.debug("SpeakerLatencyTrack", "part1: " + part1 + ", part2: " + part2 + ", " + System.currentTimeMillis());
        //if there is space in leading buffer
        if (part1 > 0) {
            Logger2.debug("SpeakerLatencyTrack", "copy as much as possible: " + System.currentTimeMillis());
            //copy as much as possible
            m_vorbisBuffer.put(pcm_data, 0, part1);
        }

        //reset position so we can serve up what wont fit in the leading buffer
        m_vorbisBuffer.position(0);
        //copy rest of data into trailing buffer
        m_vorbisBuffer.put(pcm_data, part1, part2);
    }

    protected void initPCMPlayer() {
        if (audioTrack == null) {
            Logger2.debug("SpeakerLatencyTrack", "initPCMPlayer: " + System.currentTimeMillis());
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    PCM_IN_SAMPLE_RATE,
                    m_audioFormat,
                    AudioFormat.ENCODING_PCM_16BIT,
                    m_audioTrackBufferSize,
                    AudioTrack.MODE_STREAM);
        }

        // On failure the track is dropped, so playAudio skips all writes while still decoding.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Logger2.error(TAG, "Failed to create fully instantiated AudioTrack");
            audioTrack = null;
            return;
        }

        audioTrack.play();
        return;
    }

    protected void initPcmBuffer() {
        m_audioFormat = AudioFormat.CHANNEL_OUT_STEREO;
        // Twice the minimum buffer gives headroom against underruns from a decoding thread that
        // writes in bursts.
        m_audioTrackBufferSize = 2 * AudioTrack.getMinBufferSize(
                PCM_IN_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        Logger2.debug("SpeakerLatencyTrack", "m_audioTrackBufferSize: " + m_audioTrackBufferSize + " time: " + System.currentTimeMillis());
        m_pcmBuffer = new short[PCM_BUFFER_SAMPLE_COUNT];
    }

    @Override
    public boolean open(int channelCount, int sampleRate) {
        if (this.m_pcmBuffer == null) {
            initPcmBuffer();
        }

        initPCMPlayer();

        // initially seek to begining of buffer
        m_vorbisBuffer.position(0);

        return true;
    }

    @Override
    public synchronized final int write(byte[] data, int deformat, int length) {
        try {
            boolean isVisible = focusQueryCallback.haveAudioFocus();
            // Without focus, data is dropped once decoding has begun; before that it is still
            // buffered so playback can start.
            if (isVisible || (m_vorbisDecoder == null)) {
                // Strict less-than sends an exact fit to the wrap path, so position never rests at
                // VORBIS_BUFFER_SIZE.
                if ((m_vorbisBuffer.position() + length) < VORBIS_BUFFER_SIZE) {
                    m_vorbisBuffer.put(data, 0, length);
                }
                else {
                    handleLargeAudioData(data, length);
                }
            }

            if (m_vorbisDecoder == null) {
                // Audio Player will not start until there is sufficient
                // audio available in the audio buffer.  Until that point
                // there is no way to signal play or stop.
                if (m_vorbisBuffer.position() >= 5120) {
                    // initiates decoder
                    this.m_vorbisDecoder = new VorbisDecoder(m_vorbisBuffer, m_vorbisBuffer.position(),
                            VORBIS_BUFFER_SIZE);

                    // Start new player thread
                    Logger2.debug("SpeakerLatencyTrack", "startPlayThread: " + System.currentTimeMillis());
                    startPlayThread();
                }
            }
            else if (isVisible) {
                Logger2.debug("SpeakerLatencyTrack", "haveAudioFocus: " + System.currentTimeMillis());
                // Tells the decoder where valid data now ends in the ring.
                m_vorbisDecoder.a(m_vorbisBuffer.position());
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Failed to write bytes: " + Logger2.getStackTraceString(e));
        }

        return length;
    }

    protected boolean writePcmDataFirstTime(boolean playingSilence, int samplesRead) {
        if (playingSilence) {
            this.audioTrack.write(m_silence, 0, m_silence.length);
            Logger2.debug("SpeakerLatencyTrack", "playingSilence.VorbisBuffer.position: " + m_vorbisBuffer.position() + " time: " +
                System.currentTimeMillis());
            playingSilence = false;
        }

        if (focusQueryCallback.haveAudioFocus()) {
            audioTrack.write(m_pcmBuffer, 0, samplesRead);
            Logger2.debug("SpeakerLatencyTrack", "playingPcmBuffer.VorbisBuffer.position: " + m_vorbisBuffer.position() + " time: " +
                System.currentTimeMillis());
        }

        return playingSilence;
    }

    @Override
    public boolean isSupported(int format, int sampleRate) {
        if ((4 == format)) {   // only support Vorbis for now
            // The low four bits select the sample rate; only values 0 to 7 are accepted.
            if (7 >= (sampleRate & 0x0F)) {
                return true;
            }
            return false;
        }
        return false;
    }
}
