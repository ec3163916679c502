/*
 * Defines the soft keyboard contract with size-change notifications, plus a set of decorators: a
 * listener-queue base, a state-tracking base that settles transient states, a pass-through base,
 * and factories that merge two keyboards, move requests onto a handler, log, or attach an extra
 * listener. In the queue-based classes each registered listener is called once with the state
 * after an operation completes, then dropped. Decorators nest, so a request flows from the
 * outermost wrapper inward and the state report flows back out through each wrapped listener.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;

import com.pelvaro.hdx.client.LogHelper;

import java.util.ArrayList;
import java.util.List;

public interface SoftKeyboardController extends ISoftKeyboard {
    /**
     * Synchronous fallback: each request flips the state and reports it to the listener
     * immediately, so the listener must not be null. addWhenHidden reports UP and addWhenShown
     * reports DOWN.
     */
    SoftKeyboardController DEFAULT = new SoftKeyboardController() {
        private State state = State.DOWN;

        @Override
        public void sizeChanged(int oldw, int oldh, int w, int h, StateListener listener) {
            // Not supported
        }

        @Override
        public void addWhenHidden(StateListener listener) {
            state = State.UP;
            listener.onStateChanged(this.state);
        }

        @Override
        public void addWhenShown(StateListener listener) {
            state = State.DOWN;
            listener.onStateChanged(this.state);
        }

        @Override
        public State getState() {
            return state;
        }
    };

    void sizeChanged(int oldw, int oldh, int w, int h, StateListener listener);

    /**
     * Keeps listeners until the next notifyListeners call, which calls each one once and forgets
     * it; null listeners are ignored.
     */
    abstract class ListeningSoftKeyboard implements SoftKeyboardController {
        private final List<StateListener> listeners = new ArrayList<>();

        protected void notifyListeners() {
            // Copies and clears under the lock, then calls listeners outside it. A listener can
            // therefore register again during its callback without blocking or changing the list
            // being iterated; such a listener waits for the next notification.
            final List<StateListener> tmp = new ArrayList<>();
            synchronized (this) {
                tmp.addAll(this.listeners);
                this.listeners.clear();
            }
            for (StateListener listener : tmp) {
                listener.onStateChanged(getState());
            }
        }

        public synchronized void addListener(StateListener listener) {
            if (listener != null) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Tracks state across size changes; subclasses override computeState to detect the keyboard
     * moving.
     */
    abstract class AnimatedSoftKeyboard extends ListeningSoftKeyboard {
        protected State state = State.DOWN;

        @Override
        public void sizeChanged(int oldw, int oldh, int w, int h, StateListener listener) {
            final State newState = computeState(this.state, oldw, oldh, w, h);
            if (newState != this.state) {
                this.state = newState;
                addListener(listener);
            }
            switch (this.state) {
                case GOING_DOWN:
                    this.state = State.DOWN;
                    notifyListeners();
                    break;
                case COMING_UP:
                    this.state = State.UP;
                    notifyListeners();
                    break;
            }
        }


        protected State computeState(State currentState, int oldw, int oldh, int w, int h) {
            return currentState;
        }

        public synchronized State getState() {
            return this.state;
        }
    }

    /**
     * Base that forwards every call to the delegate, so subclasses override only what they change.
     */
    abstract class ForwardingSoftKeyboard implements SoftKeyboardController {
        private final SoftKeyboardController delegate;

        public ForwardingSoftKeyboard(SoftKeyboardController delegate) {
            this.delegate = delegate;
        }

        @Override
        public void sizeChanged(int oldw, int oldh, int w, int h, StateListener listener) {
            delegate.sizeChanged(oldw, oldh, w, h, listener);
        }

        @Override
        public void addWhenHidden(StateListener listener) {
            delegate.addWhenHidden(listener);
        }

        @Override
        public void addWhenShown(StateListener listener) {
            delegate.addWhenShown(listener);
        }

        @Override
        public State getState() {
            return delegate.getState();
        }
    }

    class SoftKeyboards {
        /**
         * Returns the non-null argument when one is null, and null when both are.
         */
        public static SoftKeyboardController merge(final SoftKeyboardController a, final SoftKeyboardController b) {
            if (a == null && b == null) return null;
            if (a == null) return b;
            if (b == null) return a;

            // b is resized first, its state changes are applied to a and vice versa
            return new SoftKeyboardController() {
                private StateListener pendingListener;
                private final StateListener bListener;
                private final StateListener aListener;


                {
                    bListener = toListener(b);
                    aListener = toListener(a);
                }

                @Override
                public void sizeChanged(int oldw, int oldh, int w, int h, StateListener listener) {
                    // Size changes cascade: b is resized with a listener that mirrors its reported
                    // state onto a, then a with one that mirrors onto b. pendingListener carries
                    // the caller's listener into those mirrored requests; a report that arrives
                    // after this method returns finds it null.
                    pendingListener = listener; // this will be used during the notification process
                    b.sizeChanged(oldw, oldh, w, h, aListener);
                    pendingListener = listener;
                    a.sizeChanged(oldw, oldh, w, h, bListener);
                    pendingListener = null;
                }

                @Override
                public void addWhenHidden(StateListener listener) {
                    a.addWhenHidden(s -> forwardHidden(b, listener, s)); // forward the call to the other keyboard
                }

                @Override
                public void addWhenShown(StateListener listener) {
                    a.addWhenShown(s -> forwardShown(b, listener, s)); // forward the call to the other keyboard
                }

                @Override
                public State getState() {
                    return b.getState(); // the state of this universe is the state of B
                }

                private StateListener toListener(SoftKeyboardController controller) {
                    return s -> applyState(controller, s);
                }

                // Mirrors only settled states: UP asks the keyboard to addWhenHidden and DOWN asks
                // it to addWhenShown, while COMING_UP and GOING_DOWN are ignored.
                private void applyState(SoftKeyboardController keyboard, State state) {
                    // ensure that only the keyboard that needs change takes action
                    switch (state) {
                        case UP:
                            keyboard.addWhenHidden(pendingListener);
                            break;
                        case DOWN:
                            keyboard.addWhenShown(pendingListener);
                            break;
                    }
                }

                // Example: if a reports COMING_UP, b receives the same request with the caller's
                // listener and the caller hears b's state. A report of DOWN goes straight to the
                // caller and leaves b untouched.
                private static void forwardHidden(SoftKeyboardController keyboard, StateListener listener, State state) {
                    // ensure that only the keyboard that needs change takes action
                    if (state == State.UP || state == State.COMING_UP) {
                        keyboard.addWhenHidden(listener);
                    } else {
                        listener.onStateChanged(state);
                    }
                }

                // Counterpart of forwardHidden for the DOWN and GOING_DOWN states.
                private static void forwardShown(SoftKeyboardController keyboard, StateListener listener, State state) {
                    // ensure that only the keyboard that needs change takes action
                    if (state == State.DOWN || state == State.GOING_DOWN) {
                        keyboard.addWhenShown(listener);
                    } else {
                        listener.onStateChanged(state);
                    }
                }
            };
        }

        /**
         * Wraps the delegate in a HandlerSoftKeyboard, so add requests are serialized onto the
         * handler's thread and coalesced to the latest one.
         */
        public static SoftKeyboardController withHandler(Handler handler, SoftKeyboardController delegate) {
            return new HandlerSoftKeyboard(handler, delegate);
        }

        /**
         * A null logger returns the delegate itself. Otherwise the delegate's state is logged
         * before and after each call; addWhenHidden is logged as show() and addWhenShown as
         * hide().
         */
        public static SoftKeyboardController withLogging(final SoftKeyboardController delegate, final LogHelper.Logger logger) {
            return logger == null
                    ? delegate
                    : new SoftKeyboardController() {
                @Override
                public void sizeChanged(int oldw, int oldh, int w, int h, StateListener listener) {

                    logger.log("onSizeChanged(" + oldw + "," + oldh + "," + w + "," + h + ") before, state: " + delegate.getState().name());
                    delegate.sizeChanged(oldw, oldh, w, h, listener);
                    logger.log("onSizeChanged() after, state: " + delegate.getState().name());
                }

                @Override
                public void addWhenHidden(StateListener listener) {
                    logger.log("show() before, state: " + delegate.getState().name());
                    delegate.addWhenHidden(listener);
                    logger.log("show() after, state: " + delegate.getState().name());
                }

                @Override
                public void addWhenShown(StateListener listener) {
                    logger.log("hide() before, state: " + delegate.getState().name());
                    delegate.addWhenShown(listener);
                    logger.log("hide() after, state: " + delegate.getState().name());
                }

                @Override
                public State getState() {
                    return delegate.getState();
                }
            };
        }

        /**
         * Wraps every listener passed in, so for each report the caller's listener runs first and
         * then the fixed listener, both with the same state.
         */
        public static SoftKeyboardController withListener(final SoftKeyboardController delegate, final StateListener listener) {
            return new SoftKeyboardController() {
                @Override
                public void sizeChanged(int oldw, int oldh, int w, int h, final StateListener delegateListener) {
                    delegate.sizeChanged(oldw, oldh, w, h, chain(delegateListener));
                }

                @Override
                public void addWhenHidden(final StateListener delegateListener) {
                    delegate.addWhenHidden(chain(delegateListener));
                }

                @Override
                public void addWhenShown(final StateListener delegateListener) {
                    delegate.addWhenShown(chain(delegateListener));
                }

                @Override
                public State getState() {
                    return delegate.getState();
                }

                private StateListener chain(final StateListener delegateListener) {
                    return state -> {
                        delegateListener.onStateChanged(state);
                        listener.onStateChanged(state);
                    };
                }
            };
        }
    }
}
