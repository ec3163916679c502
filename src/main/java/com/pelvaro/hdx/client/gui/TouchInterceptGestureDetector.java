/*
 * Filters touch events before the base TouchInputHandler processes them. A touch that starts while
 * the toolbar menu is visible hides the menu and is swallowed until it ends. Otherwise, non-mouse
 * events can be converted and sent to the multitouch callback instead of being handled locally.
 * Everything else goes to the superclass. The hint view is hidden by scrolls and by any non-move
 * event that reaches the local path.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.multitouch.MtVcTouchData;
import com.pelvaro.hdx.client.util.IntSource;

import app.input.InputEventSink;

class TouchInterceptGestureDetector extends TouchInputHandler
{
    /**
     * Carries state across onTouchEvent calls, so the events after an ACTION_DOWN can be swallowed
     * even though the menu check passes only on the down itself.
     */
    private boolean gestureActive = false;
    final SessionLayoutCreator sessionLayoutCreator;
    final View overlayView;
    final View hintView;

    TouchInterceptGestureDetector(SessionLayoutCreator sessionLayoutCreator, Context context, InputEventSink touchView, CustomGestureDetector.TwoFingerGestureListener twoFingerTouchListener, ScaleGestureDetector.OnScaleGestureListener scaleGestureListener, ViewportInfoView scrollCanvas, View _parent, IntSource changeable, BitFlagSet flags, int scrollEventRate, int scrollGestureRate, boolean constrainedScrolling, boolean perpendicularZooming, View overlayView, View hintView)
    {
        super(context, touchView, twoFingerTouchListener, scaleGestureListener, scrollCanvas, _parent, changeable, flags, scrollEventRate, scrollGestureRate, constrainedScrolling, perpendicularZooming);
        this.sessionLayoutCreator = sessionLayoutCreator;
        this.overlayView = overlayView;
        this.hintView = hintView;
    }

    @Override
    protected boolean handleScroll(MotionEvent e, float absoluteMouseX, float absoluteMouseY)
    {
        // Any scroll dismisses the hint, and the check skips the setVisibility call when it is
        // already gone.
        if(hintView.getVisibility() != View.GONE)
            hintView.setVisibility(View.GONE);
        return super.handleScroll(e, absoluteMouseX, absoluteMouseY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A touch that starts while the session menu is shown is consumed until it is released
        if(sessionLayoutCreator.host.toolbarMenu.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            sessionLayoutCreator.host.hideToolbarAfterDelay(0L);
            gestureActive=true;
        }
        // Once set, the flag swallows every event, including ones sent after the menu hides, up to
        // the ACTION_UP or ACTION_CANCEL. Either of these clears it, so a gesture that ends in
        // ACTION_CANCEL does not swallow the next touch.
        if (gestureActive) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                gestureActive = false;
            return true;
        }

        // Events are forwarded only when all four conditions hold: a real callback is installed,
        // bit 4 of the toolbar state is set, the overlay is not showing, and the source is not a
        // mouse.
        if (sessionLayoutCreator.host.touchCallback != IMtVcTouchEventsCallback.NullTouchEventsCallback &&
                sessionLayoutCreator.host.toolbarState.isSet(4) &&
        		overlayView.getVisibility() != View.VISIBLE &&
        		event.getSource() != InputDevice.SOURCE_MOUSE)
        {
	        MtVcTouchData touchData=MtVcTouchData.convertAndroidEventToTouchData(event, sessionLayoutCreator.host.displayFlags.getViewport());
	        // If conversion returns the null sentinel, the event is not consumed here and falls
	        // through to local handling.
	        if(touchData != MtVcTouchData.NullMtVcTouchData)
	        {
	        	sessionLayoutCreator.host.touchCallback.sendTouchData(touchData);
	        	return true;
	        }
        }

        // Move events leave the hint as it is, so a drag only hides it through handleScroll.
        if(event.getAction() != MotionEvent.ACTION_MOVE)
            hintView.setVisibility(View.GONE);

    	return super.onTouchEvent(event);
    }

}
