/*
 * Cancels a USB device redirection that is still connecting when the user taps the cancel control.
 * The clicked view carries the generated device id as an Integer tag, and its Context must be
 * CtxManageUsbDevicesActivity. The handler resets the adapter's matching device to UNSET with no
 * session, tells the client monitor the redirection was cancelled, and removes the low-level
 * device record under the monitor's state lock. It then dismisses a visible snackbar and refreshes
 * the list through the activity's handler.
 */
package com.pelvaro.client.module.vd.usb.ui.handlers;

import android.view.View;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.ui.CtxManageUsbDevicesActivity;

/**
 * On Click Listener for Cancel Redirection for a USB Device while in progress of Connecting.
 */

public class CtxConnectionCancelHandler implements View.OnClickListener {
    @Override
    public void onClick(View sView) {
        // The tag must be an Integer, or the cast throws.
        Integer generatedDeviceIdInt = (Integer) sView.getTag();
        final CtxManageUsbDevicesActivity ctxManageUsbDevicesActivity = (CtxManageUsbDevicesActivity) sView.getContext();
        CtxUsbDevice currentUsbDevice = ctxManageUsbDevicesActivity.getUsbDeviceFromAdapterListByGeneratedDeviceId(generatedDeviceIdInt);

        if (currentUsbDevice != null) {
            currentUsbDevice.setDeviceState(USBRedirectState.UNSET);
            currentUsbDevice.setRedirectedSessionId(null);
            ctxManageUsbDevicesActivity.getClientMonitor().onUsbDeviceRedirectionCancelled(currentUsbDevice.getDeviceId(), currentUsbDevice.getDevicePortDetail());
        }

        if (com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice.getDeviceForID(generatedDeviceIdInt) != null){
            // Removal holds MONITOR_CLIENT_STATE_UPDATE_OBJ so it cannot interleave with other
            // code that synchronizes on the same object.
            synchronized (ctxManageUsbDevicesActivity.getClientMonitor().MONITOR_CLIENT_STATE_UPDATE_OBJ){
                com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice.cleanUpAndRemoveDevice(generatedDeviceIdInt);
            }
        }
        if (ctxManageUsbDevicesActivity.getCurrentSnackBar() != null && ctxManageUsbDevicesActivity.getCurrentSnackBar().isShown()) {
            ctxManageUsbDevicesActivity.getCurrentSnackBar().dismiss();
        }
        // The adapter flag and refresh are posted to the activity's handler, so they run on that
        // handler's thread and not inside this click call.
        ctxManageUsbDevicesActivity.getHandler().post(()->{
            ctxManageUsbDevicesActivity.getCtxUsbDeviceAdapter().setRedirectionRequested(false);
            ctxManageUsbDevicesActivity.getCtxUsbDeviceAdapter().notifyDataSetChanged();
        });
    }
}
