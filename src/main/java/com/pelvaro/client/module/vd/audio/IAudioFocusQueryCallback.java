package com.pelvaro.client.module.vd.audio;

/** Interface for callback method to determine if audio device has focus.
 *
 */
interface IAudioFocusQueryCallback
{
    boolean haveAudioFocus();
}
