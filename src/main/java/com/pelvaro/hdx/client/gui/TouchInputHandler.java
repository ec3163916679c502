/*
 * Turns Android touch, mouse, stylus, trackball, scroll and key input into calls on an
 * InputEventSink. Key events pass through keyFilterChain, a nest of DelegatingInputListener stages
 * built in the constructor, and the chain's routeKeyEvent result decides which sink gets the key
 * calls, or whether the event is left unhandled. Touch events go to the CustomGestureDetector,
 * whose GestureCallbacks turn taps, long presses and drags into mouse button calls, and then to
 * the optional scale detector. The primaryButtonDown and secondaryButtonDown flags are shared by
 * the gesture callbacks, the touch-up path and the back-key stage, and each is set only from the
 * sink's mouseDown and mouseUp results. When the view is visible, pointer positions come from the
 * session cursor and not from the touch point.
 */
package com.pelvaro.hdx.client.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.util.IntSource;
import geometry.CursorPosition;
import app.input.InputEventSink;

@TargetApi(11)
public class TouchInputHandler implements InputListener {
    /**
     * Scratch position reused by every stage and callback; each use refills it from the session
     * cursor first, because another path may have written it since.
     */
    private final CursorPosition cursorPosition;
    /**
     * Outer listener that receives the gestures forwarded from GestureCallbacks and the
     * placeholder onFling call made at the start of onTouchEvent.
     */
    private final CustomGestureDetector.TwoFingerGestureListener gestureListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final View view;
    /**
     * Bits 1 and 16 are read in onFling and onScroll to choose between scrolling, dragging and
     * forwarding.
     */
    private final BitFlagSet featureFlags;
    private final DelegatingInputListener keyFilterChain;
    private final InputEventSink eventSink;
    /**
     * Hardware scan code that the scan-code stage rewrites to right Alt; 0 turns that stage off.
     */
    private final int scanCode;
    /**
     * Passed as the count of keyPress in onKeyDown, in place of the event's own repeat count.
     */
    private final int repeatCount;
    /**
     * Set only from a mouseDown result and cleared only when mouseUp returns true, so a refused
     * release leaves the button recorded as held.
     */
    private boolean primaryButtonDown;
    private boolean secondaryButtonDown;
    /**
     * Trackball timestamps and counters; a 0 timestamp means no earlier movement on that axis.
     */
    private long lastVerticalScrollTime;
    private int verticalScrollCount;
    private long lastHorizontalScrollTime;
    private int horizontalScrollCount;
    /**
     * Set by onDown and cleared by any touch action other than ACTION_MOVE; onShowPress forwards
     * only while it is set.
     */
    private boolean touchStarted;
    private BaseImeConnection imeSession;
    /**
     * Makes the first key-down send the lock-key events that bring the remote lock states in line
     * with the device.
     */
    private boolean firstKeyEvent;
    /**
     * Lock states as last sent; later key-downs compare the device state against these and send
     * one toggle when they differ.
     */
    private boolean numLockOn;
    private boolean capsLockOn;
    private boolean scrollLockOn;
    /**
     * Computed once at class load from the build brand and board; it moves the role of the back
     * key to MENU in the key stages.
     */
    private static final boolean relianceJioDevice = DeviceEdgeCase.isRelianceJioDevice(
            android.os.Build.BRAND,
            Build.BOARD
    );
    /**
     * Source of the cursor position and of viewport size and whole-session display state.
     */
    private final ViewportInfoView session;

