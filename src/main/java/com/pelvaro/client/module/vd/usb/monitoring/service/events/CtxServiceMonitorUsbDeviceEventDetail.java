/*
 * Keeps a concurrent registry of USB event subscribers keyed by a receiver UUID string, each
 * mapped to the binder info that holds its callback and death recipient. Callers add, look up,
 * list and remove entries. Adding under an existing key replaces the earlier entry.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CtxServiceMonitorUsbDeviceEventDetail
{
    private ConcurrentHashMap<String, CtxUsbMonitorEventBinderInfo> eventSubscribers;

    public CtxServiceMonitorUsbDeviceEventDetail()
    {
        this.eventSubscribers = new ConcurrentHashMap<>();
    }

    public void addToSubscriberList(String receiverUUID, CtxUsbMonitorEventBinderInfo ctxUsbMonitorEventBinderInfo)
    {
        // ConcurrentHashMap rejects nulls, so a null UUID or null info throws NullPointerException
        // here.
        eventSubscribers.put(receiverUUID, ctxUsbMonitorEventBinderInfo);
    }

    public Map<String, CtxUsbMonitorEventBinderInfo> getEventSubscribers()
    {
        // Returns the live map itself, so changes made through it or by other threads show up in
        // iteration.
        return eventSubscribers;
    }

    public CtxUsbMonitorEventBinderInfo getSubscriber(String key)
    {
        return this.eventSubscribers.get(key);
    }

    public void removeSubscriber(String UUID)
    {
        this.eventSubscribers.remove(UUID);
    }
}
