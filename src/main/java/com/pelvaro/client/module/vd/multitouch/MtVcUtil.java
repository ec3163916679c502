/*
 * Reads capability elements from a virtual stream into a map keyed by element type, and builds the
 * client's reply caps from that map. generateCapsFromWire reads an array header, then one element
 * header per element, and hands each to readCapFromWire. That method parses multitouch caps and
 * skips over the bytes of any other element type, so the stream stays aligned for the next
 * element. generateClientCaps then answers a remote multitouch cap with one of the client's own.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.caps.MtVcTouchCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Hashtable;
import java.util.Map;

import app.logging2.Logger2;

public class MtVcUtil
{
    private static final String TAG = "MtVcUtil";
    
    private MtVcUtil() {}

    /**
     * Reads exactly m_ElementsCount elements. If two elements share a type, the later one replaces
     * the earlier in the map.
     */
    public static Map<Integer, WireCap> generateCapsFromWire(VirtualStream vstrm) throws EOFException
    {
        Hashtable<Integer, WireCap> caps = new Hashtable<Integer, WireCap>();
        MtVcElementArrayHeader array_hdr = MtVcElementArrayHeader.createFromStream(vstrm);
        
        MtVcElementHeader head;
        WireCap elem;
        for (int i = 0; i < array_hdr.m_ElementsCount; ++i) {
            head = MtVcElementHeader.createFromStream(vstrm);
            elem = readCapFromWire(head, vstrm);

            // Unknown types yield null, and Hashtable refuses null values, so only parsed caps are
            // stored.
            if (elem != null) {
                Logger2.debug(TAG, "generateCapsFromWire(): " + elem.toString());
                
                caps.put(Integer.valueOf(head.getElementType()), elem);
            }
        }
        
        return caps;
    }
    
    /**
     * Returns an empty map when the remote caps have no multitouch entry. Otherwise it returns a
     * single multitouch entry carrying maxContacts.
     */
    public static Map<Integer, WireCap> generateClientCaps(Map<Integer, WireCap> cps, int maxContacts)
    {
        Hashtable<Integer, WireCap> client_caps = new Hashtable<Integer, WireCap>();
        Integer key = Integer.valueOf(MtVcConstants.MT_EL_TYPE_CAP_MULTI_TOUCH);
        
        // Check if the caps exist in the remote caps and add to the client ones
        if (((MtVcTouchCap)cps.get(key)) != null) { // a valid remote cap
            // Add the caps for capabilities with the maxContacts
            client_caps.put(key, new MtVcTouchCap(1, maxContacts));
        }
        
        return client_caps;
    }

    private static WireCap readCapFromWire(MtVcElementHeader header, VirtualStream stream) throws EOFException
    {
        WireCap elem = null;
        if (header.getElementType() == MtVcConstants.MT_EL_TYPE_CAP_MULTI_TOUCH) {
            elem = MtVcTouchCap.createFromStream(stream);
        }
        else {
            // We don't know this header type, skip its data
            int leftover_bytes = header.getByteCount() - MtVcElementHeader.HEADER_SIZE;
            
            if (leftover_bytes > 0) {
                Logger2.debug(TAG, "readCapFromWire(): skipping: " + leftover_bytes + " bytes");
                stream.skipBytes( leftover_bytes );
            }
        }
        
        return elem;
    }
}
