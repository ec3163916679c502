package com.pelvaro.hdx.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;

/**
 * Zooming to show a region: a region as wide as the desktop, seen while zoomed in, brings the
 * whole width into view.
 */
public class ScalingViewportTest {

    @Test
    public void zoomToShowAWideRegionZoomsOut() {
        ViewportController viewport = ScalingViewport.create(null, 4, 0, 1);
        viewport.resizeDisplayView(0, 0, 1000, 1000);
        viewport.resizeSession(0, 0, 1000, 1000, false);
        viewport.zoomTo(2, -1, -1);
        assertEquals(new Rect(250, 250, 750, 750), viewport.getViewport());

        assertTrue("the viewport did not change", viewport.moveToShow(0, 0, 1000, 500, false, true));
        assertEquals(new Rect(0, 0, 1000, 1000), viewport.getViewport());
        assertEquals(1, viewport.getDisplayOrientation());
    }
}
