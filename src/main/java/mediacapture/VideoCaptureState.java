/*
 * Mutable holder for one video capture: an int state that starts at 0 and has no range check, a
 * CapturedFiles built with three null arguments, and a new CapturedVideoProperties. The getters
 * hand out the same two objects on every call; only state has a setter.
 */
package mediacapture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

public class VideoCaptureState {
    private int state = 0;
    private CapturedFiles files = null;
    private CapturedVideoProperties videoProperties = null;

    public VideoCaptureState() {
        this.files =
                new CapturedFiles(null, null, null);
        this.videoProperties = new CapturedVideoProperties();
    }

    public CapturedFiles getFiles() {
        return files;
    }

    public CapturedVideoProperties getVideoProperties() {
        return videoProperties;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
