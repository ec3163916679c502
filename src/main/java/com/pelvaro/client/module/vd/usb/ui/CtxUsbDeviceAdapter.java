/*
 * Binds a mixed list to RecyclerView rows. CtxUsbDevice objects get a device row with name, status
 * text and a redirect switch, and any other object gets an advanced-preferences row. The activity
 * replaces adapterItems directly and calls notifyDataSetChanged. setRedirectionRequested turns
 * every switch off while a redirect is pending. Device view holders receive the same item list and
 * session id.
 */
package com.pelvaro.client.module.vd.usb.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;

import app.resources2.LayoutIds;

import java.util.ArrayList;
import java.util.List;

//<editor-fold desc="USBDeviceAdapter Class Implementation">
public class CtxUsbDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * getItemViewType returns 1 for a device and 2 for anything else. onCreateViewHolder treats
     * every type other than 1 as the preferences row.
     */
    private static final int USB_DEVICE_ITEM_TYPE = 1;
    private static final int ADVANCED_PREF_TYPE = 2;
    /**
     * Package-private, so the activity clears and refills it directly. Each device view holder
     * receives this same list object.
     */
    List<Object> adapterItems = new ArrayList<>();
    private String currentSessionId;
    private Context context;
    /**
     * Set true when a redirect starts and false on accept, reject, error or reset. It is read on
     * each bind.
     */
    private volatile boolean redirectionRequested = false;

    public CtxUsbDeviceAdapter(
            Context context,
            String currentSessionId,
            List<CtxUsbDevice> listOfUsbDevices)
    {
        this.context = context;
        this.currentSessionId = currentSessionId;

        // Only the initial entries are copied in. Later updates go through adapterItems.
        adapterItems.addAll(listOfUsbDevices);

    }

    @Override
    public int getItemCount()
    {
        return adapterItems.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return adapterItems.get(position) instanceof CtxUsbDevice ?
                USB_DEVICE_ITEM_TYPE : ADVANCED_PREF_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        Object currentItem = adapterItems.get(position);
        if (currentItem instanceof CtxUsbDevice)
        {
            CtxUsbDevice currentDevice = (CtxUsbDevice) currentItem;
            CtxUsbDeviceViewHolder citrixUsbDeviceViewHolder = (CtxUsbDeviceViewHolder) viewHolder;
            citrixUsbDeviceViewHolder.deviceNameView
                    .setText(currentDevice.getUsbDeviceName());
            citrixUsbDeviceViewHolder.deviceStatusView
                    .setText(currentDevice.getDeviceState().getMeaning());
            // Clears the old listener so that setChecked on a recycled row does not fire it as if
            // the user had toggled the switch. It is reattached after binding.
            citrixUsbDeviceViewHolder.redirectSwitch.setOnCheckedChangeListener(null);

            // A device redirected to another session stays disabled here. One with no session
            // is always enabled.
            if (currentDevice.getRedirectedSessionId() != null)
            {
                citrixUsbDeviceViewHolder.rootView.setEnabled(
                        currentDevice.getRedirectedSessionId()
                                .equalsIgnoreCase(currentSessionId));
            }
            else
            {
                citrixUsbDeviceViewHolder.rootView.setEnabled(true);
            }

            // The switch shows on for ACCEPTED, CONNECTING and ANNOUNCED, and off for any other
            // state.
            citrixUsbDeviceViewHolder.redirectSwitch.setChecked(
                    currentDevice.getDeviceState().equals(USBRedirectState.ACCEPTED) ||
                            currentDevice.getDeviceState().equals(USBRedirectState.CONNECTING) ||
                            currentDevice.getDeviceState().equals(USBRedirectState.ANNOUNCED));

            /*
             * Only those devices are enabled or disabled which corresponds to the
             * given session . Rest all are always enabled .
             */
            if (redirectionRequested)
            {
                // A pending redirect disables every switch. Otherwise a device redirected to
                // another session is disabled. For session "s1": a redirected id of "S1" stays
                // enabled because the match ignores case, "s2" is disabled, and null is enabled.
                citrixUsbDeviceViewHolder.redirectSwitch.setEnabled(false);
            }
            else
            {
                citrixUsbDeviceViewHolder.redirectSwitch.setEnabled(
                        currentDevice.getRedirectedSessionId() != null ?
                                currentDevice.getRedirectedSessionId()
                                        .equalsIgnoreCase(currentSessionId) : true);
            }

            citrixUsbDeviceViewHolder.redirectSwitch.setOnCheckedChangeListener(
                    citrixUsbDeviceViewHolder);


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;
        switch (viewType)
        {
            case USB_DEVICE_ITEM_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.usbDeviceItemLayout, parent, false);
                return new CtxUsbDeviceViewHolder(view, context, adapterItems,
                        currentSessionId);

            // Any type other than the device type gets the preferences layout and holder.
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.advancedPrefLayout, parent, false);
                return new CtxUsbAdvancedPrefViewHolder(view, context);
        }
    }

    public void setRedirectionRequested(boolean redirectionRequested)
    {
        // Affects rows only when they are next bound, so callers follow it with
        // notifyDataSetChanged when an immediate change is needed.
        this.redirectionRequested = redirectionRequested;
    }

}
//</editor-fold>
