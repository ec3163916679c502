/*
 * Mutable holder for one audio capture: an int state that starts at 0 and has no range check, a
 * CapturedFiles built with three null arguments, and a new CapturedAudioProperties. The getters
 * hand out the same two objects each time; only state has a setter.
 */
package mediacapture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;

public class AudioCaptureState {

    private int state = 0;
    private CapturedFiles files = null;
    private CapturedAudioProperties audioProperties = null;

    public AudioCaptureState() {
        this.files = new CapturedFiles(null, null, null);
        this.audioProperties = new CapturedAudioProperties();
    }

    public CapturedAudioProperties getAudioProperties() {
        return audioProperties;
    }

    public CapturedFiles getFiles() {
        return files;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

}
