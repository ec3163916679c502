/*
 * Shows a blink indicator at the cursor and hides it again shortly after. Each time the view turns
 * visible it restarts the indicator's frame animation and posts a hide 2.5 seconds later, and a
 * counter bumped per showing lets only the newest hide take effect. Layout centers every child
 * that is not gone on the cursor position plus a fixed offset.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class BlinkLayout extends ViewLayoutListener
{
    private final int halfSize;
    private short blinkCount = 0;

    public BlinkLayout(CursorLocation cursorSource, int baseSize)
    {
        super(cursorSource);

        // Integer halving, so an odd baseSize loses a pixel: 15 gives halfSize 7 and a 14-pixel
        // square.
        halfSize = baseSize / 2;
    }

    private void hideIfCurrent(int blink, DelegatingView view)
    {
        if (blink == blinkCount)
        {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void visibilityChanged(DelegatingView view, int newVisibility)
    {
        super.visibilityChanged(view, newVisibility);

        if (newVisibility != View.VISIBLE) {
            return;
        }

        view.requestLayout();

        AnimationDrawable drawable = (AnimationDrawable)view.findViewById(R.id.blinkIndicator).getBackground();
        drawable.setVisible(true, true);
        drawable.start();

        // Example: shown twice one second apart gives counts 1 and 2; the first hide carries 1,
        // mismatches, and the view stays up until the second timer.
        final short currentBlinkCount = ++blinkCount;
        view.postDelayed(() -> hideIfCurrent((int)currentBlinkCount, view), 2500);
    }

    @Override
    public void layout(DelegatingView view, boolean changed, int l, int t, int r, int b)
    {
        listener.getPosition(tmpRect);

        int centerX = tmpRect.getX() + 2;
        int centerY = tmpRect.getY() + 8;

        int count = view.getChildCount();
        for (int i = 0; i < count; ++i)
        {
            View child = view.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            child.layout(
                centerX - halfSize,
                centerY - halfSize,
                centerX + halfSize,
                centerY + halfSize);
        }
    }
}
