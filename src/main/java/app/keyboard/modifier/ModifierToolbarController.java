/*
 * Shows and hides a toolbar holding pin and preferences buttons, and reports its transitions
 * through the soft keyboard state machine it extends. addWhenHidden and addWhenShown register a
 * listener and then either start showing or hiding the toolbar without notifying, or move straight
 * to the final state and notify. The pin button keeps the toolbar from being hidden. setSuppressed
 * keeps it from being shown and also hides the toggle button.
 */
package app.keyboard.modifier;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import display.ReflectionUtils;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import com.pelvaro.hdx.client.gui.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.SoftKeyboardController;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;
import com.pelvaro.hdx.client.util.ActivityHolder;

public class ModifierToolbarController extends SoftKeyboardController.AnimatedSoftKeyboard {

    private View toolbarView;
    private View modifierButtonView;
    /**
     * When true, addWhenHidden still moves the state to COMING_UP but leaves the toolbar hidden.
     */
    boolean suppressed;

    /**
     * Pinned flag toggled by the pin button; while it is true, addWhenShown leaves the toolbar
     * visible.
     */
    private boolean active = false;

    private Session session = null;

    /**
     * The visibility the toggle button had before the last setSuppressed(true); it is restored
     * when suppression ends.
     */
    private int savedVisibility = View.VISIBLE;

    ImageButton toggleButton = null;

    public ModifierToolbarController(Activity activity, View toolbarView, ActivityHolder activityHolder) {

        suppressed = false;
        this.toolbarView = toolbarView;

        final Class<?> pref;
        // The preferences button appears only when the preferences activity class can be loaded by
        // reflection. Its click releases the activity holder and launches that activity for a
        // result with the session's config, so setSession must have run before then.
        if ((pref = ReflectionUtils.loadClassOrNull("com.pelvaro.client.Receiver.ui.activities.PreferencesActivity")) != null) {
            View controllerButton = this.toolbarView.findViewById(R.id.preferencesButton);
            controllerButton.setVisibility(View.VISIBLE);
            controllerButton.setOnClickListener(v -> {
                activityHolder.release();
                final Intent i = new Intent(activity, pref);
                i.putExtra("launchedFromSessionKey", true);
                ActivityForResultInterface.launchForResult(i, 5000, session.getConfig());
            });
        } else {
            this.toolbarView.findViewById(R.id.preferencesButton).setVisibility(View.INVISIBLE);
        }

        modifierButtonView = this.toolbarView.findViewById(R.id.pinButton);

        // ACTION_DOWN is consumed so that the ACTION_UP of the same gesture arrives and becomes a
        // click; any other action is left unconsumed.
        modifierButtonView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
                default:
                    return false;
            }
            return true;
        });

        modifierButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                active = !active;
                modifierButtonView.setContentDescription(active ? "P" : "N");
                v.setBackgroundResource(active ? R.drawable.pinButtonPressed : R.drawable.pinButtonNormal);
                // Unpinning while the state is already DOWN hides the toolbar at once, because
                // addWhenShown left it visible only while it was pinned.
                if (!active && state == ISoftKeyboard.State.DOWN) {
                    ModifierToolbarController.this.toolbarView.setVisibility(View.GONE);
                }
            }
        });
        modifierButtonView.setContentDescription(active ? "P" : "N");
    }

    @Override
    public void addWhenHidden(ISoftKeyboard.StateListener r) {
        this.addListener(r);
        // From DOWN with the toolbar hidden, starts showing it and breaks without notifying. From
        // DOWN with the toolbar already visible, falls through into UP and notifies at once. Any
        // other state only adds the listener.
        switch (state) {
            case DOWN:
                if (toolbarView.getVisibility() != View.VISIBLE) {
                    state = ISoftKeyboard.State.COMING_UP;
                    if (!suppressed) {
                        toolbarView.setVisibility(View.VISIBLE);
                    }
                    break;
                } else {
                    state = ISoftKeyboard.State.UP;
                }
            case UP:
                notifyListeners();
        }
    }

    @Override
    public void addWhenShown(ISoftKeyboard.StateListener r) {
        this.addListener(r);
        // From UP with a visible, unpinned toolbar, starts hiding it without notifying. Otherwise
        // UP becomes DOWN and falls through to notify, so a pinned toolbar stays visible while the
        // state reads DOWN.
        switch (state) {
            case UP:
                if (toolbarView.getVisibility() == View.VISIBLE && !active) {
                    state = ISoftKeyboard.State.GOING_DOWN;
                    toolbarView.setVisibility(View.GONE);
                    break;
                } else {
                    state = ISoftKeyboard.State.DOWN;
                }
            case DOWN:
                notifyListeners();
        }
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Returns the visibility given to the toggle button, or -1 when no toggle button has been set,
     * in which case only the flag changes.
     */
    public int setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
        if (toggleButton != null) {
            if (suppressed) {
                savedVisibility = toggleButton.getVisibility();
                toggleButton.setVisibility(View.GONE);
                return View.GONE;
            } else {
                toggleButton.setVisibility(savedVisibility);
                return savedVisibility;
            }
        }
        return -1;
    }

    public void setToggleButton(ImageButton toggleButton) {
        this.toggleButton = toggleButton;
    }
}
