/*
 * Keeps a static, session-keyed registry of USB monitor clients and of the feature-enabler
 * callbacks that are waiting on them. Registering a client and subscribing an enabler can happen
 * in either order. Whichever call comes second fires onUsbRedirectionFeatureEnabled, so an enabler
 * is notified whether it subscribed before or after the client appeared.
 */
package com.pelvaro.client.module.vd.usb.monitoring.client;

import com.pelvaro.client.module.vd.usb.monitoring.client.events.CtxUsbFeatureEnabler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CtxUsbMonitorClientRepository
{


    /*
     * Making this thread safe.
     */

    private static ConcurrentHashMap<String, CtxUsbMonitorClient> clientMonitorMap = new ConcurrentHashMap<String, CtxUsbMonitorClient>();

    private static ConcurrentHashMap<String, List<CtxUsbFeatureEnabler>> enablerListenerMap = new ConcurrentHashMap<String, List<CtxUsbFeatureEnabler>>();

    /**
     * Replaces any client already stored for the session, then notifies each enabler already
     * subscribed. Adding a client again for the same session notifies them again.
     */
    public static synchronized void addToClientRepository(String sessionId,CtxUsbMonitorClient monitorClient)
    {
        clientMonitorMap.put(sessionId, monitorClient);

        List<CtxUsbFeatureEnabler> usbFeatureEnablers = enablerListenerMap.get(sessionId);

        if(usbFeatureEnablers!=null)
        {
            usbFeatureEnablers.forEach(CtxUsbFeatureEnabler::onUsbRedirectionFeatureEnabled);
        }
    }

    public static CtxUsbMonitorClient getUsbMonitorClientForSession(String sessionId)
    {
        return clientMonitorMap.get(sessionId);
    }


    /**
     * Drops only the enabler list; the session's client entry stays in place.
     */
    public static synchronized void purgeUsbEnablersFor(String sessionId)
    {
        enablerListenerMap.remove(sessionId);
    }

    public static void removeFromClientRepository(String sessionId)
    {
        clientMonitorMap.remove(sessionId);
    }

    /**
     * The list is created on the first subscription for a session. Subscribing the same enabler
     * twice stores it twice. Because this method and addToClientRepository both synchronize on the
     * class, a subscription cannot fall between a client's put and its notification loop.
     */
    public static synchronized void subscribeToUsbEnabledEventFor(String sessionId, CtxUsbFeatureEnabler usbFeatureEnabler)
    {
        List<CtxUsbFeatureEnabler> usbFeatureEnablers = enablerListenerMap.get(sessionId);

        if(usbFeatureEnablers == null)
        {
            usbFeatureEnablers = new ArrayList<CtxUsbFeatureEnabler>();
            usbFeatureEnablers.add(usbFeatureEnabler);
            enablerListenerMap.put(sessionId,usbFeatureEnablers);
        }
        else
        {
            usbFeatureEnablers.add(usbFeatureEnabler);
        }

        /*
         * if we already have a client connected for the current session we can activate the usb monitoring.
         */
        if(clientMonitorMap.get(sessionId)!=null)
        {
            usbFeatureEnabler.onUsbRedirectionFeatureEnabled();
        }


    }


}
