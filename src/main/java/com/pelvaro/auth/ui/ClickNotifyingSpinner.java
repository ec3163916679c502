/*
 * A spinner that tells an optional listener about each click before the default click handling
 * runs.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class ClickNotifyingSpinner extends AppCompatSpinner {
    public interface SpinnerClickListener {
        void onSpinnerClick();
    }

    public ClickNotifyingSpinner(Context context) {
        super(context);
    }

    public ClickNotifyingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickNotifyingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Holds at most one listener: setting a new one replaces the old, and null turns notification
     * off.
     */
    private SpinnerClickListener clickListener;

    protected void notifyClickListener() {
        if (this.clickListener != null)
            this.clickListener.onSpinnerClick();
    }

    /**
     * Notifies the click listener before performing the default click.
     */
    @Override
    public boolean performClick() {
        // The listener runs before super.performClick, so it acts before the spinner handles the
        // click.
        this.notifyClickListener();
        return super.performClick();
    }

    public void setSpinnerClickListener(SpinnerClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
