/*
 * Links one USB device row's switch to redirection. When the switch is turned on, it finds the
 * attached Android device by its port detail in CtxUsbContext's device list. If permission is
 * missing, it asks for it and sets the switch back off; if permission is held, it hands the device
 * to the activity to update the UI and redirect it. When the switch is turned off, the client
 * monitor is asked to stop the device by its id. The device list is shared with the adapter and is
 * indexed by the holder's position at the time of the event.
 */
package com.pelvaro.client.module.vd.usb.ui;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.List;

import app.logging2.Logger2;

/***
 *This is view holder for the recyclerView Holds the layout for
 *the cardview in the Activity to Manage Devices.
 */

class CtxUsbDeviceViewHolder extends RecyclerView.ViewHolder implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * Must be a CtxManageUsbDevicesActivity, because the constructor casts the given Context to
     * that type and throws ClassCastException for any other Context.
     */
    private CtxManageUsbDevicesActivity context;
    View rootView;
    /**
     * Indexed by adapter position, and each element is cast to CtxUsbDevice when the switch
     * changes, so the entry at any bound position must be that type or null.
     */
    private List<Object> ctxUsbDevices;
    private String currentSesssionId;
    private RelativeLayout relativeLayout;
    SwitchCompat redirectSwitch; // Switch to enable/disable redirection
    AppCompatTextView deviceNameView; // Usb device name
    AppCompatTextView deviceStatusView; // Status of device

    public CtxUsbDeviceViewHolder(View view, Context context, List<Object> ctxUsbDevices, String currentSesssionId) {
        super(view);
        rootView = view;
        this.context = (CtxManageUsbDevicesActivity) context;
        this.ctxUsbDevices = ctxUsbDevices;
        this.currentSesssionId = currentSesssionId;
        relativeLayout = view.findViewById(R.id.usbDeviceLayout);
        redirectSwitch = view.findViewById(R.id.usbDeviceSwitch);
        deviceNameView = view.findViewById(R.id.usbDeviceName);
        deviceStatusView = view.findViewById(R.id.usbDeviceStatus);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The position is read at event time, so it follows moves in the list. It is NO_POSITION
        // while the holder is unbound or its item is being removed, and then the toggle is
        // ignored.
        int swtichChangePosition = getAdapterPosition();
        if (swtichChangePosition != RecyclerView.NO_POSITION) {
            CtxUsbDevice swithChnageCtxUsbDevice = (CtxUsbDevice) ctxUsbDevices.get(swtichChangePosition);
            if (swithChnageCtxUsbDevice != null) {
                if (isChecked) {
                    // The map is keyed by the device's port detail. A null result means no
                    // attached device has that port, which the warning below reports.
                    android.hardware.usb.UsbDevice ctxUsbDevice = CtxUsbContext.getDeviceList().get(swithChnageCtxUsbDevice.getDevicePortDetail());

                    if (ctxUsbDevice != null) {
                        if (!CtxUsbContext.hasPermission(ctxUsbDevice)) {
                            // The switch is put back off below, so redirection starts only on a
                            // later toggle made once permission is held.
                            CtxUsbContext.requestPermission(ctxUsbDevice, context);
                            Logger2.info("CtxUsb", "Usb Device " + ctxUsbDevice + " is requesting for permissions.");
                            // The listener is detached while the switch is reset, so this method
                            // does not run again and reach the stop branch for the same device.
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setChecked(false);
                            buttonView.setOnCheckedChangeListener(this);
                            return;
                        }
                        // With permission in place, the activity both refreshes the row and starts
                        // redirection for this Android device.
                        context.updateAndRedirectUI(ctxUsbDevice);
                    Logger2.info("CtxUsb", "Usb Device " + ctxUsbDevice + " has permissions requesting for redirection");
                }else{
                    Logger2.warn("CtxUsb", "Unable to Retrive Usb Device maybe removed ?. ");
                }
                } else {
                    // Turning the switch off stops the device by id without consulting permission
                    // or the attached-device list.
                    context.getClientMonitor().stopUsbDeviceFromClientAsync(swithChnageCtxUsbDevice.getDeviceId());
                }
            }

        }
    }
}