    /**
     * Builds the gesture and scale detectors and the key chain. Each factory gets the next inner
     * stage as its only argument, so the order from the outside in is key chain, Ctrl+Alt+Insert,
     * scan code, repeat, dead key, Ctrl+Space, modifier release, back key to right button,
     * back/forward to mouse buttons, Unicode.
     */
    protected TouchInputHandler(
            final Context context,
            final InputEventSink eventSink,
            final CustomGestureDetector.TwoFingerGestureListener eventListener,
            final ScaleGestureDetector.OnScaleGestureListener scaleListener,
            final ViewportInfoView session,
            final View view,
            final IntSource enableAutoRepeat,
            final BitFlagSet featureFlags,
            final int scanCode,
            final int repeatCount,
            final boolean enableMultiFingerSwipe,
            final boolean checkBackKey
    ) {

        this.cursorPosition = new CursorPosition();
        this.firstKeyEvent = true;
        this.numLockOn = false;
        this.capsLockOn = false;
        this.scrollLockOn = false;
        this.eventSink = eventSink;
        this.session = session;
        this.view = view;
        this.featureFlags = featureFlags;
        this.scanCode = scanCode;
        this.repeatCount = repeatCount;
        this.gestureListener = eventListener;
        // GestureCallbacks is an inner class, so it reads and writes this handler's button flags
        // and cursor.
        this.gestureDetector = new CustomGestureDetector(context, new GestureCallbacks(context), enableMultiFingerSwipe);
        // With no scale listener the field stays null, and onTouchEvent checks for null before
        // using it.
        if (scaleListener == null) {
            this.scaleDetector = null;
        } else {
            // Only pass scaled events through when scaling is actually in progress.
            this.scaleDetector = new ScaleGestureDetector(context, scaleListener) {

                @Override
                public boolean onTouchEvent(final MotionEvent event) {

                    // super.onTouchEvent runs first so the detector sees every event even when the
                    // result is false; the && only hides the result outside a scale gesture.
                    return super.onTouchEvent(event) && this.isInProgress();
                }
            };
        }
        // createConditionalFilter returns its delegate unchanged when checkBackKey is false, so
        // that stage is then left out of the nest altogether.
        this.keyFilterChain = createKeyChain(
                createCtrlShiftFilter(
                        createScanCodeFilter(
                                createRepeatFilter(
                                        enableAutoRepeat,
                                        createDeadKeyFilter(
                                                createAltSpaceFilter(
                                                        createModifierReleaseFilter(
                                                                createConditionalFilter(
                                                                        checkBackKey,
                                                                        createBackKeyFilter(
                                                                                createUnicodeFilter()
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                )
        );
    }

    /**
     * Returns the first argument as it stands, which may itself be null, and returns null when no
     * argument is given; createUnicodeFilter is called with none, so the innermost stage has a
     * null delegate.
     */
    private static DelegatingInputListener firstNonNull(final DelegatingInputListener... delegates) {

        return delegates != null && delegates.length > 0 ? delegates[0] : null;
    }

    /**
     * Outermost stage. It claims a fixed set of system, volume and lock keys, and its own key
     * callbacks are empty, so a claimed key produces nothing from this stage.
     */
    private static DelegatingInputListener createKeyChain(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                // A repeated event gets no delegate; any other event is handed to the
                // Ctrl+Alt+Insert stage.
                return repeatedEvent ? null : this.delegate;
            }

            @Override protected boolean isTrackedKey(final KeyEvent event) {

                final int keyCode = event.getKeyCode();
                // On Reliance Jio devices MENU acts as the back key, so it is not swallowed here.
                return keyCode == KeyEvent.KEYCODE_MENU && !TouchInputHandler.relianceJioDevice
                        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                        || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                        || keyCode == KeyEvent.KEYCODE_CAPS_LOCK
                        || keyCode == KeyEvent.KEYCODE_NUM_LOCK
                        || keyCode == KeyEvent.KEYCODE_SCROLL_LOCK
                        || keyCode == KeyEvent.KEYCODE_SYM
                        || keyCode == KeyEvent.KEYCODE_NUM
                        || keyCode == KeyEvent.KEYCODE_FUNCTION;
            }

            @Override protected boolean shouldBlock(final boolean repeatedEvent) {

                // Repeated events are reported as blocked, matching the null delegate returned for
                // them above.
                return repeatedEvent;
            }

            @Override
            public void keyDown(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

            }

            @Override public void keyPress(
                    final long time, final int metaState, final int unicodeChar, final int count) {

            }
        };
    }

    /**
     * Rebuilds modifier presses for keys from a virtual device while auto-repeat is off. Each
     * modifier time is 0 when idle, a positive event time while its press is pending, and -1 once
     * its keyDown has been sent. pressedKeys keeps pending modifiers in press order, and
     * modifierPressCount counts those added from an event's modifier bits and not from a modifier
     * key-down.
     */
    private DelegatingInputListener createRepeatFilter(
            final IntSource enableAutoRepeat, final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private long ctrlLeftTime;
            private long altLeftTime;
            private long metaLeftTime;
            private long shiftLeftTime;
            private long ctrlRightTime;
            private long altRightTime;
            private long metaRightTime;
            private long shiftRightTime;

            // Modifier state for releases; keyUp sets it from an ordinary key's release and
            // removes each released modifier's bits from it.
            private int metaState;
            // Set in isTrackedKey for space, tab, Enter and numpad Enter, so for those keys
            // keyDown and keyUp take the modifier path and not the character path.
            private boolean confirmKeyHeld;
            private final DelegatingInputListener delegate = firstNonNull(delegates);

            // Press order of pending modifiers; an entry is appended only when that modifier's
            // stored time is 0.
            private int[] pressedKeys = new int[8];
            private int pressedCount = 0;
            private int modifierPressCount = 0;

            // A modifier that already has a time keeps it. Otherwise it is counted as added from
            // event bits and recorded: with the shift-left bit set at event time 1000 and
            // shiftLeftTime 0, modifierPressCount becomes 1, SHIFT_LEFT is appended and
            // shiftLeftTime becomes 1000.
            private long stampPress(final int key, final long time, final long eventTime) {

                if (eventTime != 0) {
                    return eventTime;
                } else {
                    modifierPressCount++;
                    return recordPress(key, time, eventTime);
                }
            }

            // Appends the key only when its stored time is 0, but always returns the new time, so
            // a second down of a held modifier replaces its stored time without adding an entry.
            private long recordPress(final int key, final long time, final long eventTime) {

                if (eventTime == 0) {
                    pressedKeys[pressedCount] = key;
                    pressedCount++;
                }
                return time;
            }

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return this.delegate;
            }

            @Override
            public void keyDown(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                // A character key with no confirm key goes out as keycode 0 with count 100, and
                // all modifier state is then dropped, so pending modifiers are never sent for it.
                if (unicodeChar > 0 && !confirmKeyHeld) {
                    super.keyDown(time, 0, metaState, unicodeChar, 100);
                    super.keyPress(time, metaState, unicodeChar, 100);
                    shiftRightTime = 0;
                    metaRightTime = 0;
                    altRightTime = 0;
                    ctrlRightTime = 0;
                    shiftLeftTime = 0;
                    metaLeftTime = 0;
                    altLeftTime = 0;
                    ctrlLeftTime = 0;
                    this.metaState = 0;
                    modifierPressCount = 0;
                    pressedCount = 0;
                    return;
                }
                // Modifier key-downs are only recorded here and held back until a non-modifier key
                // arrives.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        ctrlRightTime = recordPress(keyCode, time, ctrlRightTime);
                        return;
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        ctrlLeftTime = recordPress(keyCode, time, ctrlLeftTime);
                        return;
                    case KeyEvent.KEYCODE_ALT_LEFT:
                        altLeftTime = recordPress(keyCode, time, altLeftTime);
                        return;
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        altRightTime = recordPress(keyCode, time, altRightTime);
                        return;
                    case KeyEvent.KEYCODE_META_LEFT:
                        metaLeftTime = recordPress(keyCode, time, metaLeftTime);
                        return;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        metaRightTime = recordPress(keyCode, time, metaRightTime);
                        return;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        shiftLeftTime = recordPress(keyCode, time, shiftLeftTime);
                        return;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        shiftRightTime = recordPress(keyCode, time, shiftRightTime);
                        return;
                }

                // Pending modifiers are sent in press order, each with the state built up so far.
                // With pressedKeys [CTRL_LEFT, SHIFT_LEFT], Ctrl goes down with
                // CTRL_LEFT_ON|CTRL_ON, then Shift with those bits plus SHIFT_LEFT_ON|SHIFT_ON.
                // Setting each time to -1 marks that down as sent, which keyUp checks before it
                // sends the release.
                int actualModifierState = 0;
                for (int i = 0; i < pressedCount; i++) {
                    final int key = pressedKeys[i];
                    switch (pressedKeys[i]) {
                        case KeyEvent.KEYCODE_CTRL_RIGHT:
                            actualModifierState |= KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;
                            super.keyDown(ctrlRightTime, key, actualModifierState, unicodeChar, count);
                            ctrlRightTime = -1;
                            break;
                        case KeyEvent.KEYCODE_CTRL_LEFT:
                            actualModifierState |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
                            super.keyDown(ctrlLeftTime, key, actualModifierState, unicodeChar, count);
                            ctrlLeftTime = -1;
                            break;
                        case KeyEvent.KEYCODE_ALT_LEFT:
                            actualModifierState |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
                            super.keyDown(altLeftTime, key, actualModifierState, unicodeChar, count);
                            altLeftTime = -1;
                            break;
                        case KeyEvent.KEYCODE_ALT_RIGHT:
                            actualModifierState |= KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON;
                            super.keyDown(altRightTime, key, actualModifierState, unicodeChar, count);
                            altRightTime = -1;
                            break;
                        case KeyEvent.KEYCODE_META_LEFT:
                            actualModifierState |= KeyEvent.META_META_LEFT_ON | KeyEvent.META_META_ON;
                            super.keyDown(metaLeftTime, key, actualModifierState, unicodeChar, count);
                            metaLeftTime = -1;
                            break;
                        case KeyEvent.KEYCODE_META_RIGHT:
                            actualModifierState |= KeyEvent.META_META_RIGHT_ON | KeyEvent.META_META_ON;
                            super.keyDown(metaRightTime, key, actualModifierState, unicodeChar, count);
                            metaRightTime = -1;
                            break;
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                            actualModifierState |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
                            super.keyDown(shiftLeftTime, key, actualModifierState, unicodeChar, count);
                            shiftLeftTime = -1;
                            break;
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            actualModifierState |= KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;
                            super.keyDown(shiftRightTime, key, actualModifierState, unicodeChar, count);
                            shiftRightTime = -1;
                            break;
                        default:
                            break;
                    }
                }

                // The key itself is sent with the event's own metaState and count, not the
                // built-up value.
                super.keyDown(time, keyCode, metaState, unicodeChar, count);
                super.keyPress(time, metaState, unicodeChar, count);
            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                // Mirrors the Unicode path in keyDown: the release is sent with keycode 0 and
                // count 100.
                if (unicodeChar > 0 && !confirmKeyHeld) {
                    super.keyUp(time, 0, metaState, unicodeChar, 100);
                    return;
                }
                // True only when the modifier's down was sent, shown by a stored time of -1.
                boolean wasDown;

                // Every modifier branch resets its time to 0 so the next press is recorded again.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        wasDown = ctrlRightTime == -1;
                        ctrlRightTime = 0;
                        break;
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        wasDown = ctrlLeftTime == -1;
                        ctrlLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_ALT_LEFT:
                        wasDown = altLeftTime == -1;
                        altLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        wasDown = altRightTime == -1;
                        altRightTime = 0;
                        break;
                    case KeyEvent.KEYCODE_META_LEFT:
                        wasDown = metaLeftTime == -1;
                        metaLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        wasDown = metaRightTime == -1;
                        metaRightTime = 0;
                        break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        wasDown = shiftLeftTime == -1;
                        shiftLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        wasDown = shiftRightTime == -1;
                        shiftRightTime = 0;
                        break;
                    default:
                        super.keyUp(time, keyCode, metaState, unicodeChar, count);

                        // After an ordinary key is released, the modifiers taken from its modifier
                        // state are released newest first. For example, with pressedCount 3 and
                        // modifierPressCount 2, entries 2 then 1 are released. Each release calls
                        // back into keyUp and takes the modifier branch.
                        this.metaState = metaState;

                        for (int i = pressedCount; i > (pressedCount - modifierPressCount); i--) {
                            keyUp(time, pressedKeys[i - 1], this.metaState, unicodeChar, count);
                        }
                        // Both counts are cleared only after the loop, because the nested keyUp
                        // calls read pressedKeys while it runs.
                        modifierPressCount = 0;
                        pressedCount = 0;
                        return;
                }

                // A modifier released before any ordinary key never had its down sent, so it is
                // removed from pressedKeys by shifting later entries left and nothing is sent.
                // Releasing ALT_LEFT from [CTRL_LEFT, ALT_LEFT, SHIFT_LEFT] leaves [CTRL_LEFT,
                // SHIFT_LEFT] and pressedCount 2.
                if (!wasDown) {
                    for (int i = 0; i < pressedCount; i++) {
                        if (pressedKeys[i] == keyCode) {
                            pressedCount--;
                            for (int j = i; j < pressedCount; j++) {
                                pressedKeys[j] = pressedKeys[j + 1];
                            }
                            return;
                        }
                    }
                    return;
                }

                // normalizeMetaState puts back a combined bit while the other side is still held:
                // releasing CTRL_LEFT from CTRL_ON|CTRL_LEFT_ON|CTRL_RIGHT_ON first leaves
                // CTRL_RIGHT_ON, and normalizing adds CTRL_ON again.
                this.metaState = KeyEvent.normalizeMetaState(this.metaState & ~TouchInputHandler.metaStateForKey(keyCode));

                super.keyUp(time, keyCode, this.metaState, unicodeChar, count);
            }

            // Claims every event from device id -1 or 0 while enableAutoRepeat returns 0, and
            // claims nothing otherwise. It also updates confirmKeyHeld and records modifiers as a
            // side effect of being asked.
            @Override protected boolean isTrackedKey(final KeyEvent event) {

                boolean handleRepeats = TouchInputHandler.isVirtualDevice(event.getDeviceId())
                        && enableAutoRepeat.getAsInt() == 0;

                if (handleRepeats) {

                    final int keyCode = event.getKeyCode();
                    confirmKeyHeld = keyCode == KeyEvent.KEYCODE_SPACE
                            || keyCode == KeyEvent.KEYCODE_TAB
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;

                    //Press mods that were not down

                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode != KeyEvent.KEYCODE_CTRL_LEFT
                            && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT
                            && keyCode != KeyEvent.KEYCODE_ALT_LEFT
                            && keyCode != KeyEvent.KEYCODE_ALT_RIGHT
                            && keyCode != KeyEvent.KEYCODE_META_LEFT
                            && keyCode != KeyEvent.KEYCODE_META_RIGHT
                            && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT
                            && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
                        // For a non-modifier key-down, each side modifier bit set on the event is
                        // recorded with the event time, so keyDown sends those modifiers before
                        // the key even if their own key-downs never reached this stage.
                        final int modifiers = event.getModifiers();
                        final long eventTime = event.getEventTime();
                        if (hasModifier(modifiers, KeyEvent.META_CTRL_LEFT_ON)) {
                            ctrlLeftTime = stampPress(KeyEvent.KEYCODE_CTRL_LEFT, eventTime, ctrlLeftTime);
                        }
                        if (hasModifier(modifiers, KeyEvent.META_ALT_LEFT_ON)) {
                            altLeftTime = stampPress(KeyEvent.KEYCODE_ALT_LEFT, eventTime, altLeftTime);
                        }
                        if (hasModifier(modifiers, KeyEvent.META_META_LEFT_ON)) {
                            metaLeftTime = stampPress(KeyEvent.KEYCODE_META_LEFT, eventTime, metaLeftTime);
                        }
                        if (hasModifier(modifiers, KeyEvent.META_SHIFT_LEFT_ON)) {
                            shiftLeftTime = stampPress(KeyEvent.KEYCODE_SHIFT_LEFT, eventTime, shiftLeftTime);
                        }

                        if (hasModifier(modifiers, KeyEvent.META_CTRL_RIGHT_ON)) {
                            ctrlRightTime = stampPress(KeyEvent.KEYCODE_CTRL_RIGHT, eventTime, ctrlRightTime);
                        }
                        if (hasModifier(modifiers, KeyEvent.META_ALT_RIGHT_ON)) {
                            altRightTime = stampPress(KeyEvent.KEYCODE_ALT_RIGHT, eventTime, altRightTime);
                        }
                        if (hasModifier(modifiers, KeyEvent.META_META_RIGHT_ON)) {
                            metaRightTime = stampPress(KeyEvent.KEYCODE_META_RIGHT, eventTime, metaRightTime);
                        }
                        if (hasModifier(modifiers, KeyEvent.META_SHIFT_RIGHT_ON)) {
                            shiftRightTime = stampPress(KeyEvent.KEYCODE_SHIFT_RIGHT, eventTime, shiftRightTime);
                        }
                    }
                    return true;
                }
                return false;
            }

            // Empty on purpose: this stage forwards characters through the superclass keyPress
            // calls in keyDown, so a keyPress aimed at this stage adds nothing.
            @Override public void keyPress(
                    final long eventTime, final int metaState, final int unicodeChar,
                    final int repeatCount) {

            }
        };
    }

