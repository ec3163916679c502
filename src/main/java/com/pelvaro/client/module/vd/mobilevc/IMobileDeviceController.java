/*
 * Declares the contract for a controller that other code calls for messaging, calls, media capture
 * and removal, orientation, scroll, button, keyboard, picker and viewport operations, and supplies
 * two implementations of it. NullMobileDeviceController does nothing on every command and answers
 * every query with 0, false or null, so a caller can hold a non-null controller when no working
 * one is available. Impl.wrapWithLogging decorates any controller by writing each call to a log
 * sink before forwarding it and, for calls that return something, writing the delegate's result
 * afterwards. Neither implementation keeps mutable state; the wrapper only captures its delegate
 * and sink.
 */
package com.pelvaro.client.module.vd.mobilevc;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.hdx.client.LogHelper;

/**
 * The shown implementations are the constant no-op controller below and the anonymous decorator
 * built in Impl. There are no default methods, so each of them overrides every method here, and a
 * method added to this interface has to be added to both.
 */
public interface IMobileDeviceController
{
    /**
     * As an interface field this is implicitly public, static and final, so one shared instance
     * serves every caller. Void methods have empty bodies, int and long getters return 0, the two
     * boolean methods return false and every object getter returns null. Code that may receive
     * this controller has to cope with null from, for example, getDisplayInfo or
     * getKeyboardStateInformation, and with masks that have no bits set.
     */
    IMobileDeviceController  NullMobileDeviceController        = new IMobileDeviceController() {
                                                                   public int getOrientationMask() {
                                                                       return 0;
                                                                   }

                                                                   // Every command in this object ignores its argument,
                                                                   // null included, and never reaches an events
                                                                   // callback.
                                                                   @Override
                                                                   public void sendSms(MRVCCmdMessageSmsSendRequest message) {
                                                                   }

                                                                   @Override
                                                                   public void makePhoneCall(MRVCCmdPhoneCallRequest message) {
                                                                   }

                                                                   @Override
                                                                   public void captureAudioRequest(MRVCCmdCaptureAudioRequest message) {
                                                                   }

                                                                   @Override
                                                                   public void captureVideoRequest(MRVCCmdCaptureVideoRequest message) {
                                                                   }

                                                                   @Override
                                                                   public void capturePictureRequest(MRVCCmdCapturePictureRequest message) {
                                                                   }

                                                                   @Override
                                                                   public int getSupportedInputRemapMask() {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public void captureRemoveRequest(long captureId) {
                                                                   }
                                                                   // Returns false for every fileInfo, null included,
                                                                   // without reading it.
                                                                   @Override
                                                                   public boolean removeFilteredCapture(CapturedFiles fileInfo)
                                                                   {
                                                                       return false;
                                                                   }

                                                                   // Ignores the button argument, so every button
                                                                   // reports target 0.
                                                                   @Override
                                                                   public int getButtonTarget(int button) {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public void setButtonTarget(int targetMask) {
                                                                   }

                                                                   @Override
                                                                   public int getSupportedOrientationsMask() {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public int getSupportedOrientations() {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public void setSupportedOrientations(int orientationMask) {
                                                                   }

                                                                   // One of the null-returning getters; a caller that
                                                                   // reads fields of the result needs a null check
                                                                   // whenever this controller may be in use.
                                                                   @Override
                                                                   public DeviceInputInformation getDeviceInputInformation() {
                                                                       return null;
                                                                   }

                                                                   @Override
                                                                   public MrVcDisplayInfo getDisplayInfo() {
                                                                       return null;
                                                                   }

                                                                   @Override
                                                                   public int getDefaultScrollMode() {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public int getScrollMode() {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public int getSupportedScrollModes() {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public void setScrollMode(int mode) {
                                                                   }

                                                                   // Takes the exposure id but calls nothing, because
                                                                   // the callback given to setMrVcEventsCallback is
                                                                   // discarded.
                                                                   @Override
                                                                   public void cameraPictureTakeRequest(int uniqueExposureId) {
                                                                   }

                                                                   @Override
                                                                   public OrientationInformation getOrientationInfo() {
                                                                       return null;
                                                                   }

                                                                   @Override
                                                                   public void setOrientationInfo(OrientationInformation orientationInfo) {
                                                                   }

                                                                   @Override
                                                                   public DeviceDefaults getDeviceDefaults() {
                                                                       return null;
                                                                   }

                                                                   @Override
                                                                   public void showPickerControl(MRVCCmdPickerControlShowRequest request) {
                                                                   }

                                                                   @Override
                                                                   public void showKeyboard(int flags, Rect area) {
                                                                   }

                                                                   @Override
                                                                   public KeyboardStateInformation getKeyboardStateInformation() {
                                                                       return null;
                                                                   }

                                                                   // Discards the callback, so none of its event
                                                                   // methods is ever called by this controller.
                                                                   @Override
                                                                   public void setMrVcEventsCallback(IMrVcEventsCallback eventsCallback) {
                                                                   }

                                                                   @Override
                                                                   public void registerBatteryReceiver() {
                                                                   }

                                                                   // Location is null and, in the method below, size is
                                                                   // 0 for any sequence number, negative ones included.
                                                                   @Override
                                                                   public String getCameraImageFileLocation(int sequenceNumber) {
                                                                       return null;
                                                                   }

                                                                   @Override
                                                                   public long getCameraPictureSize(int sequenceNumber) {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public ViewportInfo getViewportInfo() {
                                                                       return null;
                                                                   }

                                                                   @Override
                                                                   public void setViewportInfo(ViewportInfo viewportInfo) {
                                                                   }

                                                                   @Override
                                                                   public ViewportOriginInfo getViewportOriginInfo() {
                                                                       return null;
                                                                   }

                                                                   @Override
                                                                   public void setViewportOriginInfo(ViewportOriginInfo viewportOriginInfo) {
                                                                   }

                                                                   @Override
                                                                   public void hidePickerControl(int toolbarId)
                                                                   {
                                                                   }

                                                                   @Override
                                                                   public void hideKeyboard() {
                                                                   }

                                                                   @Override
                                                                   public void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest vdoContextSetRequest) {
                                                                   }

                                                                   @Override
                                                                   public int getPickerControlState() {
                                                                       return 0;
                                                                   }

                                                                   @Override
                                                                   public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest message) {
                                                                   }

                                                                   // The int overload returns false; its request-taking
                                                                   // twin above is an empty void method.
                                                                   @Override
                                                                   public boolean removeCameraPicture(int sequenceNumber) {
                                                                       return false;
                                                                   }
                                                               };

    /**
     * Object-returning queries such as this one return null in the null controller, so null is a
     * possible result for any caller that does not know which implementation it holds.
     */
    DeviceDefaults getDeviceDefaults();

    public DeviceInputInformation getDeviceInputInformation();

    public KeyboardStateInformation getKeyboardStateInformation();

    /**
     * Mask queries return plain ints; the null controller reports 0 for each of them.
     */
    int getOrientationMask();

    OrientationInformation getOrientationInfo();

    public void setOrientationInfo(OrientationInformation orientationInfo);

    public int getSupportedInputRemapMask();

    /**
     * Reads a target per button, while setButtonTarget takes a single mask with no button
     * argument.
     */
    public int getButtonTarget(int button);

    public void setButtonTarget(int targetMask);

    /**
     * The final modifiers on parameters here do not bind implementations; the overrides in this
     * file leave them out.
     */
    public void sendSms(final MRVCCmdMessageSmsSendRequest message);

    public void makePhoneCall(final MRVCCmdPhoneCallRequest message);

    public void captureAudioRequest(MRVCCmdCaptureAudioRequest message);

    public void captureVideoRequest(MRVCCmdCaptureVideoRequest message);

    public void capturePictureRequest(MRVCCmdCapturePictureRequest message);

    /**
     * Overloaded with the int version below: this form takes the request object and returns
     * nothing, the other takes a sequence number and returns a boolean. The logging wrapper prints
     * the same name for both, so log lines tell them apart only by the argument text.
     */
    public void removeCameraPicture(final MRVCCmdCameraPictureRemoveRequest message);

    public boolean removeCameraPicture(int sequenceNumber);

    public void cameraPictureTakeRequest(int uniqueExposureId);

    /**
     * Removal keys take three forms across this interface: a long capture id here, a CapturedFiles
     * object for removeFilteredCapture and an int sequence number for removeCameraPicture.
     */
    public void captureRemoveRequest(long captureId);

    /**
     * Returns a boolean, unlike captureRemoveRequest, so the caller gets a result back; the null
     * controller always answers false.
     */
    public boolean removeFilteredCapture(CapturedFiles fileInfo);

    public MrVcDisplayInfo getDisplayInfo();

    /**
     * Of the four scroll-mode members only setScrollMode writes; the default mode and the
     * supported set have no setter here.
     */
    public int getDefaultScrollMode();

    public int getScrollMode();

    public int getSupportedScrollModes();

    public void setScrollMode(int defaultScrollMode);

    /**
     * Two supported-orientation getters sit beside one setter; neither shown implementation stores
     * what the setter receives, since the null one drops it and the wrapper only forwards it.
     */
    public int getSupportedOrientationsMask();

    public int getSupportedOrientations();

    public void setSupportedOrientations(int supportedOrientations);

    public void showPickerControl(MRVCCmdPickerControlShowRequest request);

    /**
     * Takes raw flags and a Rect; the wrapper logs the Rect through its toString, and a null Rect
     * prints as null.
     */
    public void showKeyboard(int mrVcKeyboardFlags, Rect boundingRect);

    /**
     * Accepts the receiver for outbound events; the null controller discards it, so only a working
     * implementation can ever call it.
     */
    public void setMrVcEventsCallback(IMrVcEventsCallback eventCallback);

    public void registerBatteryReceiver();

    /**
     * Paired with getCameraPictureSize below; both take the same int key.
     */
    public String getCameraImageFileLocation(int index);

    public long getCameraPictureSize(int index);

    public ViewportInfo getViewportInfo();

    public void setViewportInfo(ViewportInfo viewportInfo);

    public ViewportOriginInfo getViewportOriginInfo();

    public void setViewportOriginInfo(ViewportOriginInfo viewportOriginInfo);

    /**
     * Hiding takes only a toolbar id, while showing takes a whole request object.
     */
    public void hidePickerControl(int toolbarId);

    public int getPickerControlState();

    public void hideKeyboard();

    public void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest vdoContextSetRequest);

    /**
     * Its one declared member is static, so it is used as Impl.wrapWithLogging without creating an
     * instance.
     */
    public static class Impl
    {
        /**
         * Returns a controller that logs and forwards each call, or the delegate itself when there
         * is no sink. Nothing checks delegate for null: a null delegate makes every wrapped call
         * throw NullPointerException right after its first log line.
         */
        public static IMobileDeviceController wrapWithLogging(final IMobileDeviceController delegate, final LogHelper.Logger logSink)
        {
            // With no sink the caller gets back the very same object, so identity comparisons
            // against the delegate still hold and no logging cost is paid.
            if (logSink == null) {
                return delegate;
            }
            // Every override follows one order: log the call, call the delegate, then for non-void
            // methods log the result and return it. If the delegate throws, the exception passes
            // through and the result line is never written, so an entry line without its result
            // line marks a call that did not finish. For example, a delegate whose getScrollMode
            // returns 2 produces getScrollMode() and then getScrollMode() returned 2.
            return new IMobileDeviceController() {

                @Override
                public int getOrientationMask() {
                    logSink.log("getOrientationMask()");
                    final int retVal = delegate.getOrientationMask();
                    logSink.log("getOrientationMask() returned "+retVal);
                    return retVal;
                }

                @Override
                public void sendSms(MRVCCmdMessageSmsSendRequest message) {
                    // Arguments are joined into the text by string concatenation, which uses their
                    // toString and prints null for a null message; the message itself is forwarded
                    // unchanged.
                    logSink.log("sendSms("+message+")");
                    delegate.sendSms(message);
                }

                @Override
                public void makePhoneCall(MRVCCmdPhoneCallRequest message) {
                    logSink.log("makePhoneCall("+message+")");
                    delegate.makePhoneCall(message);

                }

                @Override
                public void captureAudioRequest(MRVCCmdCaptureAudioRequest message) {
                    logSink.log("captureAudioRequest("+message+")");
                    delegate.captureAudioRequest(message);
                }

                @Override
                public void captureVideoRequest(MRVCCmdCaptureVideoRequest message) {
                    logSink.log("captureVideoRequest("+message+")");
                    delegate.captureVideoRequest(message);
                }

                @Override
                public void capturePictureRequest(MRVCCmdCapturePictureRequest message) {
                    logSink.log("capturePictureRequest("+message+")");
                    delegate.capturePictureRequest(message);
                }

                @Override
                public int getSupportedInputRemapMask() {
                    logSink.log("getSupportedInputRemapMask()");
                    final int retVal = delegate.getSupportedInputRemapMask();
                    logSink.log("getSupportedInputRemapMask() returned "+retVal);
                    return retVal;
                }

                @Override
                public void captureRemoveRequest(long captureId) {
                    logSink.log("captureRemoveRequest("+captureId+")");
                    delegate.captureRemoveRequest(captureId);
                }
                @Override
                public boolean removeFilteredCapture(CapturedFiles fileInfo)
                {
                    logSink.log("removeFilteredCapture("+fileInfo+")");
                    // The result is held in a local before logging so the logged value is exactly
                    // what the caller receives.
                    final boolean result = delegate.removeFilteredCapture(fileInfo);
                    logSink.log("removeFilteredCapture() returned "+result);
                    return result;
                }

                @Override
                public int getButtonTarget(int button) {
                    // The entry line leaves out the button argument; only the result line shows
                    // anything about this call.
                    logSink.log("getButtonTarget()");
                    final int retVal = delegate.getButtonTarget(button);
                    logSink.log("getButtonTarget() returned "+retVal);
                    return retVal;
                }

                @Override
                public void setButtonTarget(int targetMask) {
                    logSink.log("setButtonTarget("+targetMask+")");
                    delegate.setButtonTarget(targetMask);
                }

                @Override
                public int getSupportedOrientationsMask() {
                    logSink.log("getSupportedOrientationsMask()");
                    final int retVal = delegate.getSupportedOrientationsMask();
                    logSink.log("getSupportedOrientationsMask() returned "+retVal);
                    return retVal;
                }

                @Override
                public int getSupportedOrientations() {
                    logSink.log("getSupportedOrientations()");
                    final int retVal = delegate.getSupportedOrientations();
                    logSink.log("getSupportedOrientations() returned "+retVal);
                    return retVal;
                }

                @Override
                public void setSupportedOrientations(int supportedOrientations) {
                    logSink.log("setSupportedOrientations("+supportedOrientations+")");
                    delegate.setSupportedOrientations(supportedOrientations);
                }

                @Override
                public DeviceInputInformation getDeviceInputInformation() {
                    logSink.log("getDeviceInputInformation()");
                    final DeviceInputInformation retVal = delegate.getDeviceInputInformation();
                    logSink.log("getDeviceInputInformation() returned "+retVal);
                    return retVal;
                }

                @Override
                public MrVcDisplayInfo getDisplayInfo() {
                    logSink.log("getDisplayInfo()");
                    final MrVcDisplayInfo retVal = delegate.getDisplayInfo();
                    logSink.log("getDisplayInfo() returned "+retVal);
                    return retVal;
                }

                @Override
                public int getDefaultScrollMode() {
                    logSink.log("getDefaultScrollMode()");
                    final int retVal = delegate.getDefaultScrollMode();
                    logSink.log("getDefaultScrollMode() returned "+retVal);
                    return retVal;
                }

                @Override
                public int getScrollMode() {
                    logSink.log("getScrollMode()");
                    final int retVal = delegate.getScrollMode();
                    logSink.log("getScrollMode() returned "+retVal);
                    return retVal;
                }

                @Override
                public int getSupportedScrollModes() {
                    logSink.log("getSupportedScrollModes()");
                    final int retVal = delegate.getSupportedScrollModes();
                    logSink.log("getSupportedScrollModes() returned "+retVal);
                    return retVal;
                }

                @Override
                public void setScrollMode(int defaultScrollMode) {
                    logSink.log("setScrollMode("+defaultScrollMode+")");
                    delegate.setScrollMode(defaultScrollMode);
                }

                @Override
                public void cameraPictureTakeRequest(int uniqueExposureId) {
                    logSink.log("cameraPictureTakeRequest("+uniqueExposureId+")");
                    delegate.cameraPictureTakeRequest(uniqueExposureId);
                }

                @Override
                public OrientationInformation getOrientationInfo() {
                    logSink.log("getOrientationInfo()");
                    final OrientationInformation retVal = delegate.getOrientationInfo();
                    logSink.log("getOrientationInfo() returned "+retVal);
                    return retVal;
                }

                @Override
                public void setOrientationInfo(OrientationInformation orientationInfo) {
                    logSink.log("setOrientationInfo("+orientationInfo+")");
                    delegate.setOrientationInfo(orientationInfo);
                }

                @Override
                public DeviceDefaults getDeviceDefaults() {
                    logSink.log("getDeviceDefaults()");
                    final DeviceDefaults retVal = delegate.getDeviceDefaults();
                    logSink.log("getDeviceDefaults() returned "+retVal);
                    return retVal;
                }

                @Override
                public void showPickerControl(MRVCCmdPickerControlShowRequest request) {
                    logSink.log("showPickerControl("+request+")");
                    delegate.showPickerControl(request);
                }

                @Override
                public void showKeyboard(int rngFlags, Rect screenBoundingRect) {
                    // Both arguments are logged in the order they are passed on to the delegate.
                    logSink.log("showKeyboard("+rngFlags+", "+screenBoundingRect+")");
                    delegate.showKeyboard(rngFlags, screenBoundingRect);
                }

                @Override
                public KeyboardStateInformation getKeyboardStateInformation() {
                    logSink.log("getKeyboardStateInformation()");
                    // Concatenating a non-null KeyboardStateInformation calls its toString, which
                    // in turn calls toString on its DeviceInputInformation; that inner object must
                    // be non-null or the log step throws before the value is returned.
                    final KeyboardStateInformation retVal = delegate.getKeyboardStateInformation();
                    logSink.log("getKeyboardStateInformation() returned "+retVal);
                    return retVal;
                }

                @Override
                public void setMrVcEventsCallback(IMrVcEventsCallback eventsCallback) {
                    // Forwards the caller's callback object as it is, so events later sent through
                    // it are not logged by this decorator.
                    logSink.log("setMrVcEventsCallback("+eventsCallback+")");
                    delegate.setMrVcEventsCallback(eventsCallback);
                }

                @Override
                public void registerBatteryReceiver() {
                    logSink.log("registerBatteryReceiver");
                    delegate.registerBatteryReceiver();
                }

                @Override
                public String getCameraImageFileLocation(int sequenceNumber) {
                    logSink.log("getCameraImageFileLocation("+sequenceNumber+")");
                    final String retVal = delegate.getCameraImageFileLocation(sequenceNumber);
                    logSink.log("getCameraImageFileLocation() returned "+retVal);
                    return retVal;
                }

                @Override
                public long getCameraPictureSize(int sequenceNumber) {
                    logSink.log("getCameraPictureSize("+sequenceNumber+")");
                    final long retVal = delegate.getCameraPictureSize(sequenceNumber);
                    logSink.log("getCameraPictureSize() returned "+retVal);
                    return retVal;
                }

                @Override
                public ViewportInfo getViewportInfo() {
                    logSink.log("getViewportInfo()");
                    final ViewportInfo viewportInfo = delegate.getViewportInfo();
                    logSink.log("getViewportInfo() returned "+ viewportInfo );
                    return viewportInfo;
                }

                @Override
                public void setViewportInfo(ViewportInfo viewportInfo) {
                    logSink.log("setViewportInfo("+ viewportInfo +")");
                    delegate.setViewportInfo(viewportInfo);
                }

                @Override
                public ViewportOriginInfo getViewportOriginInfo() {
                    logSink.log("getViewportOriginInfo()");
                    final ViewportOriginInfo viewportInfo = delegate.getViewportOriginInfo();
                    logSink.log("getViewportOriginInfo() returned "+ viewportInfo );
                    return viewportInfo;
                }

                @Override
                public void setViewportOriginInfo(ViewportOriginInfo viewportOriginInfo) {
                    logSink.log("setViewportOriginInfo("+ viewportOriginInfo +")");
                    delegate.setViewportOriginInfo(viewportOriginInfo);
                }

                @Override
                public void hidePickerControl(int toolbarId)
                {
                    logSink.log("hidePickerControl("+ toolbarId +")");
                    delegate.hidePickerControl(toolbarId);
                }

                @Override
                public void hideKeyboard() {
                    logSink.log("hideKeyboard()");
                    delegate.hideKeyboard();
                }

                @Override
                public void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest vdoContextSetRequest) {
                    logSink.log("handleVdoContextSetRequest("+ vdoContextSetRequest +")");
                    delegate.handleVdoContextSetRequest(vdoContextSetRequest);
                }

                @Override
                public int getPickerControlState()
                {
                    logSink.log("getPickerControlState()");
                    final int retVal = delegate.getPickerControlState();
                    logSink.log("getPickerControlState() returned "+retVal);
                    return retVal;
                }

                @Override
                public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest message)
                {
                    logSink.log("removeCameraPicture("+message+")");
                    delegate.removeCameraPicture(message);
                }

                @Override
                public boolean removeCameraPicture(int sequenceNumber)
                {
                    // The int overload logs its result; the request overload above logs only the
                    // call.
                    logSink.log("removeCameraPicture("+sequenceNumber+")");
                    final boolean retVal = delegate.removeCameraPicture(sequenceNumber);
                    logSink.log("removeCameraPicture() returned "+retVal);
                    return retVal;
                }
            };
        }
    }
}
