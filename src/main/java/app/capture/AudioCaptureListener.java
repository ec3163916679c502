/*
 * Callbacks that receive the outcome of an audio capture: on completion the file paths and audio
 * properties, on error only the codes.
 */
package app.capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;

public interface AudioCaptureListener {
    void onAudioCaptureComplete(int errorCode, int statusMessage, CapturedFiles files, CapturedAudioProperties properties);
    void onAudioCaptureError(int errorCode, int statusMessage);
}
