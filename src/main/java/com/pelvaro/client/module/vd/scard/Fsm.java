/*
 * Base state machine that keeps an ordered list of states and the index of the current one.
 * processEvent fills the list through initializeStates on first use, then hands the event to the
 * current state and takes the index it returns as the new current state.
 */
package com.pelvaro.client.module.vd.scard;

import java.util.Vector;

public abstract class Fsm {
    Vector<FsmState> states = new Vector<FsmState>();
    /**
     * Starts at 0, so the first state added is the initial state.
     */
    int currentStateIndex = 0;
    private String _name = "";

    Fsm(String name) {
        _name = name;
    }

    void addState(FsmState state) {
        states.add(state);
    }

    void setStateIndex(int index) {
        currentStateIndex = index;
    }

    public int getCurrentStateIndex() {
        return currentStateIndex;
    }

    public String getCurrentStateName() {
        return states.get(currentStateIndex).getName();
    }

    public String getName() {
        return _name;
    }

    public String getStateName(int index) {
        return states.get(index).getName();
    }

    protected abstract void initializeStates();

    public void processEvent(FsmEvent e) throws Exception {
        if (states.size() == 0) {
            initializeStates();
        }

        currentStateIndex = states.elementAt(currentStateIndex).processEvent(e);
    }

    protected void setCurrentStateIndex(int index) {
        currentStateIndex = index;
    }

}
