package com.pelvaro.hdx.client.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * This class responsible for determining soft keyboard visibility using Android APIs.
 *
 */
public class SystemSoftKeyboard extends SoftKeyboardController.AnimatedSoftKeyboard {

  public static class KeyboardFlags {
    private boolean visible;
    private boolean skipNext;
    public boolean isSkipNext() {
      return skipNext;
    }
    public boolean isVisible() {
      return visible;
    }
    public void setVisible(final boolean value) {
      visible = value;
    }
  }

  /*
   * Supplies the input method manager and whether the keyboard is shown.
   */
  interface VisibilityProvider {
    boolean isShown();
    InputMethodManager get();
  }

  // skipNext and visible are kept in keyboardFlags; a set skipNext makes the next call keep the state
  public static ISoftKeyboard.State nextState(final ISoftKeyboard.State state,
                                              final int layoutDelta,
                                              final int keyboardHeight,
                                              final KeyboardFlags keyboardFlags,
                                              final boolean keypadState,
                                              final boolean lastIsKeypadShown) {
    final ISoftKeyboard.State  retVal;
    if (keyboardFlags.skipNext) {
      keyboardFlags.skipNext = false;
      retVal = state;
    } else if (state == ISoftKeyboard.State.UP) {
      if (keyboardFlags.visible) {
        retVal = state;
        // When the keypad is not shown, the next call keeps the state.
        keyboardFlags.skipNext = !keypadState;
      } else {
        if (layoutDelta > keyboardHeight) {
          retVal = ISoftKeyboard.State.GOING_DOWN;
        } else {
          retVal = state;
        }
      }
    } else {
      if (!keyboardFlags.visible && layoutDelta < keyboardHeight && (!lastIsKeypadShown || keypadState)) {
        retVal = ISoftKeyboard.State.COMING_UP;
      } else {
        retVal = state;
      }
    }

    return retVal;
  }

  private final VisibilityProvider inputMethods;
  private final KeyboardFlags keyboardFlags;
  private boolean previousVisible;
  private final boolean useLastVisible;

  private final ResultReceiver showReceiver;
  private final ResultReceiver hideReceiver;
  private final View targetView;

  /**
   * Creates instance of SystemSoftKeyboard.
   * @param handler handles ResultReceiver callbacks for InputMethodManager::showSoftInput and hideSoftInputFromWindow
   * @param inputView view for which keyboard visibility is toggled
   * @param vp the callback interface
   * @param useLastVisible Helps to determine if Android keyboard is going up or down
   */
  public SystemSoftKeyboard(final Handler handler,
                            final View inputView,
                            final VisibilityProvider vp,
                            final KeyboardFlags keyboardFlags,
                            final boolean useLastVisible) {
    // The result receivers post to this handler, so the state changes happen on the UI thread.
    if(handler.getLooper() != Looper.getMainLooper()) {
      throw new RuntimeException("Invalid handler passed to SystemSoftKeyboard" +
              " - must be a handler for main thread");
    }
    targetView = inputView;
    inputMethods = vp;
    this.keyboardFlags = keyboardFlags;
    this.useLastVisible = useLastVisible;
    showReceiver = createResultReceiver(handler, ISoftKeyboard.State.UP);
    hideReceiver = createResultReceiver(handler, ISoftKeyboard.State.DOWN);
  }

  private ResultReceiver createResultReceiver(Handler handler, final ISoftKeyboard.State targetState) {
    return new ResultReceiver(handler) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
          // For the unchanged results, the state jumps straight to this receiver's target. For
          // RESULT_SHOWN and RESULT_HIDDEN, the state is set to the transition state. Other result
          // codes leave the state and listeners unchanged.
          case InputMethodManager.RESULT_UNCHANGED_SHOWN:
            state = targetState;
            notifyListeners();
            break;
          case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
            state = targetState;
            notifyListeners();
            break;
          case InputMethodManager.RESULT_SHOWN:
            state = ISoftKeyboard.State.COMING_UP;
            notifyListeners();
            break;
          case InputMethodManager.RESULT_HIDDEN:
            state = ISoftKeyboard.State.GOING_DOWN;
            notifyListeners();
            break;
        }
      }
    };
  }

  @Override
  public synchronized void addWhenHidden(final ISoftKeyboard.StateListener listener) {

    addListener(listener);
    InputMethodManager imm = inputMethods.get();
    // With no input method manager, the listener is notified with the current state.
    if (imm == null) {
      notifyListeners();
      return;
    }
    // Toggling makes the IME active for the view before showSoftInput is called.
    if(!imm.isActive(targetView)) {
      imm.toggleSoftInput(0, 0);
    }

    if (!inputMethods.isShown() && imm.showSoftInput(targetView,0, showReceiver)) {
      // Do nothing here, showReceiver.onReceiveResult will fire callbacks
      // when IME sends result.
    } else {
      // Nothing is picked up at the moment; frankly, try to move on.
      state = ISoftKeyboard.State.UP;
      notifyListeners();
    }
  }

  @Override
  public synchronized void addWhenShown(final ISoftKeyboard.StateListener listener) {
    addListener(listener);
    final InputMethodManager imm = inputMethods.get();
    // If the view has no active IME, nothing can be hidden, so the listener is notified at once.
    if (imm == null || !imm.isActive(targetView)) {
      notifyListeners();
      return;
    }
    if (imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0, hideReceiver)) {
      // Do nothing here, hideReceiver.onReceiveResult will fire callbacks
      // when IME sends result.
    } else {
      // Nothing is picked up at the moment; frankly, try to move on.
      state = ISoftKeyboard.State.DOWN;
      notifyListeners();
    }
  }

  @Override
  protected ISoftKeyboard.State computeState(final ISoftKeyboard.State state,
                                 final int layoutOffset,
                                 final int layoutDelta,
                                 final int screenRotation,
                                 final int keyboardHeight) {
    boolean shown = inputMethods.isShown();
    // With useLastVisible off, the previous visibility equals the current one.
    ISoftKeyboard.State ret = nextState(state, layoutDelta, keyboardHeight, keyboardFlags, shown, useLastVisible ? previousVisible : shown);
    previousVisible = shown;
    return ret;
  }
}
