/*
 * Captures 16 kHz mono 16-bit microphone audio, Speex-encodes it on a background pipeline and
 * hands out length-prefixed packets through read. open builds the encoder and recorder, then
 * starts a reader thread that is woken every 30 ms by the recorder's position callback. That
 * thread slices each read into frame-sized chunks on a ring of samples tracked by rawList, and
 * starts the encode thread after its first non-empty read. The encode thread takes one frame at a
 * time, encodes it, and appends a 2-byte little-endian length plus the payload to a byte ring
 * tracked by encodedList, from which read copies whole packets. When either ring wraps onto unread
 * data, the oldest entries are dropped by advancing the consumer index. close clears the loop
 * flags, wakes and joins both threads, then resets every ring, list and index so a later open
 * starts empty.
 */
package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.pelvaro.speex.SpeexException;
import com.pelvaro.speex.SpeexEncoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

import app.logging2.Logger2;

public class SpeexAudioEncoderV2 extends AudioEncoder {
    /**
     * Capacity in bytes of the encoded-packet ring; a packet that crosses its end is split, and
     * read rejoins the two parts.
     */
    private static final int AUDIOIN_PCM_BUFF_SIZE = 256 * 1024;
    private static final String TAG = "SpeexAudioEncoderV2";
    private final int PCM_IN_SAMPLE_RATE = 16000;
    private final int PCM_BITS_PER_SAMPLE = 16;
    private final int PCM_CHANNEL_COUNT = 1;
    private final boolean LITTLE_ENDIAN = true;

    private SpeexEncoder m_speexEncoder = null;
    private int m_speexPCMFrameSize;
    private byte[] m_temp = null;
    private short[] m_inPCM = null;
    private int m_audioRecordBufferSize = 0;

    private Thread m_readAudioInThread = null;
    private Thread m_AudioInEncodeThread = null;

    private boolean m_breadAudioIn = false;
    private boolean m_bdecodeAudioIn = false;

    /**
     * Backing array of the encoded ring; the buffer's position is the write index, and
     * consumedIndex is the read index.
     */
    private byte[] bytes = new byte[AUDIOIN_PCM_BUFF_SIZE];
    private ByteBuffer m_audioInEncoded_Buff = ByteBuffer.wrap(bytes);

    /**
     * Capacity of the raw PCM ring in samples, not bytes: 1048576 shorts.
     */
    private static final int RAWDATA_BUF_SIZE = AUDIOIN_PCM_BUFF_SIZE * 4;
    private short[] rawData = new short[RAWDATA_BUF_SIZE];
    /**
     * This buffer's position is the producer index of the raw ring; rawDataConsumedIndex is the
     * consumer index.
     */
    private ShortBuffer m_audioInRaw_Buff = ShortBuffer.wrap(rawData);

    /**
     * Set by read while it drains the encoded ring; the encode thread checks it before writing.
     */
    private Boolean m_isBufferinUse = false;
    private Object m_BufferLockObject = new Object();
    private Object m_encodeLockObject = new Object();
    private Object m_rawDataLockObject = new Object();
    private boolean m_encodeInProgress = false;
    private boolean m_copyInProgress = false;
    private Object dataAvailable = new Object();

    /**
     * One entry per stored packet, oldest first, each its size in bytes including the 2-byte
     * header; read and the encode thread test its size for pending data.
     */
    private LinkedList<Integer> encodedList = new LinkedList<Integer>();
    /**
     * One entry per frame in the raw ring, each equal to the frame size in samples.
     */
    private LinkedList<Integer> rawList = new LinkedList<Integer>();
    private Object m_NotificationLockObject = new Object();
    /**
     * Byte offset in the encoded ring of the next packet read will copy.
     */
    private int consumedIndex = 0;
    private int rawDataConsumedIndex = 0;

    /**
     * Used as milliseconds: the recorder notification period, the encode thread's idle wait, and
     * half of the reader's wait.
     */
    private static int MAX_DURATION_RECORD = 30;

