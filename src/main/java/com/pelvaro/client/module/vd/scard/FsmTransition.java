/*
 * Action run for an event; it returns the index of the state the machine moves to.
 */
package com.pelvaro.client.module.vd.scard;

public interface FsmTransition {
    public int execute(FsmEvent e) throws Exception;
}
