/*
 * Holds the auto-USB state: a concurrent map from session id to callback info, the id of the last
 * focused session in an atomic reference, and a latch with a count of one. Callers get the shared
 * map, reference and latch directly and work on them in place. Adding a subscriber under a session
 * id that is already present replaces the earlier entry.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.autousb;

import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class CtxMonitorServiceAutoUsbDetail {
    private ConcurrentHashMap<String,CtxMonitorClientAutoUsbCallbackInfo> autoUsbSessionToSubscriberMap;
    private AtomicReference<String> lastFocussedSession;
    /**
     * With a count of one, a single countDown releases every thread waiting on it; the setter can
     * swap in a fresh latch later.
     */
    private CountDownLatch lastFocussedSessionInitLatch;

    public CtxMonitorServiceAutoUsbDetail() {
        autoUsbSessionToSubscriberMap = new ConcurrentHashMap<>();
        lastFocussedSession = new AtomicReference<>(null);
        lastFocussedSessionInitLatch = new CountDownLatch(1);
    }

    public void addAutoUsbSubscriber(String sessionId, ICtxMonitorClientAutoUsbCallbackHandler autoRedirectionHandler, IBinder.DeathRecipient deathRecipient) {
        autoUsbSessionToSubscriberMap.put(sessionId, new CtxMonitorClientAutoUsbCallbackInfo(autoRedirectionHandler, deathRecipient));
    }

    public ConcurrentHashMap<String, CtxMonitorClientAutoUsbCallbackInfo> getAutoUsbSessionToSubscriberMap() {
        return autoUsbSessionToSubscriberMap;
    }

    public AtomicReference<String> getLastFocussedSession() {
        return lastFocussedSession;
    }

    public CountDownLatch getLastFocussedSessionInitLatch() {
        return lastFocussedSessionInitLatch;
    }

    public void removeAutoUsbSubscriber(String sessionId) {
        autoUsbSessionToSubscriberMap.remove(sessionId);
    }

    public void setLastFocussedSessionInitLatch(CountDownLatch lastFocussedSessionInitLatch) {
        this.lastFocussedSessionInitLatch = lastFocussedSessionInitLatch;
    }
}
