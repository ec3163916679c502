/*
 * Turns an IntSource into a long-click listener that shows the source's current value in a
 * TextView and hides it again one second later through the Handler. All listeners made by one
 * instance share currentValue and pendingHide.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.hdx.client.util.Converter;
import com.pelvaro.hdx.client.util.IntSource;

/**Shows the supplied text in the textview on a long press and hides it again after a second*/
public class LongPressValueDisplay implements Converter<IntSource, View.OnLongClickListener> {
    private final TextView textView;
    private final Handler handler;
    private int currentValue = 0;
    private Runnable pendingHide;

    public LongPressValueDisplay(final TextView textView, final Handler h) {
        this.textView = textView;
        this.handler = h;
    }

    @Override
    public android.view.View.OnLongClickListener apply(final IntSource seekProgress) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                currentValue = seekProgress.getAsInt();
                textView.setText(currentValue);
                textView.setVisibility(View.VISIBLE);
                // A newer press cancels the earlier hide, so the full second restarts from this
                // press.
                if (pendingHide != null) {
                    handler.removeCallbacks(pendingHide);
                }
                pendingHide = new Runnable() {
                    // Captures the value shown at posting time, and the hide only runs if nothing
                    // has changed that value since.
                    private final int value = currentValue;
                    @Override
                    public void run() {
                        if(value == currentValue) {
                            textView.setVisibility(View.GONE);
                            currentValue = 0;
                        }
                    }
                };
                handler.postDelayed(pendingHide, 1000L);
                // Returning true consumes the long click.
                return true;
            }
        };
    }
}
