/*
 * Wires the USB toolbar button so a tap opens the USB device screen for the session stored in its
 * tag, and reports whether a session has a monitor client in CtxUsbMonitorClientRepository.
 */
package com.pelvaro.client.module.vd.usb.ui;

import android.view.View;
import android.widget.ImageButton;

import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.hdx.client.util.ActivityHolder;
import com.pelvaro.hdx.client.util.Converter;
import com.pelvaro.hdx.client.util.IntSource;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class CtxUsbButtonHelper
{

    public static void initializeUsbButton(View view,
                                           String session,
                                           Converter<IntSource, View.OnLongClickListener> longClickListenerFactory,
                                           View usBtnTag,
                                           ActivityHolder activityHolder)
    {
        ImageButton usbButton = view.findViewById(R.id.usbButton);
        usbButton.setVisibility(View.VISIBLE);
        usbButton.setTag(null);
        // The session id stored as the tag is read back on click, so the click handler uses the
        // session last assigned here.
        usbButton.setTag(session);
        usbButton.setOnClickListener(null);
        usbButton.setOnClickListener(view1 ->
        {
            activityHolder.release();
            CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(view1.getTag().toString()).launchUSBActivity(
                    activityHolder.getActivity());
        });
        usbButton.setOnLongClickListener(null);
        // The long-press listener comes from the given factory, fed the fixed description string
        // id.
        usbButton.setOnLongClickListener(longClickListenerFactory.apply(new IntSource.ConstantInt(R.string.usbButtonDescription)));
        if (usBtnTag != null)
        {
            usBtnTag.invalidate();
        }
        view.invalidate();
    }

    public static boolean shouldEnableUsbButton(String sessionId)
    {
        // True only when a monitor client exists for the id; a session without USB monitoring
        // yields false.
        return CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(sessionId) != null;
    }

}
