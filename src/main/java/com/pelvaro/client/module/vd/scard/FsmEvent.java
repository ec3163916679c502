/*
 * Event handed to a state machine. Ids between the two constants are reserved, and FsmActiveFsm's
 * start and stop events use ids from that range.
 */
package com.pelvaro.client.module.vd.scard;

public interface FsmEvent {
    public static final int EVENT_ID_BEGIN_RESERVED = -268435456; // (0xF0000000)
    public static final int EVENT_ID_END_RESERVED = -1; // (0xFFFFFFFF)

    public int getId();
}
