/*
 * Pins down by assertion the half-open rules of Rect2 and the clamping of DimSize: a rectangle at
 * x with width w holds columns x to x+w-1, two rectangles meet only when they share such a point,
 * equality follows the four values, and clampTo lowers a side only when it exceeds the limit.
 */
package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The clip rules that thinwire drawing (GraphicsContext) rests on: half-open rectangles. */
public class Rect2Test {

    private static Rect2 rect(int x, int y, int w, int h) {
        Rect2 r = new Rect2();
        r.setBounds(x, y, w, h);
        return r;
    }

    @Test
    public void containsIsHalfOpen() {
        Rect2 r = rect(10, 20, 5, 5);
        assertTrue(r.contains(10, 20));
        assertTrue(r.contains(14, 24));
        // With x 10 and width 5, column 15 is the first one outside, so the right and bottom edges
        // belong to the neighbour.
        assertFalse(r.contains(15, 24));
        assertFalse(r.contains(14, 25));
        assertFalse(rect(0, 0, 0, 0).contains(0, 0));
    }

    @Test
    public void intersectsNeedsSharedPoint() {
        Rect2 a = rect(0, 0, 10, 10);
        assertTrue(a.intersects(rect(9, 9, 5, 5)));
        assertFalse(a.intersects(rect(10, 0, 5, 5)));
        assertFalse(a.intersects(rect(0, 10, 5, 5)));
        // A zero-width rectangle holds no point, so it meets nothing, even when it lies inside a.
        assertFalse(a.intersects(rect(2, 2, 0, 3)));
    }

    @Test
    public void equalRectanglesCompareByValue() {
        Rect2 clip = rect(1, 2, 3, 4);
        assertEquals(rect(1, 2, 3, 4), clip);
        // translate changes the rectangle in place, and equality then follows the new bounds.
        clip.translate(1, 0);
        assertFalse(clip.equals(rect(1, 2, 3, 4)));
    }

    @Test
    public void clampLowersOnlyLargerSides() {
        DimSize size = new DimSize(4000, 1000);
        size.clampTo(new DimSize(3000, 2000));
        assertEquals(new DimSize(3000, 1000), size);
    }
}
