package com.pelvaro.client.module.vd.audio;

import android.media.AudioRecord;

/**
 * It is a base class for an audio encoder. It specifies
 * the common interface for the encoder routines. And it
 * captures samples of user's speaking sound as the source PCM data.
 *
 */
abstract class AudioEncoder extends AudioCodec
{
    public abstract int read(byte [] data, int offset, int len);

    public void startRecording()
    {
         if(audioRecord != null)
        {
              audioRecord.startRecording();
        }
    }

    public void stopRecording()
    {
        if(audioRecord != null)
        {
            audioRecord.stop();
        }
    }

    /**
     *  Captures the user's sound as PCM data.
     *
     */
    AudioRecord audioRecord;
}
