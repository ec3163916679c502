/*
 * Turns InputDriver callbacks into calls on a WinstationDriver: mouse buttons map through
 * clickTypes to click codes, key presses and releases become ICA key codes through
 * ICAKeyConverter, and typed characters go to writeCharacterKey. Each instance tracks the caps,
 * num and scroll lock toggles and sends an LED byte whenever one changes. After a key-down
 * converts to an ICA key, icaKeyPressed stops the typed event that follows from being sent again
 * as a character.
 */
package com.pelvaro.client.module.wd.ica30;

import display.DeviceUtils;

import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.HdxUtil;

import app.input.InputDriver;

/*
 Mapping the java keycode that written by the stack into a ICA required keycode and
 send it to the native code directly.
 */

public class WDInputDriverFilter implements InputDriver {

	/**
	 * Static, so shared by every filter; set on press and cleared on release, but only for ICA key
	 * codes 4, 51, 8, 53, 64 and 65.
	 */
	private static boolean icaKeyPressedFlag = false;

	public static boolean getIcakeyPressedFlag() {
		return icaKeyPressedFlag;
	}

	/**
	 * True after a converted key-down, and false after a converted key-up or any unconvertible
	 * key.
	 */
	private boolean icaKeyPressed = false;
	private boolean capsLockDown = false;
	private boolean numLockDown = false;
	private boolean scrollLockDown = false;
	/**
	 * LED bits: caps 0x40, num 0x20, scroll 0x10.
	 */
	private static final byte CAPS_LOCK_FLAG = 0x01 << 6;
	private static final byte NUM_LOCK_FLAG = 0x01 << 5;
	private static final byte SCROLL_LOCK_FLAG = 0x01 << 4;
	/**
	 * Press codes indexed by button number 0 to 4; a button outside that range throws
	 * ArrayIndexOutOfBoundsException. Buttons 3 and 4 share codes with buttons 0 and 2 but take
	 * the extended path.
	 */
	private static final int[] clickTypes = { 0x02, 0x20, 0x08, 0x02, 0x08 };
	private final WinstationDriver wd;

	public WDInputDriverFilter(WinstationDriver wd) {
		this.wd = wd;
	}

	@Override
	public void mouseButtonPressed(long time, int button, int unused, int clicks, int x,
			int y, boolean isTouch) {
		int action;

		action = clickTypes[button];

		switch (button) {
			case 3:
				wd.submitExtendedMouseData(x, y, action, (short) 0);
				break;

			case 4:
				wd.submitExtendedMouseData(x, y, action, (short) 0);
				break;

			default:
				int a;
				// Button 0 double-clicked gives 0x02 | 0x80 = 0x82.
				if (clicks == 2) {
					// When clicks is 2, bit 0x80 is added to the press code.
					a = action | 0x80;
				} else {
					a = action;
				}

				wd.submitMouseData(x, y, a);
		}
	}

	@Override
	public void mouseButtonReleased(long time, int button, int unused, int clicks, int x,
			int y, boolean isTouch) {
		int action;

		action = clickTypes[button];
		// A release code is its press code shifted left by one, so 0x20 becomes 0x40, and no
		// double-click bit is added.
		action = action << 1;

		switch (button) {
			case 3:
				// currently the delta is hard-coded to 0
				wd.submitExtendedMouseData(x, y, action, (short) 0);
				break;
			case 4:
				// currently the delta is hard-coded to 0
				wd.submitExtendedMouseData(x, y, action, (short) 0);
				break;
			default:
				wd.submitMouseData(x, y, action);
		}
	}
	@Override
	public void mouseMotionMoved(long time, int unused, int modifiers, int x, int y, boolean isTouch) {
		// Motion is sent with click type 1.
		wd.submitMouseData(x, y, 1);
	}

	@Override
	public void mouseWheelMoved(long time, int x, int y,
			int amount) {
		// The amount is cast to short, so values outside the short range wrap.
		wd.submitExtendedMouseData(x, y, 0x20, (short) amount);
	}

	@Override
	public void keyboardPressed(long time, int unused, int keyCode, char charValue, int modifiers) {
		handleKeyboard(time, unused, keyCode, charValue, modifiers, true);
	}

	@Override
	public void keyboardReleased(long time, int unused, int keyCode, char charValue, int modifiers) {
		handleKeyboard(time, unused, keyCode, charValue, modifiers, false);
	}

	@Override
	public void keyboardTyped(long time, int keyCode, char charValue, int modifiers) {
		if (icaKeyPressed)
			return; // do not dispatch the typed event which was
					// already sent as an ICA key
		if (DeviceUtils.isSentinelChar(charValue))
			return;
		// send key strokes to the engine
		wd.writeCharacterKey(charValue, modifiers == 100);
	}

	private void handleKeyboard(long time, int unused, int keyCode, char charValue, int modifiers,
			boolean keydown) {
		short icaKey = ICAKeyConverter.getICAKey(keyCode, charValue, modifiers);
		// No ICA mapping: icaKeyPressed is cleared so the following typed event goes out as a
		// character.
		if (icaKey == -1) {
			icaKeyPressed = false;
			return;
		}
		icaKeyPressed = keydown;
		if (icaKey == 4 || icaKey == 51 || icaKey == 8 || icaKey == 53
				|| icaKey == 64 || icaKey == 65) {
			icaKeyPressedFlag = keydown;
		}
		// The lock keys toggle only on key-down, and releases are ignored. Caps and scroll lock
		// send only the LED byte, while num lock also sends the key itself when
		// isNumLockCorrection is true.
		if (icaKey == 10) { // caps locked
			if (keydown) {
				capsLockDown = !capsLockDown;
				wd.writePacketSetLed(getLEDFlags());
			}
		} else if (icaKey == 21) { // scroll locked
			if (keydown) {
				scrollLockDown = !scrollLockDown;
				wd.writePacketSetLed(getLEDFlags());
			}
		} else if (icaKey == 37) { // num locked
			if (wd.isNumLockCorrection()) {
				wd.writeSpecialKey(icaKey, keydown);
			}
			if (keydown) {
				numLockDown = !numLockDown;
				wd.writePacketSetLed(getLEDFlags());
			}
		} else if (icaKey == -3) { // vk = 0xFFFFFFFD, used
									// in japanese, represent
									// "convers"
			if (HdxUtil.isJapaneseServerIme(wd.getmKeyboardLayout()))
				wd.writeSpecialKey((short) 0x45, keydown);
		} else {
			// -2 is remapped to 10, the caps lock code, but is sent here as an ordinary key with
			// no change to LED state.
			switch (icaKey) {
			case -2:
				icaKey = 10;
				break;
			default:
				break;
			}
			boolean result = ICAKeyConverter.needSpecialProcess(keyCode);
			// Keys needing special processing send both press and release on key-down, and their
			// releases are dropped.
			if (result) {
				if (keydown) {
					wd.writeSpecialKeyUpDown(icaKey);
				}
			} else {
				wd.writeSpecialKey(icaKey, keydown);
			}
		}
	}

	/**
	 * Caps and scroll on with num off gives 0x40 | 0x10 = 0x50.
	 */
	private byte getLEDFlags() {
		byte leds = 0;
		leds |= (capsLockDown ? CAPS_LOCK_FLAG : 0);
		leds |= (numLockDown ? NUM_LOCK_FLAG : 0);
		leds |= (scrollLockDown ? SCROLL_LOCK_FLAG : 0);
		return leds;
	}
}
