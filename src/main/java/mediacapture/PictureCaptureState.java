/*
 * Mutable holder for one picture capture: an int state that starts at 0 and has no range check, a
 * CapturedFiles built with three null arguments, and a new CapturedPictureProperties. The getters
 * hand out the same two objects on every call; only state has a setter.
 */
package mediacapture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;

public class PictureCaptureState {
    private int state = 0;
    private CapturedFiles files = null;
    private CapturedPictureProperties pictureProperties = null;

    public PictureCaptureState() {
        this.files =
                new CapturedFiles(null, null, null);
        this.pictureProperties = new CapturedPictureProperties();
    }

    public CapturedFiles getFiles() {
        return files;
    }

    public CapturedPictureProperties getPictureProperties() {
        return pictureProperties;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
