/*
 * Callbacks for a picture capture result: on completion the listener gets the codes, captured file
 * paths and picture properties; on error only the codes.
 */
package app.capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;

public interface PictureCaptureListener {
    void onPictureCaptureComplete(int errorCode, int statusMessage, CapturedFiles files, CapturedPictureProperties properties);
    void onPictureCaptureError(int errorCode, int statusMessage);
}
