package app.capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

/**
 * Callbacks for a video capture result: on completion the listener gets the codes, captured file
 * paths and video properties; on error only the codes.
 */
public interface VideoCaptureListener {
    void onVideoCaptureComplete(int errorCode, int statusMessage, CapturedFiles files, CapturedVideoProperties properties);
    void onVideoCaptureError(int errorCode, int statusMessage);
}
