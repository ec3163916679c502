/*
 * Turns taps on an on-screen row of special-key buttons into key events, and folds Ctrl, Alt, Meta
 * and Shift latched on screen into later key and mouse events. create builds a chain in which
 * events given to the handler pass first through a mirror filter, then a state filter, then the
 * caller's sink, and the button listeners send through that same chain. A shared ModifierState
 * holds pressed and locked modifier bits. The four modifier buttons write it, the mirror filter
 * reads it to add synthetic modifier downs and ups, and the state filter clears pressed bits when
 * a modifier is released. updateButtons shows only the buttons whose bit is set in a given mask.
 */
package app.keyboard.modifier;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.input.InputEventSink;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import display.DeviceUtils;

import com.pelvaro.hdx.client.util.IntSource;

/**
 * Forwards every event to the chain built in create, and getAsInt exposes the current on-screen
 * modifier flags to callers.
 */
public class ModifierKeyHandler extends InputEventSink.ForwardingEventSink implements IntSource {
    /**
     * Each entry ties a bit tested by updateButtons, a button id and the key-code/unicode pairs
     * that button sends. The constructor picks each button's listener from its id. A pair whose
     * key code is 0 is skipped when sent, so the IME entry sends nothing on locales other than the
     * three checked. The locale is read once, when the class is initialised.
     */
    private static ModifierKey[] MODIFIER_KEYS = new ModifierKey[]{
            new ModifierKey(8589934592L,
                    R.id.tabButton, new int[]{KeyEvent.KEYCODE_TAB, 9}),
            new ModifierKey(1024L,
                    R.id.escButton, new int[]{KeyEvent.KEYCODE_ESCAPE, 0}),
            new ModifierKey(256L,
                    R.id.deleteButton, new int[]{KeyEvent.KEYCODE_FORWARD_DEL, 0}),
            new ModifierKey(2048L,
                    R.id.f1Button, new int[]{KeyEvent.KEYCODE_F1, 0}),
            new ModifierKey(4096L,
                    R.id.f2Button, new int[]{KeyEvent.KEYCODE_F2, 0}),
            new ModifierKey(8192L,
                    R.id.f3Button, new int[]{KeyEvent.KEYCODE_F3, 0}),
            new ModifierKey(16384L,
                    R.id.f4Button, new int[]{KeyEvent.KEYCODE_F4, 0}),
            new ModifierKey(32768L,
                    R.id.f5Button, new int[]{KeyEvent.KEYCODE_F5, 0}),
            new ModifierKey(65536L,
                    R.id.f6Button, new int[]{KeyEvent.KEYCODE_F6, 0}),
            new ModifierKey(131072L,
                    R.id.f7Button, new int[]{KeyEvent.KEYCODE_F7, 0}),
            new ModifierKey(262144L,
                    R.id.f8Button, new int[]{KeyEvent.KEYCODE_F8, 0}),
            new ModifierKey(524288L,
                    R.id.f9Button, new int[]{KeyEvent.KEYCODE_F9, 0}),
            new ModifierKey(1048576L,
                    R.id.f10Button, new int[]{KeyEvent.KEYCODE_F10, 0}),
            new ModifierKey(2097152L,
                    R.id.f11Button, new int[]{KeyEvent.KEYCODE_F11, 0}),
            new ModifierKey(4194304L,
                    R.id.f12Button, new int[]{KeyEvent.KEYCODE_F12, 0}),
            new ModifierKey(512L,
                    R.id.endButton, new int[]{KeyEvent.KEYCODE_MOVE_END, 0}),
            new ModifierKey(8388608L,
                    R.id.homeButton, new int[]{KeyEvent.KEYCODE_MOVE_HOME, 0}),
            new ModifierKey(16777216L,
                    R.id.insertButton, new int[]{KeyEvent.KEYCODE_INSERT, 0}),
            new ModifierKey(33554432L,
                    R.id.pageDownButton, new int[]{KeyEvent.KEYCODE_PAGE_DOWN, 0}),
            new ModifierKey(67108864L,
                    R.id.pageUpButton, new int[]{KeyEvent.KEYCODE_PAGE_UP, 0}),
            new ModifierKey(274877906944L,
                    R.id.backspaceButton, new int[]{KeyEvent.KEYCODE_DEL, 0}),
            new ModifierKey(1099511627776L,
                    R.id.upButton, new int[]{KeyEvent.KEYCODE_DPAD_UP, 0}),
            new ModifierKey(2199023255552L,
                    R.id.downButton, new int[]{KeyEvent.KEYCODE_DPAD_DOWN, 0}),
            new ModifierKey(4398046511104L,
                    R.id.leftButton, new int[]{KeyEvent.KEYCODE_DPAD_LEFT, 0}),
            new ModifierKey(8796093022208L,
                    R.id.rightButton, new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, 0}),
            new ModifierKey(16L,
                    R.id.ctrlButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_CTRL_RIGHT, 0}),
            new ModifierKey(1L,
                    R.id.altButton, new int[]{KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_ALT_RIGHT, 0}),
            new ModifierKey(34359738368L,
                    R.id.metaButton, new int[]{KeyEvent.KEYCODE_META_LEFT, 0, KeyEvent.KEYCODE_META_RIGHT, 0}),
            new ModifierKey(1073741824L,
                    R.id.shiftButton, new int[]{KeyEvent.KEYCODE_SHIFT_LEFT, 0, KeyEvent.KEYCODE_SHIFT_RIGHT, 0}),
            new ModifierKey(2L,
                    R.id.altTabButton, new int[]{KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_TAB, 9}),
            new ModifierKey(32L,
                    R.id.ctrlEscButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_ESCAPE, 0}),
            new ModifierKey(128L,
                    R.id.ctrlXButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0,
                    KeyEvent.KEYCODE_X, 'x'}),
            new ModifierKey(4L,
                    R.id.ctrlCButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0,
                    KeyEvent.KEYCODE_C, 'c'}),
            new ModifierKey(134217728L,
                    R.id.ctrlVButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0,
                    KeyEvent.KEYCODE_V, 'v'}),
            new ModifierKey(17179869184L,
                    R.id.ctrlZButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0,
                    KeyEvent.KEYCODE_Z, 'z'}),
            new ModifierKey(536870912L,
                    R.id.ctrlSButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0,
                    KeyEvent.KEYCODE_S, 's'}),
            new ModifierKey(8L,
                    R.id.ctrlAltDelButton, new int[]{KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_FORWARD_DEL, 0}),
            new ModifierKey(4294967296L,
                    R.id.windowsKeyButton, new int[]{KeyEvent.KEYCODE_META_LEFT, 0}),
            new ModifierKey(68719476736L,
                    R.id.altShiftButton, new int[]{KeyEvent.KEYCODE_ALT_LEFT, 0,
                    KeyEvent.KEYCODE_SHIFT_LEFT, 0}),
            new ModifierKey(64L,
                    R.id.altF4Button, new int[]{KeyEvent.KEYCODE_ALT_LEFT, 0,
                    KeyEvent.KEYCODE_F4, 0}),
            new ModifierKey(2147483648L,
                    R.id.refreshButton, new int[]{KeyEvent.KEYCODE_F5, 0}),
            new ModifierKey(268435456L,
                    R.id.f5ShortcutButton, new int[]{KeyEvent.KEYCODE_F5, 0}),
            // The key sent depends on the device locale
            new ModifierKey(137438953472L,
                    R.id.imeButton, new int[]{
                    DeviceUtils.isJapaneseLocale() ? KeyEvent.getMaxKeyCode() + 10 + 69 :
                            (DeviceUtils.isKoreanLocale() ? KeyEvent.KEYCODE_ALT_RIGHT :
                                    (DeviceUtils.isChineseLocale() ? KeyEvent.KEYCODE_SHIFT_LEFT : 0)), 0,
            }),
            new ModifierKey(549755813888L,
                    R.id.textDirectionButton, new int[]{KeyEvent.KEYCODE_CTRL_RIGHT, 0,
                    KeyEvent.KEYCODE_SHIFT_RIGHT, 0,
                    KeyEvent.KEYCODE_CTRL_LEFT, 0,
                    KeyEvent.KEYCODE_SHIFT_LEFT, 0}),
    };

    /**
     * Shared with both filters built in create; only the Ctrl/Alt/Meta/Shift touch listeners and
     * the state filter change it.
     */
    private final ModifierState state;

    /**
     * The four meta flags that have their own buttons; releaseFlags walks them to unpress the
     * button of each flag it releases.
     */
    private static final int[] MODIFIER_FLAG_PAIRS = new int[]{
            KeyEvent.META_SHIFT_ON, KeyEvent.META_CTRL_ON,
            KeyEvent.META_ALT_ON, KeyEvent.META_META_ON,
    };

    /**
     * Private because create must build the state and filter chain first, so sink here is already
     * the chained filter and every button sends through it.
     */
    private ModifierKeyHandler(InputEventSink sink, final ModifierState state, final Runnable onChange, final View softKeyboard) {
        super(sink);
        this.state = state;
        // Without a keyboard view no listeners are attached, nothing writes state, and the handler
        // only forwards events.
        if (softKeyboard == null) return;

        final Context context = softKeyboard.getContext();
        // One detector is shared by the modifier and lock buttons; it is fed their touches only
        // for the vibration, and its result is ignored.
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            @Override
            public void onLongPress(MotionEvent e) {
                vibrator.vibrate(40);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent paramMotionEvent) {
                vibrator.vibrate(40);
                return true;
            }
        });

        // Buttons with a meta flag get a three-step latch listener, the text-direction button gets
        // a half-sequence toggle, and every other button sends its whole sequence on click.
        for (final ModifierKey key : MODIFIER_KEYS) {
            final int viewId = key.viewId;
            final View view = softKeyboard.findViewById(viewId);
            final int flag = viewIdToFlag(viewId);
            if (flag != 0) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    // Step of this button: 0 off, 1 pressed for one use, 2 locked. It lives in the
                    // listener, so each button cycles independently.
                    private int sequenceState = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        detector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                break;
                            case MotionEvent.ACTION_UP:
                                // The state filter unpresses the button once a one-shot modifier
                                // has been used. Resetting here makes the next tap start again at
                                // step 1 instead of jumping to lock: tap Ctrl (step 1), type a
                                // key, Ctrl is released and unpressed, and the next tap gives step
                                // 1 again.
                                if (!v.isPressed() && sequenceState != 0)
                                    sequenceState = 0;
                                // updateState advances 0→1→2→0 and edits the shared masks; only on
                                // the return to 0 does it send key ups.
                                int newSequenceState = key.updateState(sink, event.getEventTime(), sequenceState, flag, state);
                                sequenceState = newSequenceState;
                                Button button = (Button) v;
                                // Step 1 shows the button pressed. Step 2 leaves it pressed and
                                // turns the text green. Step 0 clears both.
                                switch (newSequenceState) {
                                    case 1:
                                        button.setPressed(true);
                                        break;
                                    case 2:
                                        button.setTextColor(Color.parseColor("#00ff00"));
                                        break;
                                    default:
                                        button.setPressed(false);
                                        button.setTextColor(Color.parseColor("#ffffff"));
                                        break;
                                }
                                // Runs after the masks change, so the callback sees the new state.
                                onChange.run();
                        }
                        // Every action is consumed, so the view never runs its own press or click
                        // handling.
                        return true;
                    }
                });
            } else {
                if (isLockKey(viewId)) {
                    // The lock button alternates between the two halves of its sequence on each
                    // release.
                    view.setOnTouchListener((v, event) -> handleLongTouch(detector, key, sink, onChange, v, event));
                } else {
                    // Plain keys send their full sequence each time they are clicked.
                    view.setOnClickListener(v -> handleClick(onChange, key, sink, v));
                }
            }
        }
    }

    /**
     * The state filter wraps the caller's sink, and the mirror filter wraps that only when a
     * keyboard view exists. Without one, pressedMask never alters events.
     */
    public static ModifierKeyHandler create(InputEventSink sink, View softKeyboard, Runnable onChange) {
        ModifierState state = new ModifierState();
        InputEventSink filter = createStateFilter(sink, state, softKeyboard);
        if (softKeyboard != null)
            filter = createMirrorFilter(filter, state);
        return new ModifierKeyHandler(filter, state, onChange, softKeyboard);
    }

    /**
     * Only the four modifier buttons map to a flag. Every other id gives 0, which tells the
     * constructor to attach a non-latch listener.
     */
    private static int viewIdToFlag(int viewId) {
        return viewId == R.id.ctrlButton ? KeyEvent.META_CTRL_ON :
                (viewId == R.id.altButton ? KeyEvent.META_ALT_ON :
                        (viewId == R.id.metaButton ? KeyEvent.META_META_ON :
                                (viewId == R.id.shiftButton ? KeyEvent.META_SHIFT_ON : 0)));
    }

    /**
     * Inverse of viewIdToFlag for a single flag; a combined or unknown flag gives 0.
     */
    private static int flagToViewId(int flag) {
        switch (flag) {
            case KeyEvent.META_SHIFT_ON:
                return R.id.shiftButton;
            case KeyEvent.META_ALT_ON:
                return R.id.altButton;
            case KeyEvent.META_CTRL_ON:
                return R.id.ctrlButton;
            case KeyEvent.META_META_ON:
                return R.id.metaButton;
            default:
                return 0;
        }
    }

    /**
     * Only the text-direction button uses the toggle path.
     */
    private static boolean isLockKey(int viewId) {
        return viewId == R.id.textDirectionButton;
    }

    /**
     * On each release, togglePress sends one half of the key sequence, and the button's pressed
     * state is set to the value it returns, so successive taps alternate halves.
     */
    private static boolean handleLongTouch(GestureDetector detector, ModifierKey key, InputEventSink sink, Runnable onChange, View view, MotionEvent event) {
        detector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                view.setPressed(key.togglePress(
                        sink, event.getEventTime(), view.isPressed()));
                onChange.run();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * onChange runs before the keys go out, unlike the latch path. Wall-clock time is used because
     * no MotionEvent is available here.
     */
    private static void handleClick(Runnable onChange, ModifierKey key, InputEventSink sink, View v) {
        onChange.run();
        key.sendRelease(sink, System.currentTimeMillis());
    }

    /**
     * Remembers which modifier keys it has forwarded down and gates their ups. An up is let
     * through only when its key was seen down and its flag is not locked on screen.
     */
    private static InputEventSink createStateFilter(final InputEventSink sink, final ModifierState modifierState, final View view) {
        return new InputEventSink.ForwardingEventSink(sink) {
            // Each flag is set by any down of that key and cleared only when its up is forwarded,
            // so an up with no earlier down is dropped.
            private boolean shiftLeftHeld, altLeftHeld, ctrlLeftHeld, metaLeftHeld;
            private boolean shiftRightHeld, altRightHeld, ctrlRightHeld, metaRightHeld;

            @Override
            public void keyDown(long time, int k, int d, int e, int g) {
                // The down is always forwarded before the held flags are updated.
                super.keyDown(time, k, d, e, g);
                ctrlLeftHeld = ctrlLeftHeld || k == KeyEvent.KEYCODE_CTRL_LEFT;
                altLeftHeld = altLeftHeld || k == KeyEvent.KEYCODE_ALT_LEFT;
                metaLeftHeld = metaLeftHeld || k == KeyEvent.KEYCODE_META_LEFT;
                shiftLeftHeld = shiftLeftHeld || k == KeyEvent.KEYCODE_SHIFT_LEFT;
                ctrlRightHeld = ctrlRightHeld || k == KeyEvent.KEYCODE_CTRL_RIGHT;
                altRightHeld = altRightHeld || k == KeyEvent.KEYCODE_ALT_RIGHT;
                metaRightHeld = metaRightHeld || k == KeyEvent.KEYCODE_META_RIGHT;
                shiftRightHeld = shiftRightHeld || k == KeyEvent.KEYCODE_SHIFT_RIGHT;
            }

            @Override
            public void keyUp(long time, int k, int d, int e, int g) {
                switch (k) {
                case KeyEvent.KEYCODE_CTRL_LEFT:
                    // The forwarded up no longer carries the released flag in its meta state. The
                    // same rule holds for every modifier case below.
                    if (ctrlLeftHeld && releaseFlags(KeyEvent.META_CTRL_ON)) {
                        ctrlLeftHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_CTRL_ON, e, g);
                    }
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                    if (altLeftHeld && releaseFlags(KeyEvent.META_ALT_ON)) {
                        altLeftHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_ALT_ON, e, g);
                    }
                    break;
                case KeyEvent.KEYCODE_META_LEFT:
                    if (metaLeftHeld && releaseFlags(KeyEvent.META_META_ON)) {
                        metaLeftHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_META_ON, e, g);
                    }
                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    if (shiftLeftHeld && releaseFlags(KeyEvent.META_SHIFT_ON)) {
                        shiftLeftHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_SHIFT_ON, e, g);
                    }
                    break;
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    if (ctrlRightHeld && releaseFlags(KeyEvent.META_CTRL_ON)) {
                        ctrlRightHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_CTRL_ON, e, g);
                    }
                    break;
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    if (altRightHeld && releaseFlags(KeyEvent.META_ALT_ON)) {
                        altRightHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_ALT_ON, e, g);
                    }
                    break;
                case KeyEvent.KEYCODE_META_RIGHT:
                    if (metaRightHeld && releaseFlags(KeyEvent.META_META_ON)) {
                        metaRightHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_META_ON, e, g);
                    }
                    break;
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    if (shiftRightHeld && releaseFlags(KeyEvent.META_SHIFT_ON)) {
                        shiftRightHeld = false;
                        super.keyUp(time, k, d & ~KeyEvent.META_SHIFT_ON, e, g);
                    }
                    break;
                // Ups of non-modifier keys pass unchanged.
                default:
                    super.keyUp(time, k, d, e, g);
                    break;
                }
            }

            // Returns false when all the given flags are locked, so the key up must be swallowed
            private boolean releaseFlags(int flags) {
                // With no keyboard view nothing can be locked, so every modifier up passes.
                if (view == null || flags == 0) return true;

                // Drops locked bits. If Ctrl is locked and flags is CTRL, the result is 0, so the
                // up is swallowed and Ctrl stays down downstream.
                flags &= ~modifierState.lockedMask;

                if (flags == 0)
                    return false;

                // Clearing pressedMask ends the one-shot, so the mirror filter stops adding this
                // flag. Unpressing the button is what lets the latch listener restart at step 1.
                modifierState.pressedMask &= ~flags;
                for (final int flag : MODIFIER_FLAG_PAIRS) {
                    if ((flags & flag) == flag)
                        view.findViewById(flagToViewId(flag)).setPressed(false);
                }

                return true;
            }
        };
    }

    /**
     * The "gap" is the set of modifiers held on screen but missing from an event's own meta state.
     * This filter adds the gap to each event, and for key and mouse downs and ups it also sends
     * real modifier key events around the event.
     */
    private static InputEventSink createMirrorFilter(final InputEventSink sink, final ModifierState modifierState) {
        return new InputEventSink.ForwardingEventSink(sink) {
            // Sends a left-side down for each gap flag in the order Ctrl, Alt, Meta, Shift, each
            // carrying the flags added so far, and returns d with the whole gap. For example, gap
            // CTRL|SHIFT with d 0 sends CTRL_LEFT with CTRL, then SHIFT_LEFT with CTRL|SHIFT, and
            // returns CTRL|SHIFT.
            private int sendModifierDowns(long time, int d, int gapState) {
                if (hasFlags(gapState, KeyEvent.META_CTRL_ON)) {
                    d |= KeyEvent.META_CTRL_ON;
                    super.keyDown(time, KeyEvent.KEYCODE_CTRL_LEFT, d, 0, -1);
                }
                if (hasFlags(gapState, KeyEvent.META_ALT_ON)) {
                    d |= KeyEvent.META_ALT_ON;
                    super.keyDown(time, KeyEvent.KEYCODE_ALT_LEFT, d, 0, -1);
                }
                if (hasFlags(gapState, KeyEvent.META_META_ON)) {
                    d |= KeyEvent.META_META_ON;
                    super.keyDown(time, KeyEvent.KEYCODE_META_LEFT, d, 0, -1);
                }
                if (hasFlags(gapState, KeyEvent.META_SHIFT_ON)) {
                    d |= KeyEvent.META_SHIFT_ON;
                    super.keyDown(time, KeyEvent.KEYCODE_SHIFT_LEFT, d, 0, -1);
                }
                return d;
            }

            // Releases in the reverse order (Shift, Meta, Alt, Ctrl), each up carrying the flags
            // still held. These ups pass through the state filter, which clears each pressed bit
            // unless it is locked.
            private void sendModifierUps(long time, int d, int gapState) {
                if (hasFlags(gapState, KeyEvent.META_SHIFT_ON))
                {
                    d &= ~KeyEvent.META_SHIFT_ON;
                    super.keyUp(time, KeyEvent.KEYCODE_SHIFT_LEFT, d, 0, -1);
                }
                if (hasFlags(gapState, KeyEvent.META_META_ON))
                {
                    d &= ~KeyEvent.META_META_ON;
                    super.keyUp(time, KeyEvent.KEYCODE_META_LEFT, d, 0, -1);
                }
                if (hasFlags(gapState, KeyEvent.META_ALT_ON))
                {
                    d &= ~KeyEvent.META_ALT_ON;
                    super.keyUp(time, KeyEvent.KEYCODE_ALT_LEFT, d, 0, -1);
                }
                if (hasFlags(gapState, KeyEvent.META_CTRL_ON))
                {
                    d &= ~KeyEvent.META_CTRL_ON;
                    super.keyUp(time, KeyEvent.KEYCODE_CTRL_LEFT, d, 0, -1);
                }
            }

            // The character flips case only when Shift comes from the gap; if the event's own meta
            // state already has Shift, it is left as given. So 'a' becomes 'A' and 'A' becomes
            // 'a'.
            private int shiftCase(int e, int gapState) {
                if (!hasFlags(gapState, KeyEvent.META_SHIFT_ON))
                    return e;
                if (Character.isUpperCase(e))
                    return Character.toLowerCase(e);
                else
                    return Character.toUpperCase(e);
            }

            @Override
            public void keyPress(long time, int d, int e, int g) {
                // keyPress only gains the gap flags and the case change; no modifier downs or ups
                // are sent for it.
                int gapState = modifierState.pressedMask & ~d;
                d |= gapState;
                e = shiftCase(e, gapState);
                super.keyPress(time, d, e, g);
            }

            @Override
            public void keyDown(long time, int k, int d, int e, int g) {
                // The modifier downs go out before the key, so the key arrives with them held, and
                // d carries every gap flag.
                int gapState = modifierState.pressedMask & ~d;
                d = sendModifierDowns(time, d, gapState);
                e = shiftCase(e, gapState);
                super.keyDown(time, k, d, e, g);
            }

            @Override
            public void keyUp(long time, int k, int d, int e, int g) {
                // The gap is recomputed from pressedMask at up time. The modifier ups follow the
                // key up, and the state filter clears their one-shot bits as they pass.
                int gapState = modifierState.pressedMask & ~d;
                d |= gapState;
                e = shiftCase(e, gapState);
                super.keyUp(time, k, d, e, g);
                sendModifierUps(time, d, gapState);
            }

            @Override
            public boolean mouseUp(long time, int d, float x, float y, int buttons) {
                // Same pattern as keyUp: the button up goes first with the gap flags, then the gap
                // modifiers are released.
                int gapState = modifierState.pressedMask & ~d;
                d |= gapState;
                final boolean result = super.mouseUp(time, d, x, y, buttons);
                sendModifierUps(time, d, gapState);
                return result;
            }

            @Override
            public boolean mouseDown(long time, int d, float x, float y, int buttons) {
                // Modifiers held on screen are sent as real downs before the button press, and
                // mouseUp releases them after the button up.
                int gapState = modifierState.pressedMask & ~d;
                d = sendModifierDowns(time, d, gapState);
                return super.mouseDown(time, d, x, y, buttons);
            }
        };
    }

    /**
     * Shows each button whose metaBit shares a bit with metaState and hides the rest. For example,
     * metaState 16|1 shows only Ctrl and Alt. Listeners and modifier state are not touched.
     */
    public static void updateButtons(View softKeyboard, long metaState) {
        for (ModifierKey key : MODIFIER_KEYS) {
            softKeyboard.findViewById(key.viewId).setVisibility(
                    (key.metaBit & metaState) != 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getAsInt() {
        // The union of pressed and locked modifier flags.
        return state.getAsInt();
    }

    private static class ModifierKey {
        /**
         * Held in a long because several bits lie above the int range.
         */
        private final long metaBit;
        private final int viewId;
        /**
         * Pairs of key code and unicode character. A key code of 0 marks a pair to skip. Every
         * reader takes index j+1 for each pair, so the length must be even.
         */
        private final int[] keySequence;

        private ModifierKey(long metaBit, int viewId, int... keyCodesAndUnicodes) {
            this.metaBit = metaBit;
            this.viewId = viewId;
            keySequence = keyCodesAndUnicodes;
        }

        // The sequence holds pairs of a key code and the unicode character sent with it.
        // Presses the pairs in [start, start + length), then releases every pair from the
        // end of that range back to the first one.
        private void sendSequence(InputEventSink sink, long time, int start, int length) {
            // Send pairs of key events
            int i = start;
            // End of the range as an index; the pairs walked are start, start+2, … below max.
            int max = start + length;
            while (i < max) {
                // For Ctrl+C this sends CTRL_LEFT down and a press with 0, then C down and a press
                // with 'c'. Modifier pairs also get a keyPress, with their unicode value.
                if (keySequence[i] != 0) {
                    int unicodeChar = keySequence[i + 1];
                    sink.keyDown(time, keySequence[i], 0, unicodeChar, -1);
                    sink.keyPress(time, 0, unicodeChar, -1);
                }
                i += 2;
            }
            // Send pairs of key releases
            i = max - 2;
            // The reverse walk releases the last key pressed first, so modifiers stay held until
            // the key they modify is up: C goes up before CTRL_LEFT.
            while (i >= start) {
                if (keySequence[i] != 0) {
                    sink.keyUp(time, keySequence[i], 0, keySequence[i + 1], -1);
                }
                i -= 2;
            }
        }

        private void sendRelease(InputEventSink sink, long time) {
            // Presses and releases every pair in one go, all stamped with the same time.
            sendSequence(sink, time, 0, keySequence.length);
        }

        private int updateState(InputEventSink sink, long time, int sequenceState, int flag, ModifierState state) {
            // Step arithmetic: 0→1 adds the flag to pressedMask, 1→2 adds it to lockedMask, and
            // 2→0 clears both and sends ups.
            sequenceState = (sequenceState + 1) % 3;
            switch (sequenceState) {
                case 1:
                    state.pressedMask |= flag;
                    break;
                case 2:
                    state.lockedMask |= flag;
                    break;
                default:
                    // Both masks are cleared before the ups go out, so releaseFlags no longer
                    // treats the flag as locked and lets each up through.
                    state.pressedMask &= ~flag;
                    state.lockedMask &= ~flag;
                    // Only ups are sent, in forward order, with no downs. The state filter drops
                    // any up whose down it never forwarded, such as CTRL_RIGHT after only
                    // CTRL_LEFT was sent.
                    for (int j = 0; j < keySequence.length; j += 2)
                        if (keySequence[j] != 0)
                            sink.keyUp(time, keySequence[j], 0, keySequence[j + 1], -1);
                    break;
            }
            return sequenceState;
        }

        // Sends the first half of the sequence when not pressed, the second half otherwise
        private boolean togglePress(InputEventSink sink, long time, boolean pressed) {
            // For the eight-entry text-direction sequence, not pressed sends pairs 0–3 (right Ctrl
            // and Shift) and pressed sends pairs 4–7 (left Ctrl and Shift). The second argument to
            // sendSequence is a length, so both halves use length/2.
            int start = pressed ? keySequence.length / 2 : 0;
            int end = keySequence.length / 2;
            sendSequence(sink, time, start, end);
            return !pressed;
        }
    }

    /**
     * pressedMask holds modifiers to apply to the next event, and lockedMask holds those that
     * persist until the third tap.
     */
    private static class ModifierState implements IntSource {
        int pressedMask;
        int lockedMask;

        @Override
        public int getAsInt() {
            // A flag counts as active when it is either pressed or locked.
            return pressedMask | lockedMask;
        }
    }

    private static boolean hasFlags(int value, int flags) {
        // True only when every bit of flags is set in value; flags 0 always gives true.
        return (value & flags) == flags;
    }
}
