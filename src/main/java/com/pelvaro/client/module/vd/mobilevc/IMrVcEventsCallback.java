/*
 * Declares the calls that carry events outward: button presses, battery changes, call and SMS
 * starts, captured and removed media, keyboard, display, orientation, button target, scroll,
 * picker, notification, viewport and context changes. Every method is void, so the sender gets no
 * answer back from the receiver.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

public interface IMrVcEventsCallback
{

    void sendButtonPressedEvent(int buttonPressMask);

    void sendBatteryStateChangedEvent(int batteryLevel, int batteryState);

    /**
     * Receives the originating request together with an int status, as does sendEventSmsStarted
     * below.
     */
    void sendEventPhoneCallStarted(MRVCCmdPhoneCallRequest mrVcCmdMessageSmsSendRequest, int status);

    void sendEventSmsStarted(MRVCCmdMessageSmsSendRequest mrVcCmdMessageSmsSendRequest, int status);

    /**
     * The three captured-media events share one shape of capture type, sequence number and
     * CapturedFiles, differing only in the properties object.
     */
    void sendAudioCapturedEvent(int captureType, int sequenceNumber, CapturedFiles fileInfo, CapturedAudioProperties audioInfo);

    void sendVideoCapturedEvent(int captureType, int sequenceNumber, CapturedFiles fileInfo, CapturedVideoProperties videoInfo);

    void sendPictureCapturedEvent(int captureType, int sequenceNumber, CapturedFiles fileInfo,CapturedPictureProperties pictureInfo);

    void sendCameraPictureRemovedEvent(MRVCCmdCameraPictureRemoveRequest message, int sequenceNumber);

    void sendCameraPictureTakenEvent(int completionMode, int screenOrientation, int exposureId, long pictureSize, String originalFileName);

    void sendCaptureMediaRemovedEvent(int exposureId, int captureType);

    /**
     * MRVCInitializer calls this with its converter's flags: 0x06 when the soft keyboard is up, 0
     * otherwise.
     */
    void sendEventKeyboardStateChanged(int state);

    /**
     * Takes no arguments, as do the orientation, scroll and supported-orientation change events,
     * unlike the viewport events, which carry the new info object.
     */
    void sendEventDisplaySettingsChanged();

    void sendEventOrientationChanged();

    void sendEventButtonTargetChanged(int remappedSwButton, int buttonTargetMask);

    void sendEventScrollModeChanged();

    void sendEventSupportedOrientationChanged();

    void sendEventPickerControlStateChanged(int toolbarId, int toolbarType, int itemSelected, int status);

    void sendEventUserNotified(int notifyId, int channelId);

    void sendEventViewportChanged(ViewportInfo viewportInfo);

    void sendEventViewportOriginChanged(ViewportOriginInfo viewportOriginInfo);

    void sendEventVdoContextSwitched(int contextId, int left, int top, int width, int height);

}
