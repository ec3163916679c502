/*
 * Runs a state machine on its own worker thread. The start event launches the thread, other events
 * are handed to it through a synchronous queue, and the thread passes each one to the current
 * state, whose return value selects the next state. Stop sends a stop event through the same queue
 * and waits for the thread to end.
 */
package com.pelvaro.client.module.vd.scard;

import java.util.concurrent.SynchronousQueue;

import app.logging2.Logger2;

public abstract class FsmActiveFsm extends Fsm {
    private static final String TAG = "SCardVirtualDriver";

    /**
     * Control events are told apart by id alone, so ordinary events must not use these ids.
     */
    private static final int EVENT_ID_START_ACTIVE_FSM = -268435455;
    private static final int EVENT_ID_STOP_ACTIVE_FSM = -268435454;

    protected class ActiveFsmStartEvent implements FsmEvent {
        @Override
        public int getId() {
            return EVENT_ID_START_ACTIVE_FSM;
        }
    }

    protected class ActiveFsmStopEvent implements FsmEvent {
        @Override
        public int getId() {
            return EVENT_ID_STOP_ACTIVE_FSM;
        }
    }

    private ActiveFsmThread _activeFsmThread = new ActiveFsmThread();

    private SynchronousQueue<FsmEvent> _activeFsmQueue = new SynchronousQueue<FsmEvent>();

    FsmActiveFsm(String name) {
        super(name);
    }

    @Override
    public void processEvent(FsmEvent e) throws Exception {
        // States are built lazily on the first event, which is before the worker thread can read
        // them.
        if (states.size() == 0) {
            initializeStates();
        }

        int e_id = e.getId();
        if (e_id == EVENT_ID_START_ACTIVE_FSM) {
            _activeFsmThread.start();
        } else {
            try {
                // A SynchronousQueue has no capacity, so put blocks the caller until the worker
                // thread takes the event, or until the caller is interrupted.
                _activeFsmQueue.put(e);
            } catch (InterruptedException ie) {
                Logger2.verbose(TAG, "FsmActiveFsm.processEvent: exception: " + ie.toString());
            }
        }
    }

    protected class ActiveFsmThread extends Thread {
        @Override
        public void run() {
            Logger2.debug(TAG, "FsmActiveFsm.ActiveFsmThread.run: executing...");
            boolean stop_called = false;

            while (!stop_called) {
                try {
                    FsmEvent e = _activeFsmQueue.take();

                    if (e.getId() == EVENT_ID_STOP_ACTIVE_FSM) {
                        stop_called = true;
                    } else {
                        currentStateIndex = states.elementAt(currentStateIndex).processEvent(e);
                    }
                } catch (Exception ex) {
                    Logger2.verbose(TAG, ex.toString());
                    StackTraceElement[] trace = ex.getStackTrace();
                    for (int i = 0; i < trace.length; i++) {
                        Logger2.debug(TAG, trace[i].toString());
                    }
                    // Any exception from a state ends the loop and with it the thread.
                    break;
                }
            }

            Logger2.debug(TAG, "FsmActiveFsm.ActiveFsmThread.run: ending...");
        }
    }

    /**
     * A Thread can be started only once, so a second call throws inside processEvent and is only
     * logged here.
     */
    public void start() {
        try {
            processEvent(new ActiveFsmStartEvent());
        } catch (Exception ex) {
            Logger2.verbose(TAG, "FsmActiveFsm.start: exception: " + ex.toString());
        }
    }

    public void stop() {
        try {
            _activeFsmQueue.put(new ActiveFsmStopEvent());
            _activeFsmThread.join();
        } catch (InterruptedException ie) {
            Logger2.verbose(TAG, "FsmActiveFsm.stop: exception: " + ie.toString());
        }
    }
}
