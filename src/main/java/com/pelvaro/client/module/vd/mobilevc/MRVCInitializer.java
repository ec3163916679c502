/*
 * Wires soft-keyboard state changes to the MRVC events callback. The constructor builds a
 * bind-commit consumer that stores the callback, a converter from keyboard state to flag bits and
 * a listener that converts each state and sends it through the stored callback; the listener drops
 * changes until a callback has been stored. registerMRVCForInstance separately records the host
 * object when the session registry hands it over.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.hdx.client.gui.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.MobileVirtualChannelHost;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.util.Converter;

public class MRVCInitializer
{
    private ISoftKeyboard.StateListener m_mrvcKeyboardStateChange;
    /**
     * Static but assigned in every constructor, so all instances share whichever equivalent
     * converter was built last.
     */
    private static Converter<ISoftKeyboard.State, Integer> m_softKeyboardStateToMRVCKeyboardFlagsConverter;
    private IMrVcEventsCallback m_mrvcEventsCallback;
    private MobileVirtualChannelHost m_mrvcCallbackHost;

    public Converter<ISoftKeyboard.State, Integer> getSoftKeyboardStateToMRVCKeyboardFlagsConverter()
    {
        return m_softKeyboardStateToMRVCKeyboardFlagsConverter;
    }

    public IMrVcEventsCallback getMrvcEventsCallback()
    {
        return m_mrvcEventsCallback;
    }

    public ISoftKeyboard.StateListener getMrvcKeyboardStateChange()
    {
        return m_mrvcKeyboardStateChange;
    }

    public MobileVirtualChannelHost getMrvcCallbackHost()
    {
        return m_mrvcCallbackHost;
    }

    private MobileVirtualChannelHost.EventsCallbackConsumer m_mrvcOnBindCommit;

    public MobileVirtualChannelHost.EventsCallbackConsumer getMrvcOnBindCommit() {
        return m_mrvcOnBindCommit;
    }

    public void setMRVCCallbackHost(MobileVirtualChannelHost host)
    {
        m_mrvcCallbackHost = host;
    }

    public void registerMRVCForInstance(Session sessionInstance, MobileVirtualChannelHost.RotationListener rotationListener)
    {
        // The host object is cast without a check, so anything that is not a
        // MobileVirtualChannelHost fails with ClassCastException; a host passed earlier to
        // setMRVCCallbackHost is replaced.
        sessionInstance.getRegistry().addListener( 1, (id, hostObject) -> {
            m_mrvcCallbackHost = (MobileVirtualChannelHost) hostObject;
            m_mrvcCallbackHost.setRotationListener(rotationListener);
            m_mrvcCallbackHost.startCleanupTask();
        });
    }

    public MRVCInitializer()
    {
        initMrvcBindCommit();
        initKeyboardFlagsConverter();
        initMrvcKeyboardStateChange();
    }

    private void initKeyboardFlagsConverter()
    {
        // UP maps to 0x02 | 0x04 = 0x06; every other state, null included, maps to 0.
        m_softKeyboardStateToMRVCKeyboardFlagsConverter = softKeyboardState ->
                softKeyboardState == ISoftKeyboard.State.UP
                ? KeyboardStateInformation.KYBD_VISIBLE | KeyboardStateInformation.KYBD_EXT_FLAG
                : 0;
    }

    private void initMrvcBindCommit()
    {
        m_mrvcOnBindCommit = eventsCallback -> m_mrvcEventsCallback = eventsCallback;
    }

    private void initMrvcKeyboardStateChange()
    {
        m_mrvcKeyboardStateChange = state -> {
            // Needed because state changes can arrive before the bind-commit consumer has stored a
            // callback.
            if (m_mrvcEventsCallback == null) return;
            int v = m_softKeyboardStateToMRVCKeyboardFlagsConverter.apply(state);
            m_mrvcEventsCallback.sendEventKeyboardStateChanged(v);
        };
    }
}
