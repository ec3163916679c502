package com.pelvaro.client.module.vd.audio;

import android.media.AudioTrack;

/** A base class for an audio decoder. It specifies
 *  the common interface for the decoder routines, and
 *  stores decoded PCM samples for audio playing.
 *
 */
abstract class AudioDecoder extends AudioCodec
{
    AudioDecoder( IAudioFocusQueryCallback focusQueryCallback){
        this.focusQueryCallback = focusQueryCallback;
    }

    public abstract int write(byte [] data, int offset, int len);

    /** Stores input PCM samples for playing.
     *
     */
    AudioTrack audioTrack;

    /** Callback used to determine if currently having audio focus.
     *
     */
    IAudioFocusQueryCallback focusQueryCallback;
}
