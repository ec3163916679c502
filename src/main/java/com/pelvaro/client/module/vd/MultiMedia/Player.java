package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Base of the players a minor context drives (URL, memory stream, webcam): ids, play state and
 * mode, the events it raises, and the host's volume and balance turned into left and right gains.
 */
public abstract class Player {

    public enum PlayerState { STOPPED, PLAYING, PAUSED }

    public enum PlayerMode { NORMAL, FULL_SCREEN }

    /** Host volume is in hundredths of a decibel, from -10000 (silent) to 0 (full). */
    private static final int SILENT_VOLUME = -10000;

    protected final long majorId;
    protected final long minorId;
    protected volatile PlayerState state = PlayerState.STOPPED;
    protected volatile PlayerMode mode = PlayerMode.NORMAL;
    protected final ActionEventSource actionEventSource = new ActionEventSource();

    /** Left channel gain, 0 to 1, set by setPlayerVolume. */
    protected float volume = 1.0f;
    /** Right channel gain, 0 to 1, set by setPlayerVolume. */
    protected float renderVolume = 1.0f;

    private int hostVolume = 0;
    private int hostBalance = 0;

    Player(long majorId, long minorId) {
        this.majorId = majorId;
        this.minorId = minorId;
    }

    public void setMode(PlayerMode mode) {
        this.mode = mode;
    }

    public void addActionListener(ActionEvent.OnActionListener listener) {
        actionEventSource.addActionListener(listener);
    }

    public void removeActionListeners(ActionEvent.OnActionListener listener) {
        actionEventSource.removeActionListeners(listener);
    }

    public abstract void initialize(Context context) throws DriverException;

    public abstract void initializeView(Context context);

    public abstract View getView();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void seekTo(long first, long second);

    public abstract long getCurrentPosition();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract boolean isAudio();

    public abstract boolean isVideo();

    public abstract void setClippingRegion(List<ProtocolTypes.RECT> regions);

    /** Players without a video window ignore its position. */
    public void setVideoWindowPos(long left, long top, long right, long bottom) {
    }

    public void release() {
        state = PlayerState.STOPPED;
    }

    public void setAudioVolume(int hostVolume) {
        this.hostVolume = hostVolume;
        setPlayerVolume();
    }

    /** Balance runs from -10000 (left only) to 10000 (right only), in hundredths of a decibel. */
    public void setAudioBalance(int hostBalance) {
        this.hostBalance = hostBalance;
        setPlayerVolume();
    }

    /**
     * Computes the channel gains from the host's volume and balance; a positive balance lowers
     * the left channel, a negative one the right. Subclasses apply them to their output.
     */
    protected void setPlayerVolume() {
        float gain = hostVolume <= SILENT_VOLUME ? 0.0f : decibelsToGain(Math.min(hostVolume, 0));
        volume = hostBalance > 0 ? gain * decibelsToGain(-hostBalance) : gain;
        renderVolume = hostBalance < 0 ? gain * decibelsToGain(hostBalance) : gain;
    }

    private static float decibelsToGain(int hundredthsOfDecibel) {
        return (float) Math.pow(10.0, hundredthsOfDecibel / 2000.0);
    }
}