    /**
     * True only when the source has every bit of SOURCE_CLASS_BUTTON.
     */
    private static boolean isKeyboardSource(final KeyEvent event) {

        return (event.getSource() & InputDevice.SOURCE_CLASS_BUTTON) == InputDevice.SOURCE_CLASS_BUTTON;
    }

    /**
     * Counts as mouse when the source includes SOURCE_MOUSE or when the first pointer's tool type
     * is mouse or stylus.
     */
    private static boolean isMouseOrStylus(final MotionEvent event) {

        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            return true;
        }
        final int toolType = event.getToolType(0);
        return toolType == MotionEvent.TOOL_TYPE_MOUSE || toolType == MotionEvent.TOOL_TYPE_STYLUS;
    }


    /**
     * Passes only key events from sources outside the button class to the wrapped listener; for
     * button-class keys it returns false without calling it, so the key stays unhandled there.
     */
    private static boolean dispatchToListener(
            final View.OnKeyListener listener, final View v, final int keyCode,
            final KeyEvent event) {

        if (!TouchInputHandler.isKeyboardSource(event)) {
            return listener.onKey(v, keyCode, event);
        }
        return false;
    }

    /**
     * Turns BACK and FORWARD key-downs and key-ups from a button-class source into mouse button
     * presses at the session cursor, button 3 for BACK and 4 for FORWARD. Only ACTION_DOWN and
     * ACTION_UP are claimed, so other actions on these keys pass by.
     */
    private DelegatingInputListener createBackKeyFilter(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return this.delegate;
            }

            @Override
            public void keyDown(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                // The cursor is read fresh on each press, since the pointer may have moved since
                // the last key.
                TouchInputHandler.this.session.getCursor().fillCursorPosition(TouchInputHandler.this.cursorPosition);
                // Only BACK and FORWARD are claimed, so any key that is not BACK here is FORWARD.
                final int which = keyCode == KeyEvent.KEYCODE_BACK ? 3 : 4;
                super.mouseDown(time, metaState, TouchInputHandler.this.cursorPosition.getX(), TouchInputHandler.this.cursorPosition.getY(), which);
            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                TouchInputHandler.this.session.getCursor().fillCursorPosition(TouchInputHandler.this.cursorPosition);
                final int which = keyCode == KeyEvent.KEYCODE_BACK ? 3 : 4;
                super.mouseUp(time, metaState, TouchInputHandler.this.cursorPosition.getX(), TouchInputHandler.this.cursorPosition.getY(), which);
            }

            @Override protected boolean isTrackedKey(final KeyEvent event) {

                final int keyCode = event.getKeyCode();
                final int action = event.getAction();
                return TouchInputHandler.isKeyboardSource(event)
                        && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_FORWARD)
                        && (action == KeyEvent.ACTION_UP || action == KeyEvent.ACTION_DOWN);
            }

            @Override public void keyPress(
                    final long eventTime, final int metaState, final int unicodeChar,
                    final int repeatCount) {

            }
        };
    }

    /**
     * When checkForBack is false the delegate itself is returned and no stage is added. Otherwise
     * BACK, or MENU on flagged devices, from a button-class source becomes mouse button 2 at the
     * cursor. Unlike the other stages it calls this.eventSink directly and not through the
     * superclass, and it shares secondaryButtonDown with the touch paths.
     */
    private DelegatingInputListener createConditionalFilter(
            final boolean checkForBack, final DelegatingInputListener... delegates) {

        final DelegatingInputListener fallbackListener = firstNonNull(delegates);
        return checkForBack ? new DelegatingInputListener() {

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return fallbackListener;
            }

            @Override
            public void keyDown(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                // A second key-down while the button is recorded as held sends nothing, so
                // auto-repeated downs do not press again.
                if (!TouchInputHandler.this.secondaryButtonDown) {

                    TouchInputHandler.this.session.getCursor().fillCursorPosition(TouchInputHandler.this.cursorPosition);
                    // The flag takes mouseDown's result, so a refused press leaves it false and
                    // the matching key-up sends nothing.
                    TouchInputHandler.this.secondaryButtonDown = TouchInputHandler.this.eventSink.mouseDown(
                            time, metaState,
                            TouchInputHandler.this.cursorPosition.getX(),
                            TouchInputHandler.this.cursorPosition.getY(),
                            2
                    );
                }
            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                // The flag is cleared only when mouseUp returns true; after a refused release the
                // next key-up tries again.
                if (TouchInputHandler.this.secondaryButtonDown) {

                    TouchInputHandler.this.session.getCursor().fillCursorPosition(TouchInputHandler.this.cursorPosition);
                    TouchInputHandler.this.secondaryButtonDown = !TouchInputHandler.this.eventSink.mouseUp(
                            time, metaState,
                            TouchInputHandler.this.cursorPosition.getX(),
                            TouchInputHandler.this.cursorPosition.getY(),
                            2
                    );
                }
            }

            @Override protected boolean isTrackedKey(final KeyEvent event) {

                return relianceJioDevice ? TouchInputHandler.isKeyboardSource(event) && event.getKeyCode() == KeyEvent.KEYCODE_MENU
                        : TouchInputHandler.isKeyboardSource(event) && event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }

            @Override public void keyPress(
                    final long eventTime, final int metaState, final int unicodeChar,
                    final int repeatCount) {

            }
        } : fallbackListener;
    }

    /**
     * Rewrites Insert held with both Ctrl and Alt into FORWARD_DEL. Down and up are both
     * rewritten, so the keys sent stay paired; Insert with only one of the two modifiers is not
     * claimed, because hasModifier needs every bit of the mask.
     */
    private static DelegatingInputListener createCtrlShiftFilter(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return this.delegate;
            }

            @Override
            public void keyDown(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                super.keyDown(time, KeyEvent.KEYCODE_FORWARD_DEL, metaState, unicodeChar, count);
            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                super.keyUp(time, KeyEvent.KEYCODE_FORWARD_DEL, metaState, unicodeChar, count);
            }

            @Override public boolean isTrackedKey(final KeyEvent event) {

                return event.getKeyCode() == KeyEvent.KEYCODE_INSERT && TouchInputHandler.hasModifier(event.getModifiers(), KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON);
            }
        };
    }

    /**
     * Sends any key whose scan code equals the configured scanCode as right Alt, on both down and
     * up.
     */
    private DelegatingInputListener createScanCodeFilter(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return this.delegate;
            }

            @Override
            public void keyDown(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                super.keyDown(time, KeyEvent.KEYCODE_ALT_RIGHT, metaState, unicodeChar, count);
            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                super.keyUp(time, KeyEvent.KEYCODE_ALT_RIGHT, metaState, unicodeChar, count);
            }

            @Override public boolean isTrackedKey(final KeyEvent event) {

                // The non-zero test keeps the stage off when scanCode is 0, since events reporting
                // scan code 0 would otherwise all match.
                return TouchInputHandler.this.scanCode != 0 && TouchInputHandler.this.scanCode == event.getScanCode();
            }
        };
    }

    /**
     * Claims the key-up of a modifier from a physical device when the event's modifiers still
     * report that same side bit. Its keyUp is empty, so such a release produces nothing from this
     * stage, and repeated events get no delegate.
     */
    private static DelegatingInputListener createModifierReleaseFilter(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return repeatedEvent ? null : this.delegate;
            }

            @Override protected boolean isTrackedKey(final KeyEvent event) {

                final int keyCode = event.getKeyCode();
                final int metaState = event.getModifiers();
                return event.getAction() == KeyEvent.ACTION_UP
                        && !TouchInputHandler.isVirtualDevice(event.getDeviceId())
                        && ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_CTRL_LEFT_ON))
                        || (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_CTRL_RIGHT_ON))
                        || (keyCode == KeyEvent.KEYCODE_ALT_LEFT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_ALT_LEFT_ON))
                        || (keyCode == KeyEvent.KEYCODE_ALT_RIGHT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_ALT_RIGHT_ON))
                        || (keyCode == KeyEvent.KEYCODE_META_LEFT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_META_LEFT_ON))
                        || (keyCode == KeyEvent.KEYCODE_META_RIGHT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_META_RIGHT_ON))
                        || (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_SHIFT_LEFT_ON))
                        || (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT && TouchInputHandler.hasModifier(metaState, KeyEvent.META_SHIFT_RIGHT_ON)));
            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

            }
        };
    }

    /**
     * Wraps a View.OnKeyListener so it sees only key events from sources outside the button class.
     */
    public static View.OnKeyListener wrapKeyListener(final View.OnKeyListener listener) {

        return (v,keyCode, event) -> dispatchToListener(listener, v, keyCode, event);
    }

    /**
     * Claims key events whose character has the combining-accent bit 0x80000000 set, the flag
     * Android's key maps use for dead keys. keyPress removes that bit, maps five base characters
     * to combining marks and sends the result with meta state 0.
     */
    private DelegatingInputListener createDeadKeyFilter(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);

            @Override
            public void keyPress(
                    final long time, final int metaState, final int unicodeChar, final int count) {

                // 0x80000000 | 126 masks to 126, which the switch maps to 0x0303; any character
                // not listed keeps its original value, accent bit included.
                final int ascii = unicodeChar & 0x7FFFFFFF;
                final int newUniChar;
                // Dead keys are sent as the matching combining diacritical mark.
                switch ((char) ascii) {
                    case 126: {
                        newUniChar = 0x0303;
                        break;
                    }
                    case 39: {
                        newUniChar = 0x0301;
                        break;
                    }
                    case 94: {
                        newUniChar = 0x0302;
                        break;
                    }
                    case 96: {
                        newUniChar = 0x0300;
                        break;
                    }
                    case 34: {
                        newUniChar = 0x030b;
                        break;
                    }
                    default: {
                        newUniChar = unicodeChar;
                        break;
                    }
                }

                // Meta state is sent as 0, so modifiers held with the dead key do not travel with
                // the mark.
                super.keyPress(time, 0, newUniChar, count);
            }

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return repeatedEvent ? null : this.delegate;
            }

            // getUnicodeChar uses the event's own meta state, so the accent bit shows only when
            // the key map reports a dead key for that state.
            @Override protected boolean isTrackedKey(final KeyEvent event) {

                return (event.getUnicodeChar() & 0x80000000) != 0;
            }
        };
    }

    /**
     * Claims the release of Space from a physical device while Ctrl is held. On that release it
     * sends down, press and up one after another, so the whole keystroke is sent only at release.
     */
    private static DelegatingInputListener createAltSpaceFilter(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);
            private long downTime;

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return this.delegate;
            }

            @Override
            public void keyUp(
                    final long time, final int keyCode, final int metaState, final int unicodeChar,
                    final int count) {

                // Down and press carry the down time read from the matched event, and the up
                // carries the release time.
                super.keyDown(downTime, keyCode, metaState, unicodeChar, count);
                super.keyPress(downTime, metaState, unicodeChar, count);
                super.keyUp(time, keyCode, metaState, unicodeChar, count);
            }

            @Override protected boolean isTrackedKey(final KeyEvent event) {

                // Stores the down time of every event inspected, not only claimed ones. keyUp
                // reads the value from the event that was just matched.
                downTime = event.getDownTime();
                return event.getAction() == KeyEvent.ACTION_UP
                        && !TouchInputHandler.isVirtualDevice(event.getDeviceId())
                        && event.getKeyCode() == KeyEvent.KEYCODE_SPACE
                        && TouchInputHandler.hasModifier(event.getModifiers(), KeyEvent.META_CTRL_ON);
            }
        };
    }

    /**
     * Innermost stage. It claims keys held with Ctrl, with Meta, or with Alt when the key gives no
     * character, and replaces the character sent by keyPress with the one the key gives under
     * Shift alone or under no modifiers.
     */
    private static DelegatingInputListener createUnicodeFilter(final DelegatingInputListener... delegates) {

        return new DelegatingInputListener() {

            private final DelegatingInputListener delegate = firstNonNull(delegates);
            private int storedChar;

            @Override
            public void keyPress(
                    final long time, final int metaState, final int unicodeChar, final int count) {

                // The passed character is ignored; the value stored when the event was claimed is
                // sent instead.
                super.keyPress(time, metaState, storedChar, count);
            }

            @Override protected DelegatingInputListener selectDelegate(final boolean repeatedEvent) {

                return this.delegate;
            }

            @Override protected boolean isTrackedKey(final KeyEvent event) {

                final int modifiers = event.getModifiers();
                // && binds tighter than ||, so the test reads as Ctrl, or Alt with
                // getUnicodeChar() 0, or Meta.
                if ((modifiers & KeyEvent.META_CTRL_ON) != 0
                        || (modifiers & KeyEvent.META_ALT_ON) != 0
                        && event.getUnicodeChar() == 0
                        || (modifiers & KeyEvent.META_META_ON) != 0) {
                    final int keyCode = event.getKeyCode();
                    // Shift is kept in the lookup only for non-modifier keys; for a Ctrl, Alt or
                    // Shift key itself the unmodified character is stored.
                    if ((modifiers & KeyEvent.META_SHIFT_ON) != 0
                            && keyCode != KeyEvent.KEYCODE_CTRL_LEFT
                            && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT
                            && keyCode != KeyEvent.KEYCODE_ALT_LEFT
                            && keyCode != KeyEvent.KEYCODE_ALT_RIGHT
                            && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT
                            && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
                        storedChar = event.getUnicodeChar(KeyEvent.META_SHIFT_ON);
                    } else {
                        storedChar = event.getUnicodeChar(0);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Scrolls along the larger axis. For vertical, mouse and stylus send a fixed wheel step of 60
     * against the sign of vertical, while touch sends -vertical as given; for horizontal, one DPAD
     * right or left press and release is sent, whatever the size. With horizontal 3 and vertical
     * -5 from a mouse, |-5| > 3 and vertical < 0, so the wheel gets +60. Equal nonzero sizes take
     * the horizontal branch, and false is returned only when vertical is not larger and horizontal
     * is 0.
     */
    boolean handleScroll(final MotionEvent event, float horizontal, final float vertical) {

        if (Math.abs(vertical) > Math.abs(horizontal)) {
            if (TouchInputHandler.isMouseOrStylus(event)) {
                this.eventSink.mouseWheel(event.getEventTime(), event.getX(), event.getY(), vertical > 0 ? -60 : 60);
            } else {
                this.eventSink.mouseWheel(event.getEventTime(), event.getX(), event.getY(), -vertical);
            }
            return true;
        } else if (horizontal != 0) {
            final long eventTime = event.getEventTime();
            final int key = horizontal > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            final int modifiers = event.getMetaState();
            this.eventSink.keyDown(eventTime, key, modifiers, 0, -1);
            this.eventSink.keyUp(eventTime, key, modifiers, 0, -1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hover moves become pointer moves and scroll actions go to handleScroll with the vertical
     * axis negated: AXIS_VSCROLL 1.0 from a mouse gives vertical -1 and a wheel step of +60.
     * Scroll returns true even when handleScroll sent nothing.
     */
    @Override public boolean onGenericMotionEvent(final MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_HOVER_MOVE:
                this.eventSink.mouseMove(event.getEventTime(), event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_SCROLL:
                this.handleScroll(event,
                        event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                        -event.getAxisValue(MotionEvent.AXIS_VSCROLL)
                );
                return true;
            default:
                return false;
        }
    }

    /**
     * Routes the key through the filter chain and reports it unhandled when no sink comes back. A
     * key whose character equals the first code point of the IME preview text is consumed with
     * nothing sent. Otherwise the lock states are brought in line, then the key-down and a
     * keyPress are sent.
     */
    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final InputEventSink chainedEventSink = this.keyFilterChain.routeKeyEvent(event, this.eventSink);
        if (chainedEventSink == null) {
            return false;
        }

        final long eventTime = event.getEventTime();
        final int unicodeChar = event.getUnicodeChar();
        final int modifiers = event.getModifiers();

        if (this.imeSession != null && this.imeSession.getPreviewText().length() > 0 && this.imeSession.getPreviewText().codePointAt(0) == unicodeChar) {
            return true;
        } else {
            // These events are built only to read the lock key code, its modifiers and its
            // character for the key-downs below; they are never dispatched.
            final KeyEvent evtNumlockOff = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUM_LOCK);
            final KeyEvent evtCapslockOff = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK);
            final KeyEvent evtScrollOff = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SCROLL_LOCK);
            // On the first key the device's lock states are unknown remotely, so each lock key
            // gets one key-down when the device reports it on and two when it reports it off.
            if (this.firstKeyEvent) {
                if (event.isNumLockOn()) {
                    chainedEventSink.keyDown(eventTime, evtNumlockOff.getKeyCode(), evtNumlockOff.getModifiers(), evtNumlockOff.getUnicodeChar(), -1);
                    this.numLockOn = true;
                } else {
                    chainedEventSink.keyDown(eventTime, evtNumlockOff.getKeyCode(), evtNumlockOff.getModifiers(), evtNumlockOff.getUnicodeChar(), -1);
                    chainedEventSink.keyDown(eventTime, evtNumlockOff.getKeyCode(), evtNumlockOff.getModifiers(), evtNumlockOff.getUnicodeChar(), -1);
                    this.numLockOn = false;
                }

                if (event.isCapsLockOn()) {
                    chainedEventSink.keyDown(eventTime, evtCapslockOff.getKeyCode(), evtCapslockOff.getModifiers(), evtCapslockOff.getUnicodeChar(), -1);
                    this.capsLockOn = true;
                } else {
                    chainedEventSink.keyDown(eventTime, evtCapslockOff.getKeyCode(), evtCapslockOff.getModifiers(), evtCapslockOff.getUnicodeChar(), -1);
                    chainedEventSink.keyDown(eventTime, evtCapslockOff.getKeyCode(), evtCapslockOff.getModifiers(), evtCapslockOff.getUnicodeChar(), -1);
                    this.capsLockOn = false;
                }

                if (event.isScrollLockOn()) {
                    chainedEventSink.keyDown(eventTime, evtScrollOff.getKeyCode(), evtScrollOff.getModifiers(), evtScrollOff.getUnicodeChar(), -1);
                    this.scrollLockOn = true;
                } else {
                    chainedEventSink.keyDown(eventTime, evtScrollOff.getKeyCode(), evtScrollOff.getModifiers(), evtScrollOff.getUnicodeChar(), -1);
                    chainedEventSink.keyDown(eventTime, evtScrollOff.getKeyCode(), evtScrollOff.getModifiers(), evtScrollOff.getUnicodeChar(), -1);
                    this.scrollLockOn = false;
                }

                this.firstKeyEvent = false;
            } else {
                // After the first key, a lock key-down goes out only when the device state differs
                // from the recorded one, and the recorded state is flipped to match.
                if (event.isNumLockOn() != this.numLockOn) {
                    chainedEventSink.keyDown(eventTime, evtNumlockOff.getKeyCode(), evtNumlockOff.getModifiers(), evtNumlockOff.getUnicodeChar(), -1);
                    this.numLockOn = !this.numLockOn;
                }

                if (event.isCapsLockOn() != this.capsLockOn) {
                    chainedEventSink.keyDown(eventTime, evtCapslockOff.getKeyCode(), evtCapslockOff.getModifiers(), evtCapslockOff.getUnicodeChar(), -1);
                    this.capsLockOn = !this.capsLockOn;
                }

                if (event.isScrollLockOn() != this.scrollLockOn) {
                    chainedEventSink.keyDown(eventTime, evtScrollOff.getKeyCode(), evtScrollOff.getModifiers(), evtScrollOff.getUnicodeChar(), -1);
                    this.scrollLockOn = !this.scrollLockOn;
                }
            }

            chainedEventSink.keyDown(eventTime, event.getKeyCode(), modifiers, unicodeChar, -1);

            // The count comes from the constructor's repeatCount, not from the event.
            chainedEventSink.keyPress(eventTime, modifiers, unicodeChar, repeatCount);

            return true;
        }
    }

    /**
     * A known keycode is sent as repeatCount down, press and up triples, so a count of 0 sends
     * none. KEYCODE_UNKNOWN carries a string instead: if it equals the IME preview text the
     * session's onShow is called, if it equals the composition text onHide is called and nothing
     * is sent, and otherwise each char goes out as keycode 0 with count 100.
     */
    @Override public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        final InputEventSink chainedEventSink = this.keyFilterChain.routeKeyEvent(event, this.eventSink);
        if (chainedEventSink == null) {
            return false;
        }

        final long eventTime = event.getEventTime();
        final int modifiers = event.getModifiers();

        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            final int unicodeChar = event.getUnicodeChar();
            for (int i = repeatCount; i > 0; i--) {
                chainedEventSink.keyDown(eventTime, keyCode, modifiers, unicodeChar, -1);
                chainedEventSink.keyPress(eventTime, modifiers, unicodeChar, -1);
                chainedEventSink.keyUp(eventTime, keyCode, modifiers, unicodeChar, -1);
            }
            return true;
        } else {
            final String typedString = event.getCharacters();

            if (this.imeSession != null && typedString.equals(this.imeSession.getPreviewText())) {
                this.imeSession.onShow();
                return true;
            } else {
                if (this.imeSession != null && typedString.equals(this.imeSession.getCompositionText())) {
                    this.imeSession.onHide();
                } else {
                    // The loop walks UTF-16 chars, so a character outside the Basic Multilingual
                    // Plane goes out as its two surrogate values one after another.
                    for (int i = 0; i < typedString.length(); i++) {
                        final int unicodeChar = typedString.charAt(i);

                        chainedEventSink.keyDown(eventTime, 0, modifiers, unicodeChar, 100);

                        chainedEventSink.keyPress(eventTime, modifiers, unicodeChar, 100);

                        chainedEventSink.keyUp(eventTime, 0, modifiers, unicodeChar, 100);
                    }
                }
                return true;
            }
        }
    }

    /**
     * Long presses are left to the platform.
     */
    @Override public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {

        return false;
    }

    /**
     * Routes the key-up like onKeyDown. A release whose character matches the first code point of
     * the preview text calls onShow in place of sending a key-up, and still reports the event as
     * handled.
     */
    @Override public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        final InputEventSink chainedEventSink = this.keyFilterChain.routeKeyEvent(event, this.eventSink);
        if (chainedEventSink == null) {
            return false;
        }

        if (this.imeSession != null && this.imeSession.getPreviewText().length() > 0 && this.imeSession.getPreviewText().codePointAt(0) == event.getUnicodeChar()) {
            this.imeSession.onShow();
        } else {
            chainedEventSink.keyUp(event.getEventTime(), event.getKeyCode(), event.getModifiers(), event.getUnicodeChar(), -1);
        }
        return true;
    }

    /**
     * Each event first passes NO_MOTION_EVENT and zero velocities to the outer onFling.
     * touchStarted is cleared before the detectors run, so on ACTION_DOWN the detector's onDown
     * sets it again.
     */
    @Override public boolean onTouchEvent(final MotionEvent event) {
        this.gestureListener.onFling(InputListener.NO_MOTION_EVENT, InputListener.NO_MOTION_EVENT, 0, 0);
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            this.touchStarted = false;
        }

        // The scale detector runs only when the gesture detector did not consume the event. When
        // neither does, an ACTION_UP with a button still recorded as held is finished here, so a
        // drag or press does not stay stuck.
        if (!(this.gestureDetector.onTouchEvent(event) ||
                this.scaleDetector != null && this.scaleDetector.onTouchEvent(event))) {
            if ((this.primaryButtonDown || this.secondaryButtonDown) && event.getAction() == MotionEvent.ACTION_UP) {
                // With the view visible, the release is placed at the session cursor, the same
                // point the press and moves used.
                if (this.view.getVisibility() == View.VISIBLE) {
                    this.session.getCursor().fillCursorPosition(this.cursorPosition);
                    event.setLocation(this.cursorPosition.getX(), this.cursorPosition.getY());
                }
                // The secondary button is released first only when it is held, the pointer is a
                // mouse or stylus and the button state is exactly BUTTON_SECONDARY. Otherwise a
                // held primary is released, and failing that the secondary.
                if (this.secondaryButtonDown &&
                        TouchInputHandler.isMouseOrStylus(event) &&
                        (event.getButtonState() == MotionEvent.BUTTON_SECONDARY)) {
                    this.secondaryButtonDown = !this.eventSink.mouseUp(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 2);
                } else if (this.primaryButtonDown) {
                    this.primaryButtonDown = !this.eventSink.mouseUp(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 0);
                } else {
                    this.secondaryButtonDown = !this.eventSink.mouseUp(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 2);
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Horizontal trackball motion becomes DPAD key presses and vertical motion becomes
     * trackballMove calls, with each axis held off for 500 ms after the other. For a horizontal
     * run with gaps under 500 ms at 1000, 1100, 1200, 1300 and 1400, the count goes 1, 2, 3, 4, 5,
     * and only the move at 1400 sends a key, after which the count restarts from 0. Always returns
     * true.
     */
    @Override public boolean onTrackballEvent(final MotionEvent event) {
        if (Math.abs(event.getX()) > Math.abs(event.getY())) {

            // A vertical movement within the last 500 ms drops horizontal movement altogether, and
            // the horizontal count and time are left unchanged.
            boolean sendEvent = this.lastVerticalScrollTime == 0 || event.getEventTime() - this.lastVerticalScrollTime > 500;

            // Only every fifth horizontal movement in quick succession is sent as a key press.
            if (sendEvent) {
                // After a gap of 500 ms or more the run restarts at 1 and the movement that starts
                // it sends nothing.
                if (this.lastHorizontalScrollTime == 0 || event.getEventTime() - this.lastHorizontalScrollTime >= 500) {
                    this.horizontalScrollCount = 1;
                    sendEvent = false;
                } else {
                    this.horizontalScrollCount++;
                    if (this.horizontalScrollCount == 5) {
                        this.horizontalScrollCount = 0;
                    } else {
                        sendEvent = false;
                    }
                }
                this.lastHorizontalScrollTime = event.getEventTime();
            }

            if (sendEvent) {
                final float horizontal = event.getX();

                if (horizontal != 0) {
                    final long eventTime = event.getEventTime();
                    final int key = horizontal > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
                    final int modifiers = event.getMetaState();
                    this.eventSink.keyDown(eventTime, key, modifiers, 0, -1);
                    this.eventSink.keyUp(eventTime, key, modifiers, 0, -1);
                }
            }
        } else {

            // Vertical timing is updated only when no horizontal movement came in the last 500 ms,
            // and that update is what then holds off horizontal movement.
            boolean countScroll = this.lastHorizontalScrollTime == 0 || event.getEventTime() - this.lastHorizontalScrollTime > 500;

            if (countScroll) {
                // The vertical count cycles 1, 2, 0 inside a run; the event below is sent whenever
                // Y is nonzero, whatever the count.
                if (this.lastVerticalScrollTime == 0 || event.getEventTime() - this.lastVerticalScrollTime >= 500) {
                    this.verticalScrollCount = 1;
                } else {
                    this.verticalScrollCount++;
                    if (this.verticalScrollCount == 3) {
                        this.verticalScrollCount = 0;
                    }
                }
                this.lastVerticalScrollTime = event.getEventTime();
            }

            if (event.getY() != 0) {
                eventSink.trackballMove(event.getEventTime(), event.getX(), event.getY(), event.getY());
            }
        }
        return true;
    }

    /**
     * Stores the current IME session; null is allowed, and every read of imeSession checks for it.
     */
    @Override
    public void onUpdate(BaseImeConnection session) {
        this.imeSession = session;
    }

    /**
     * Device ids -1 and 0 count as virtual; the repeat stage claims only these, while the
     * modifier-release and Ctrl+Space stages skip them.
     */
    private static boolean isVirtualDevice(final int deviceId) {

        return deviceId == -1 || deviceId == 0;
    }

    /**
     * Every bit of the mask must be set, so a combined mask such as Ctrl with Alt needs both.
     */
    private static boolean hasModifier(final int metaState, final int mask) {

        return (metaState & mask) == mask;
    }

    /**
     * Gives the combined and side bits a modifier key sets; any other key gives 0, so clearing its
     * bits changes nothing.
     */
    private static int metaStateForKey(final int keyCode) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_CTRL_LEFT: {
                return KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
            }
            case KeyEvent.KEYCODE_CTRL_RIGHT: {
                return KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_RIGHT_ON;
            }
            case KeyEvent.KEYCODE_ALT_LEFT: {
                return KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
            }
            case KeyEvent.KEYCODE_ALT_RIGHT: {
                return KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON;
            }
            case KeyEvent.KEYCODE_META_LEFT: {
                return KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON;
            }
            case KeyEvent.KEYCODE_META_RIGHT: {
                return KeyEvent.META_META_ON | KeyEvent.META_META_RIGHT_ON;
            }
            case KeyEvent.KEYCODE_SHIFT_LEFT: {
                return KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
            }
            case KeyEvent.KEYCODE_SHIFT_RIGHT: {
                return KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_RIGHT_ON;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Widening to long before the multiply keeps large squares exact: 50000 squared is
     * 2,500,000,000, above the int maximum.
     */
    private static long squareOf(final int i) {

        return i * (long) i;
    }

    /**
     * Receives the detector's callbacks. Multi-finger gestures are mostly forwarded to the outer
     * listener, while taps, long presses and drags become mouse button calls on the sink; the
     * button flags it sets are the outer handler's.
     */
    private class GestureCallbacks implements CustomGestureDetector.TwoFingerGestureListener {

        /**
         * Squared double-tap radius in pixels, so it can be compared with squared distances
         * without a square root.
         */
        private final long doubleTapSlop;
        /**
         * Time of the last onDown; 0 once read by wasLongPress.
         */
        private long lastDownTime;
        private int lastTapX;
        private int lastTapY;
        private long lastTapTime;

        /**
         * A touch counts as a long press when more than 700 ms passed since onDown. Reading it
         * clears lastDownTime, so only the first caller after a down can see true. Mouse and
         * stylus always get false and leave the time untouched.
         */
        private boolean wasLongPress(final MotionEvent event) {

            if (TouchInputHandler.isMouseOrStylus(event)) {
                return false;
            }
            final boolean longPress = this.lastDownTime > 0
                    && event.getEventTime() - this.lastDownTime > 700;
            this.lastDownTime = 0;
            return longPress;
        }

        @Override
        public boolean onTwoFingerTap(
                final MotionEvent mainFinger
        ) {
            return TouchInputHandler.this.gestureListener.onTwoFingerTap(mainFinger);
        }

        @Override
        public boolean onTwoFingerSwipeFull(
                final CustomGestureDetector.MultiFingerGestureDirection multiFingerGestureDirection, final MotionEvent event1,
                final MotionEvent event2, final float startX, final float startY,
                final float endX, final float endY, final float velX, final float velY) {

            return TouchInputHandler.this.gestureListener.onTwoFingerSwipeFull(multiFingerGestureDirection, event1, event2, startX, startY, endX, endY, velX, velY);
        }

        @Override
        public boolean onTwoFingerSwipe(
                final CustomGestureDetector.MultiFingerGestureDirection multiFingerGestureDirection, final MotionEvent mainFinger,
                final MotionEvent pointerFinger, final float velX, final float velY,
                final float distanceX, final float distanceY) {

            return TouchInputHandler.this.gestureListener.onTwoFingerSwipe(multiFingerGestureDirection, mainFinger, pointerFinger, velX, velY, distanceX, distanceY);
        }

        @Override
        public boolean onThreeFingerTap(
                final MotionEvent mainFinger
        ) {
            return TouchInputHandler.this.gestureListener.onThreeFingerTap(mainFinger);
        }

        /**
         * Puts the offset on the horizontal axis for LEFT and RIGHT and on the vertical axis for
         * UP and DOWN, scrolls through handleScroll, then forwards the gesture. UP with offset 12
         * from touch gives vertical 12 and a wheel value of -12.
         */
        @Override
        public boolean onTwoFingerScroll(
                final CustomGestureDetector.MultiFingerGestureDirection multiFingerGestureDirection, final MotionEvent mainFinger,
                final MotionEvent pointerFinger, final float offset) {

            float horizontal = 0;
            float vertical = 0;
            switch (multiFingerGestureDirection) {
                case RIGHT:
                case LEFT: {
                    horizontal = offset;
                }
                break;
                case DOWN:
                case UP: {
                    vertical = offset;
                }
                break;
                default:
                    break;
            }
            handleScroll(pointerFinger, horizontal, vertical);
            TouchInputHandler.this.gestureListener.onTwoFingerScroll(multiFingerGestureDirection, mainFinger, pointerFinger, offset);
            return true;
        }

        /**
         * Records the down time for long-press checks. A mouse or stylus presses at once, button 2
         * when the state is exactly BUTTON_SECONDARY and button 0 for any other state; a touch
         * presses nothing here, and taps and drags press later.
         */
        @Override public boolean onDown(final MotionEvent event) {

            this.lastDownTime = event.getEventTime();
            TouchInputHandler.this.touchStarted = true;
            if (TouchInputHandler.isMouseOrStylus(event)) {
                if ((event.getButtonState() == MotionEvent.BUTTON_SECONDARY)) {
                    TouchInputHandler.this.secondaryButtonDown = TouchInputHandler.this.eventSink.mouseDown(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 2);
                } else {
                    TouchInputHandler.this.primaryButtonDown = TouchInputHandler.this.eventSink.mouseDown(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 0);
                }
            }
            return true;
        }

        /**
         * Forwards the fling only when flag 1 is clear, no button is held and the view is not
         * visible; otherwise it returns false so the detector treats the fling as unhandled.
         */
        @Override
        public boolean onFling(
                final MotionEvent event1, final MotionEvent event2, final float velocityX,
                final float velocityY) {

            if (!TouchInputHandler.this.featureFlags.isSet(1) &&
                    !TouchInputHandler.this.primaryButtonDown &&
                    !TouchInputHandler.this.secondaryButtonDown &&
                    TouchInputHandler.this.view.getVisibility() != View.VISIBLE) {
                TouchInputHandler.this.gestureListener.onFling(event1, event2, velocityX, velocityY);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onLongPress(
                final MotionEvent event
        ) {
            TouchInputHandler.this.gestureListener.onLongPress(event);
        }

        /**
         * A drag starts only while no button is held, and then when flag 16 is set, or the touch
         * was a long press, or flag 1 is clear with the view hidden and the whole session on
         * screen. Once primaryButtonDown is set, later scroll callbacks only move the pointer.
         */
        @Override public boolean onScroll(
                final MotionEvent start, final MotionEvent end, float rawDistX,
                float rawDistY) {

            // wasLongPress runs only when flag 16 is clear, because of the ||, and reading it
            // clears the recorded down time for the tap path too.
            final boolean startDrag = !TouchInputHandler.this.primaryButtonDown && !TouchInputHandler.this.secondaryButtonDown &&
                    (TouchInputHandler.this.featureFlags.isSet(16) ||
                            this.wasLongPress(end) ||
                            (!TouchInputHandler.this.featureFlags.isSet(1) &&
                                    TouchInputHandler.this.view.getVisibility() != View.VISIBLE &&
                                    TouchInputHandler.this.session.getViewportInfo2().isDisplayingWholeSession()));

            // With flag 1 set and no drag, button or visible view, finger movement scrolls the
            // session and no pointer events are sent.
            if (TouchInputHandler.this.featureFlags.isSet(1) &&
                    !startDrag &&
                    !TouchInputHandler.this.primaryButtonDown &&
                    !TouchInputHandler.this.secondaryButtonDown &&
                    TouchInputHandler.this.view.getVisibility() != View.VISIBLE) {
                TouchInputHandler.this.handleScroll(end, rawDistX, rawDistY);
                return true;
            }

            if (TouchInputHandler.this.view.getVisibility() == View.VISIBLE) {
                TouchInputHandler.this.session.getCursor().fillCursorPosition(TouchInputHandler.this.cursorPosition);
                // Keep the moved cursor position inside the display bounds.
                int x = TouchInputHandler.this.cursorPosition.getX() - (int) rawDistX;
                int y = TouchInputHandler.this.cursorPosition.getY() - (int) rawDistY;
                final ViewportInfo.ImmutableDimension max = TouchInputHandler.this.session.getViewportInfo2().getDisplayViewSize();
                if (x < 0) {
                    x = 0;
                } else if (x > max.x) {
                    x = max.x;
                }
                if (y < 0) {
                    y = 0;
                } else if (y > max.y) {
                    y = max.y;
                }
                // start and end are moved to the old and new cursor points, so the press and move
                // below use cursor coordinates and not the finger's.
                start.setLocation(TouchInputHandler.this.cursorPosition.getX(), TouchInputHandler.this.cursorPosition.getY());
                end.setLocation(x, y);
            }

            if (startDrag) {
                // The drag's button press goes at the start point, before the move to the end
                // point.
                TouchInputHandler.this.primaryButtonDown = TouchInputHandler.this.eventSink.mouseDown(start.getEventTime(), start.getMetaState(), start.getX(), start.getY(), 0);
            }

            // Pointer moves are sent while a button is held or while the cursor is shown; a bare
            // hidden-cursor scroll moves nothing.
            if (TouchInputHandler.this.primaryButtonDown || TouchInputHandler.this.secondaryButtonDown
                    || TouchInputHandler.this.view.getVisibility() == View.VISIBLE) {
                TouchInputHandler.this.eventSink.mouseMove(end.getEventTime(), end.getX(), end.getY());
            }
            // Forwarded only while the secondary button is free; the outer listener gets the real
            // events only during a primary drag and placeholders otherwise.
            if (!TouchInputHandler.this.secondaryButtonDown) {
                TouchInputHandler.this.gestureListener.onScroll(
                        TouchInputHandler.this.primaryButtonDown ? start : InputListener.NO_MOTION_EVENT,
                        TouchInputHandler.this.primaryButtonDown ? end : InputListener.NO_MOTION_EVENT,
                        rawDistX, rawDistY);
            }
            return true;
        }

        @Override
        public void onShowPress(
                final MotionEvent event
        ) {
            // Forwarded only during a touch that onDown started and while ViewUtil reports no
            // mouse button held.
            if (TouchInputHandler.this.touchStarted && !ViewUtil.isMouseButtonDown(event)) {
                TouchInputHandler.this.gestureListener.onShowPress(event);
            }
        }

        /**
         * A tap becomes a click. A touch held over 700 ms becomes a button 2 click, a press left
         * by onDown for a mouse or stylus is released, and otherwise a button 0 down and up are
         * sent, each reported to the outer listener once the sink accepts it.
         */
        @Override
        public boolean onSingleTapUp(
                final MotionEvent event
        ) {
            if (TouchInputHandler.this.view.getVisibility() == View.VISIBLE) {
                TouchInputHandler.this.session.getCursor().fillCursorPosition(TouchInputHandler.this.cursorPosition);
                event.setLocation(TouchInputHandler.this.cursorPosition.getX(), TouchInputHandler.this.cursorPosition.getY());
            }
            // A second tap within 300 ms and inside the squared slop counts as a double tap. At
            // density 2 the slop is 100 squared, 10000; taps at (100, 100) and (110, 105) 200 ms
            // apart are 125 apart squared, so the second one is placed at (100, 100).
            final boolean wasDoubleTap = this.lastTapTime != 0 && event.getEventTime() - this.lastTapTime <= 300 && squareOf(this.lastTapX - (int) event.getX()) + TouchInputHandler.squareOf(this.lastTapY - (int) event.getY()) < this.doubleTapSlop;
            if (wasDoubleTap) {
                event.setLocation(this.lastTapX, this.lastTapY);
                // Clearing the time makes a third quick tap begin a new pair and not join the last
                // one.
                this.lastTapTime = 0;
            } else {
                this.lastTapX = (int) event.getX();
                this.lastTapY = (int) event.getY();
                this.lastTapTime = event.getEventTime();
            }
            // wasLongPress is read only when no button is held, and mouseDown is called only when
            // it returns true, because of the &&.
            if (!TouchInputHandler.this.primaryButtonDown && !TouchInputHandler.this.secondaryButtonDown && this.wasLongPress(event) &&
                    TouchInputHandler.this.eventSink.mouseDown(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 2)) {
                TouchInputHandler.this.secondaryButtonDown = true;
                TouchInputHandler.this.gestureListener.onDown(event);
            }
            // The button 2 press from a long press, or from a mouse right-button onDown, is
            // released here. When that release is refused, the primary path below runs instead.
            if (TouchInputHandler.this.secondaryButtonDown && TouchInputHandler.this.eventSink.mouseUp(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 2)) {
                TouchInputHandler.this.secondaryButtonDown = false;
                TouchInputHandler.this.gestureListener.onSingleTapUp(event);
            } else {
                // A mouse primary press from onDown is already recorded, so no second down is sent
                // and only the release follows.
                if (!TouchInputHandler.this.primaryButtonDown
                        && TouchInputHandler.this.eventSink.mouseDown(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 0)) {
                    TouchInputHandler.this.primaryButtonDown = true;
                    TouchInputHandler.this.gestureListener.onDown(event);
                }
                if (TouchInputHandler.this.primaryButtonDown
                        && TouchInputHandler.this.eventSink.mouseUp(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 0)) {
                    TouchInputHandler.this.primaryButtonDown = false;
                    TouchInputHandler.this.gestureListener.onSingleTapUp(event);

                }
            }
            return true;
        }

        private GestureCallbacks(final Context context) {

            // 50 density-independent pixels rounded to whole pixels, then squared: density 1.5
            // gives (int) 75.5 = 75 and a slop of 5625.
            this.doubleTapSlop = squareOf((int) (50 * context.getResources().getDisplayMetrics().density + 0.5f));
        }
    }
}
