package com.pelvaro.hdx.client.gui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomGestureDetectorTest {

    /** Two fingers side by side moving left scroll left, one drifting up and the other down. */
    @Test
    public void twoFingersMovingLeftScrollLeft() {
        List<CustomGestureDetector.MultiFingerGestureDirection> scrolls = new ArrayList<>();
        CustomGestureDetector detector = new CustomGestureDetector(RuntimeEnvironment.getApplication(),
                new NoOpListener() {
                    @Override
                    public boolean onTwoFingerScroll(CustomGestureDetector.MultiFingerGestureDirection direction,
                                                      MotionEvent downEvent, MotionEvent lastCurrentEvent, float distance) {
                        scrolls.add(direction);
                        return true;
                    }
                }, true);

        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 500, 500));
        detector.onTouchEvent(event(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                500, 500, 500, 700));
        detector.onTouchEvent(event(30, MotionEvent.ACTION_MOVE, 480, 499, 480, 701));

        assertEquals(List.of(CustomGestureDetector.MultiFingerGestureDirection.LEFT), scrolls);
    }

    /** A touch event with one pointer per x, y pair. */
    private static MotionEvent event(long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static class NoOpListener implements CustomGestureDetector.TwoFingerGestureListener {
        @Override public boolean onTwoFingerTap(MotionEvent e) { return false; }
        @Override public boolean onTwoFingerSwipeFull(CustomGestureDetector.MultiFingerGestureDirection direction,
                MotionEvent downEvent, MotionEvent upEvent, float vx0, float vy0, float vx1, float vy1, float vx2, float vy2) { return false; }
        @Override public boolean onTwoFingerSwipe(CustomGestureDetector.MultiFingerGestureDirection direction,
                MotionEvent downEvent, MotionEvent upEvent, float vx0, float vy0, float vx1, float vy1) { return false; }
        @Override public boolean onThreeFingerTap(MotionEvent e) { return false; }
        @Override public boolean onTwoFingerScroll(CustomGestureDetector.MultiFingerGestureDirection direction,
                MotionEvent downEvent, MotionEvent lastCurrentEvent, float distance) { return false; }
        @Override public boolean onDown(MotionEvent e) { return false; }
        @Override public void onShowPress(MotionEvent e) { }
        @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { return false; }
        @Override public void onLongPress(MotionEvent e) { }
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { return false; }
    }
}