    /**
     * Both callbacks only wake the reader thread waiting on m_NotificationLockObject; the recorder
     * argument is not used.
     */
    private AudioRecord.OnRecordPositionUpdateListener onAudioRecordPositionUpdateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            Logger2.debug("AUDIO_VC", "onPeriodicNotification: ");
            synchronized (m_NotificationLockObject) {
                m_NotificationLockObject.notify();
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
            synchronized (m_NotificationLockObject) {
                m_NotificationLockObject.notify();
            }
        }
    };

    /**
     * Setup happens in open, not here.
     */
    SpeexAudioEncoderV2() {

    }

    /**
     * Starts the consumer that turns queued raw frames into length-prefixed Speex packets; it runs
     * until close clears m_bdecodeAudioIn.
     */
    private void startAudioInEncodeThread() {
        m_AudioInEncodeThread = new Thread(() -> {
            try {
                // This local shadows the rawData field and holds exactly one encoder frame.
                short[] rawData = new short[m_speexPCMFrameSize];
                byte[] payloadSize = new byte[2];
                while (m_bdecodeAudioIn) {
                    // With no queued frame it waits up to 30 ms or until the reader notifies, then
                    // rechecks the loop flag so close can end it.
                    if (rawList.size() == 0) {
                        try {
                            synchronized (m_rawDataLockObject) {
                                m_rawDataLockObject.wait(MAX_DURATION_RECORD);
                            }
                            continue;
                        } catch (InterruptedException e) {
                            Logger2.error(TAG, "Error message : " + Logger2.describe(e));
                        }
                    }
                    synchronized (m_rawDataLockObject) {
                        if (m_copyInProgress) {
                            try {
                                m_rawDataLockObject.wait();
                            } catch (InterruptedException e) {
                                Logger2.error(TAG, "Error message : " + Logger2.describe(e));
                            }
                        }
                        // Removes the entry for the frame about to be copied, so the rawList count
                        // and rawDataConsumedIndex advance together.
                        rawList.removeFirst();
                        // A frame that would run past the ring's end is copied in two parts; for
                        // example, with a frame size of 320 and rawDataConsumedIndex at 1048400,
                        // 176 samples come from the end and 144 from the start, leaving the index
                        // at 144.
                        if (rawDataConsumedIndex + m_speexPCMFrameSize <= RAWDATA_BUF_SIZE) {
                            System.arraycopy(m_audioInRaw_Buff.array(), rawDataConsumedIndex, rawData, 0, m_speexPCMFrameSize);
                            rawDataConsumedIndex += m_speexPCMFrameSize;
                        } else {
                            int remaining = RAWDATA_BUF_SIZE - rawDataConsumedIndex;
                            int begin = m_speexPCMFrameSize - remaining;
                            System.arraycopy(m_audioInRaw_Buff.array(), rawDataConsumedIndex, rawData, 0, remaining);
                            System.arraycopy(m_audioInRaw_Buff.array(), 0, rawData, remaining, begin);
                            rawDataConsumedIndex = begin;
                        }
                    }

                    int nb = 0;
                    // Encoding holds m_encodeLockObject so close cannot close the encoder
                    // mid-call; the null check covers the case where close has already dropped it.
                    synchronized (m_encodeLockObject) {
                        m_encodeInProgress = true;
                        if (m_speexEncoder != null) {
                            try {
                                m_speexEncoder.encode(rawData);
                                nb = m_speexEncoder.writeBits(m_temp);
                            } catch (SpeexException e) {
                                Logger2.error(TAG, "Error message : " + Logger2.describe(e));
                            }
                        }
                        m_encodeInProgress = false;
                        // Wakes close if it is waiting for this encode to finish.
                        m_encodeLockObject.notify();
                    }
                    if (nb > 0) {
                        synchronized (m_BufferLockObject) {
                            if (m_isBufferinUse) {
                                try {
                                    m_BufferLockObject.wait();
                                } catch (InterruptedException e) {
                                    Logger2.error(TAG, "Error message : " + Logger2.describe(e));
                                }
                            }
                            // The size is queued before the bytes are written, but both happen
                            // under m_BufferLockObject, so read never sees one without the other.
                            encodedList.add(nb + 2);
                            // The header is the payload length in little-endian order; for
                            // example, nb = 38 stores 0x26, 0x00 and then 38 bytes, 40 in all.
                            if (m_audioInEncoded_Buff.position() + nb + 2 <= AUDIOIN_PCM_BUFF_SIZE) {
                                payloadSize[0] = (byte) (nb & 0xFF);
                                payloadSize[1] = (byte) (nb >> 8 & 0xFF);
                                m_audioInEncoded_Buff.put(payloadSize, 0, 2);
                                m_audioInEncoded_Buff.put(m_temp, 0, nb);
                            } else {
                                // Split at the ring's end: with the position at 262140 and nb =
                                // 38, 4 bytes go at the end and the other 36 at offset 0, which
                                // becomes the new write position.
                                int remaining = AUDIOIN_PCM_BUFF_SIZE - m_audioInEncoded_Buff.position();
                                int begin = nb + 2 - remaining;
                                byte[] allCodedData = new byte[nb + 2];
                                payloadSize[0] = (byte) (nb & 0xFF);
                                payloadSize[1] = (byte) (nb >> 8 & 0xFF);
                                System.arraycopy(payloadSize, 0, allCodedData, 0, payloadSize.length);
                                System.arraycopy(m_temp, 0, allCodedData, 2, nb);
                                if (remaining > 0) {
                                    m_audioInEncoded_Buff.put(allCodedData, 0, remaining);
                                }
                                ((Buffer) m_audioInEncoded_Buff).position(0);
                                m_audioInEncoded_Buff.put(allCodedData, remaining, begin);
                                // If the wrapped tail passed unread data, whole packets are
                                // dropped oldest first and consumedIndex moves past them until it
                                // reaches the new write position.
                                if (begin > consumedIndex) {
                                    do {
                                        consumedIndex += encodedList.removeFirst();
                                    } while (begin > consumedIndex);
                                }
                            }
                        }
                        // Wakes a read call that is waiting for its first packet.
                        synchronized (dataAvailable) {
                            dataAvailable.notify();
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Error message : " + Logger2.describe(e));
            }
        }, "Citrix Audio Speex Encode Thread");
        // Reset before the thread starts so it consumes from the start of the raw ring.
        rawDataConsumedIndex = 0;
        m_AudioInEncodeThread.start();
    }

    private void startReadAudioInThread() {
        // Producer thread: it waits for the recorder's periodic notification, or at most 60 ms,
        // then reads up to seven frames of samples and queues them as frames on the raw ring.
        m_readAudioInThread = new Thread(() -> {
            try {
                int readData = 0;
                ((Buffer) m_audioInRaw_Buff).position(0);
                while (m_breadAudioIn) {
                    synchronized (m_NotificationLockObject) {
                        try {
                            m_NotificationLockObject.wait(MAX_DURATION_RECORD * 2);
                        } catch (InterruptedException e) {
                            Logger2.error(TAG, "Error message : " + Logger2.describe(e));
                        }
                    }
                    // readData counts 16-bit samples, since m_inPCM is a short array; a negative
                    // value is an error code and is skipped by the check below.
                    readData = audioRecord.read(m_inPCM, 0, m_inPCM.length);
                    if (readData > 0) {
                        // Rounds up to whole frames: with a frame size of 320, 500 samples give
                        // (499)/320+1 = 2 frames, and each frame is copied at full length from
                        // m_inPCM.
                        int frameCounter = (readData - 1) / m_speexPCMFrameSize + 1;
                        synchronized (m_rawDataLockObject) {
                            m_copyInProgress = true;
                            int bytesCopied = 0;
                            for (int i = 0; i < frameCounter; i++) {
                                if (m_audioInRaw_Buff.position() + m_speexPCMFrameSize <= RAWDATA_BUF_SIZE) {
                                    m_audioInRaw_Buff.put(m_inPCM, bytesCopied, m_speexPCMFrameSize);
                                    int byteCount = m_speexPCMFrameSize;
                                    bytesCopied += byteCount;
                                    rawList.add(byteCount);
                                } else {
                                    // The wrap case mirrors the encode thread: the frame is split
                                    // between the ring's end and its start.
                                    int remaining = RAWDATA_BUF_SIZE - m_audioInRaw_Buff.position();
                                    int begin = m_speexPCMFrameSize - remaining;
                                    if (remaining > 0) {
                                        m_audioInRaw_Buff.put(m_inPCM, bytesCopied, remaining);
                                        bytesCopied += remaining;
                                    }
                                    ((Buffer) m_audioInRaw_Buff).position(0);
                                    m_audioInRaw_Buff.put(m_inPCM, bytesCopied, begin);
                                    bytesCopied += begin;
                                    rawList.add(m_speexPCMFrameSize);
                                    // When the new write position passes the unconsumed index, the
                                    // oldest queued frames are removed from rawList and
                                    // rawDataConsumedIndex moves past them, so that audio is never
                                    // encoded.
                                    if (rawDataConsumedIndex < begin) {
                                        do {
                                            rawDataConsumedIndex += rawList.removeFirst();
                                        } while (begin > rawDataConsumedIndex);
                                    }
                                }
                            }
                            m_copyInProgress = false;
                            m_rawDataLockObject.notify();
                        }
                        // The encode thread is created lazily, once the first samples are queued.
                        if (m_AudioInEncodeThread == null) {
                            startAudioInEncodeThread();
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Error message : " + Logger2.describe(e));
            }
        }, "Citrix Read Speex Audio Thread");
        // Both loop flags are set before start so neither thread exits on its first check.
        m_breadAudioIn = true;
        m_bdecodeAudioIn = true;
        m_readAudioInThread.start();
    }

    /**
     * Close Speex Audio encoder
     */
    @Override
    public void close() {
        // Clearing the flags first lets each loop end at its next check; the notify cuts short the
        // reader's timed wait.
        m_breadAudioIn = false;
        m_bdecodeAudioIn = false;
        synchronized (m_NotificationLockObject) {
            m_NotificationLockObject.notify();
        }
        // Waits for an encode that is under way, then closes the encoder and nulls it so any later
        // pass of the encode thread skips encoding.
        synchronized (m_encodeLockObject) {
            if (m_encodeInProgress) {
                try {
                    m_encodeLockObject.wait();
                } catch (InterruptedException e) {
                }
            }
            if (m_speexEncoder != null) {
                try {
                    m_speexEncoder.close();
                    m_speexEncoder = null;
                } catch (SpeexException e) {
                    Logger2.error(TAG, "Error message : " + Logger2.describe(e));
                }
            }
        }
        // Wakes the encode thread if it is waiting for frames, so it sees the cleared flag.
        synchronized (m_rawDataLockObject) {
            m_rawDataLockObject.notify();
        }
        // Both threads are joined before the recorder is released, since the reader calls
        // audioRecord.read.
        if (m_readAudioInThread != null) {
            try {
                m_readAudioInThread.join();
                m_readAudioInThread = null;
            } catch (InterruptedException e) {
                Logger2.error(TAG, "Error message : " + Logger2.describe(e));
            }
        }
        if (m_AudioInEncodeThread != null) {
            try {
                m_AudioInEncodeThread.join();
                m_AudioInEncodeThread = null;
            } catch (InterruptedException e) {
                Logger2.error(TAG, "Error message : " + Logger2.describe(e));
            }
        }
        // The listener is detached before the recorder is stopped and released.
        if (audioRecord != null) {
            audioRecord.setRecordPositionUpdateListener(null);
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        ((Buffer) m_audioInEncoded_Buff).position(0);
        ((Buffer) m_audioInRaw_Buff).position(0);
        // Reset so the next open starts with empty rings and queues.
        consumedIndex = 0;
        rawDataConsumedIndex = 0;
        rawList.clear();
        encodedList.clear();
        m_encodeInProgress = false;
        m_copyInProgress = false;
        m_isBufferinUse = false;
    }

    /**
     * Closes and drops the encoder after a failed open; a close error is logged and the field is
     * still cleared.
     */
    private void releaseEncoder() {
        if (m_speexEncoder != null) {
            try {
                m_speexEncoder.close();
            } catch (SpeexException e) {
                Logger2.error(TAG, "Error message : " + Logger2.describe(e));
            }
            m_speexEncoder = null;
        }
    }

    /**
     * Open Speex Audio encoder
     * This method will start the recording process
     *
     * @param channelCount channel count param that is ignored
     * @param sampleRate   sample rate param that is ignored
    */
    @Override
    public boolean open(int sampleRate, int channelCount) {
        // A new encoder is built on every open, at a fixed 16 kHz, mono and 16 bits whatever
        // arguments are passed.
        m_speexEncoder = new SpeexEncoder(PCM_IN_SAMPLE_RATE, PCM_BITS_PER_SAMPLE, PCM_CHANNEL_COUNT, false);
        try {
            m_speexEncoder.init(1);
            m_speexPCMFrameSize = m_speexEncoder.getFrameSize();
        } catch (SpeexException e) {
            Logger2.error(TAG, "Error message : " + Logger2.describe(e));
            releaseEncoder();
            return false;
        }
        ((Buffer) m_audioInEncoded_Buff).position(0);
        consumedIndex = 0;
        // Buffers are sized only on the first open: m_inPCM holds seven frames of samples for each
        // recorder read, and m_temp holds one frame's worth of bytes for an encoded packet.
        if (m_inPCM == null) {
            m_inPCM = new short[m_speexPCMFrameSize * 7];
            m_temp = new byte[m_speexPCMFrameSize];
        }
        if (null == audioRecord) {
            // The recorder buffer is twice the platform minimum for this format.
            int AUDIO_BUFFER_MULTIPLIER = 2;
            m_audioRecordBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            int bufferSize = AUDIO_BUFFER_MULTIPLIER * m_audioRecordBufferSize;
            audioRecord = new AudioRecord(AudioSource.MIC, PCM_IN_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // When the recorder fails, the encoder is released as well, so nothing stays open.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                releaseEncoder();
                return false;
            } else {
                audioRecord.startRecording();
                // Thirty milliseconds of samples: at 16000 Hz, 30 * 16000 / 1000 = 480, so the
                // reader is woken about every 480 samples.
                int positionNotificationSamples = MAX_DURATION_RECORD * audioRecord.getSampleRate() / 1000;
                audioRecord.setPositionNotificationPeriod(positionNotificationSamples);
                audioRecord.setRecordPositionUpdateListener(onAudioRecordPositionUpdateListener);
                // Reading starts only after recording has begun and the listener is in place.
                startReadAudioInThread();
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
     * @return the number of bytes actually read
     */
    @Override
    public int read(byte[] buffer, int bufferOffset, int bytesToRead) {
        int encodedBytes = 0;
        // Without an open recorder there is nothing to return.
        if (audioRecord == null) {
            return encodedBytes;
        }
        try {
            // When no packet is queued it waits up to 40 ms for the encode thread's notify, then
            // copies whatever is queued.
            synchronized (dataAvailable) {
                if (encodedList.size() == 0) {
                    try {
                        dataAvailable.wait(40);
                    } catch (InterruptedException e) {
                        Logger2.error(TAG, "Error message : " + Logger2.describe(e));
                    }
                }
            }
            synchronized (m_BufferLockObject) {
                m_isBufferinUse = true;
                int writeOffset = bufferOffset;
                // Copies whole packets oldest first; a packet that would bring the total to
                // bytesToRead or more stays queued. For example, with bytesToRead 100 and packets
                // of 40, two are copied, 80 bytes, since a third would make 120.
                while (encodedList.size() > 0) {
                    int size = encodedList.peekFirst();
                    encodedBytes += size;
                    // Only whole packets are copied, and the total is kept below bytesToRead.
                    // Writing starts at bufferOffset.
                    if (encodedBytes >= bytesToRead) {
                        encodedBytes -= size;
                        break;
                    }
                    encodedList.removeFirst();
                    // A packet that runs past the ring's end is rejoined from its two parts, and
                    // consumedIndex continues from offset begin.
                    if (consumedIndex + size <= AUDIOIN_PCM_BUFF_SIZE) {
                        System.arraycopy(m_audioInEncoded_Buff.array(), consumedIndex, buffer, writeOffset, size);
                        writeOffset += size;
                        consumedIndex += size;
                    } else {
                        int remaining = AUDIOIN_PCM_BUFF_SIZE - consumedIndex;
                        int begin = size - remaining;
                        System.arraycopy(m_audioInEncoded_Buff.array(), consumedIndex, buffer, writeOffset, remaining);
                        writeOffset += remaining;
                        System.arraycopy(m_audioInEncoded_Buff.array(), 0, buffer, writeOffset, begin);
                        writeOffset += begin;
                        consumedIndex = begin;
                    }
                }
                // Wakes the encode thread if it was waiting to write.
                m_isBufferinUse = false;
                m_BufferLockObject.notify();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error message : " + Logger2.describe(e));
        }
        return encodedBytes;
    }

    @Override
    public boolean isSupported(int sampleRate, int channelCount) {
        // Every sample rate and channel count is reported as supported, since open ignores both.
        return true;
    }
}
