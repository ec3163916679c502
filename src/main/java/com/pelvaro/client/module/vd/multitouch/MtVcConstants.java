package com.pelvaro.client.module.vd.multitouch;

/**
 * This class holds several public static constants used by the MT client virtual driver.
 */
public class MtVcConstants
{
    // VD Capability types:
    public final static int MT_DISABLED                  = 0x0000;  // MT Capability Type
    /**
     * Element type key used for the multitouch capability in the caps maps.
     */
    public final static int MT_EL_TYPE_CAP_MULTI_TOUCH   = 0x0001;  // MT Capability Type

    // VD Events:
    public final static int  MT_EL_TYPE_RAW_TOUCH_INPUT   = 0x0001; // Touch type element value
    /**
     * Several constants here share the value 1 but belong to different fields, so they cannot be
     * swapped for one another.
     */
    public final static int  MT_EVENT_RAW_TOUCH_INPUT     = 0x0001; // Touch data element value
    public final static int  MT_POINTERTYPE_PEN           = 0x0001; // Pointer type
    public final static int  MT_POINTERTYPE_TOUCH         = 0x0002; // Pointer type
    public final static int  MT_RAW_TOUCH                 = 0x0001; // Event Type
    /**
     * Touch states as written into each touch element; TOUCH_UPDATE covers both moves and changes
     * to other pointers.
     */
    public final static int  TOUCH_DOWN                   = 0x00;
    public final static int  TOUCH_UPDATE                 = 0x01;
    public final static int  TOUCH_UP                     = 0x02;

    // MT Command IDs:
    public final static int  CMD_BIND_REQUEST  = 0x0000;
    /**
     * Ids below 0x80 are server-to-client commands; 0x80 and above are what the client sends.
     */
    public final static int  CMD_BIND_COMMIT   = 0x0001;
    public final static int  CMD_BIND_RESPONSE = 0x0080;
    public final static int  CMD_RAW_TOUCH_INPUT = 0x0081;
    
    // MT Static Strings
    public final static String CTXMT_VIRTUAL_CHANNEL_NAME = "CTXMTCH";
}
