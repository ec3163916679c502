/*
 * One state of a machine. It maps event ids to transitions and may also have a default transition;
 * processEvent runs the matching transition and returns the index of the next state.
 */
package com.pelvaro.client.module.vd.scard;

import java.util.Hashtable;

class FsmState {
    public static final String TAG = "SCardVirtualDriver";

    private Fsm _fsm = null;
    private int _index = 0;
    private String _name = "";
    private Hashtable<Integer, FsmTransition> _id2Transitions = new Hashtable<Integer, FsmTransition>();
    private FsmTransition _defaultTransition = null;

    public FsmState(Fsm fsm, int index, String name) {
        _fsm = fsm;
        _index = index;
        _name = name;
    }

    public void addTransition(int id, FsmTransition transition) {
        // Adding a transition for an id that is already mapped replaces the earlier one.
        _id2Transitions.put(id, transition);
    }

    public int getIndex() {
        return _index;
    }

    public String getName() {
        return _name;
    }

    public int processEvent(FsmEvent e) throws Exception {
        // With no matching transition and no default, the event is ignored and the state stays
        // where it is. Whatever index a transition returns is used as the next index without a
        // range check.
        int next_state_index = _index;
        FsmTransition transition = _id2Transitions.get(e.getId());
        if (transition != null) {
            next_state_index = transition.execute(e);
        } else if (_defaultTransition != null) {
            next_state_index = _defaultTransition.execute(e);
        }
        return next_state_index;
    }

    public void setDefaultTransition(FsmTransition transition) {
        _defaultTransition = transition;
    }
}
