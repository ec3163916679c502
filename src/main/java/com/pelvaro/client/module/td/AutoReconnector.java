package com.pelvaro.client.module.td;

import com.pelvaro.hdx.client.icaprofile.MutableIcaProfile;

public interface AutoReconnector {
    
    MutableIcaProfile getProfile ();
    
    void setAcrTimeout (int milliSeconds);
    
    void setCookie (byte [] cookie);
    
    byte [] getCookie ();
    
    /**
     * Returns <code>true</code> if the process performing a reconnect (i.e.
     * calling connect using the auto-reconnect cookie) has not yet called redrawWindow.
     */
    boolean getReconnecting ();
    
    /** Discard all screen delta information and request ICC to  
     * do a reconnect at the next convenient time (i.e. when the switch flushes
     * the current frame data).
     */    
    void requestReconnect ();
}
