package com.rsa.securidlib.otp;

/**
 * The moment a code is made for: the time (UTC milliseconds) and the token's interval (seconds).
 */
public class OtpState {
    private long time;
    private int interval;

    public void setTime(long time) {
        this.time = time;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public long getTime() {
        return time;
    }

    public int getInterval() {
        return interval;
    }

    /** The number of whole intervals since the epoch, the given offset (seconds) applied. */
    public long getStep(int offsetSeconds) {
        return (time / 1000L + offsetSeconds) / interval;
    }
}
