package com.pelvaro.client.module.vd.multitouch;

/**
 * Implemented by the host of the MTVirtualDriver. The VD uses it to hand over its
 * IMtVcTouchEventsCallback implementation to the host.
 * 
 */
public interface IMultitouchVirtualChannelHost
{
    /**
     * MTVirtualDriver will pass an IMtVcTouchEventsCallback so that the host may send touch screen "data" (events, coordinates, etc.).
     */
    void setMtVcEventsCallback(IMtVcTouchEventsCallback mtAndroidTouchEventsCallback);
}
