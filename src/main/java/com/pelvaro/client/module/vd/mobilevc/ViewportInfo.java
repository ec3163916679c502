/*
 * Holds the values of one viewport command and converts coordinates between the device display and
 * the session, keeping flags, zoom factor, viewport rectangle, display size and session rectangle
 * in final fields. createFromStream fills only the flags, zoom and viewport and leaves display
 * size and session rectangle zero. serialize writes the zoom, viewport and display size after a
 * command header. The conversions scale by the zoom factor and shift by the viewport's left or top
 * edge, and the int-returning ones round the float result.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.FlagSet;

import java.io.EOFException;

/**
 * MobileVC's ViewportInfo command. 
 * This class is an immutable collection of the info included in the ViewportInfo command.
 *
 */
public final class ViewportInfo implements FlagSet {

    public enum Axis {
        HORIZONTAL, VERTICAL
    }

    public static final int CLIENT_VIEWPORT_FLAG = 0x00000004;

    /**
     * Passed as the size to the command header in serialize; the fields written after the header
     * take 40 bytes of it.
     */
    public static final int COMMAND_SIZE = 46;
    
    /**
     * Null instance of this class.
     */
    public static final ViewportInfo s_nullViewportInfo = new ViewportInfo(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1.0f);

    public static final int SERVER_VIEWPORT_FLAG = 0x00000002;

    public static final int ZOOM_FACTOR_FLAG = 0x00000001;

    private final int m_fieldFlags;
    /**
     * Divides display values in the display-to-session conversions and multiplies session values
     * in the reverse one; a zero factor makes the float divisions yield infinity or NaN.
     */
    private final float m_zoomFactorF;
    private final ImmutableDimension m_displayViewSize; // The size of the display rectangle
    private final ImmutableRect m_sessionSize;
    private final ImmutableRect m_viewportRect; // The visible rectangle, in session coordinates



    /**
     * Stores the arguments as given, with no check that right is at least left or bottom at least
     * top.
     */
    public ViewportInfo(int fieldFlags, int viewportLeft, int viewportTop, int viewportRight, int viewportBottom, int displayViewWidth,
            int displayViewHeight, int sessionLeft, int sessionTop, int sessionRight, int sessionBottom, float zoomFactor) {
        this.m_fieldFlags = fieldFlags;
        m_viewportRect = new ImmutableRect(viewportLeft, viewportTop, viewportRight, viewportBottom);
        m_displayViewSize = new ImmutableDimension(displayViewWidth, displayViewHeight);
        m_sessionSize = new ImmutableRect(sessionLeft, sessionTop, sessionRight, sessionBottom);
        m_zoomFactorF = zoomFactor;
    }

    /**
     * Undoes the zoom, then adds the viewport origin for the chosen axis. With zoom 2.0 and
     * viewport left 100, display x 50 gives 50 / 2 + 100 = 125.
     */
    private float convertDisplayPointToViewportF(float pointInDisplaySpace, Axis axis) {
        // Scale the point from display space to viewport space
        float distanceFromOriginInViewport = pointInDisplaySpace / m_zoomFactorF;

        // Offset by the viewport origin
        float pointInViewportSpace = axis == Axis.HORIZONTAL ? distanceFromOriginInViewport + m_viewportRect.left :
                distanceFromOriginInViewport + m_viewportRect.top;
        return pointInViewportSpace;
    }

    /**
     * Inverse of convertDisplayPointToViewportF: subtracts the viewport origin, then applies the
     * zoom, so session x 125 with left 100 and zoom 2.0 maps back to 50.
     */
    private float convertSessionPointToDisplayF(float pointInSessionSpace, Axis axis) {
        float pointInDisplaySpace;
        if (axis == Axis.HORIZONTAL) {
            pointInDisplaySpace = (pointInSessionSpace - m_viewportRect.left) * m_zoomFactorF;
        } else {
            pointInDisplaySpace = (pointInSessionSpace - m_viewportRect.top) * m_zoomFactorF;
        }
        return pointInDisplaySpace;
    }

    /**
     * Reads a 2-byte flag word, a 2-byte zoom in hundredths (150 becomes 1.5) and four 4-byte
     * edges left, top, right, bottom. With session size zero, isDisplayingWholeSession on the
     * result is true whenever viewport width and height are not negative.
     */
    public static ViewportInfo createFromStream(VirtualStream stream) throws EOFException {

        int flags = stream.readInt2();

        float zoomFactor = (float) stream.readInt2() / 100.0f;

        int viewportLeft = stream.readInt4();
        int viewportTop = stream.readInt4();
        int viewportRight = stream.readInt4();
        int viewportBottom = stream.readInt4();

        return new ViewportInfo(flags, viewportLeft, viewportTop, viewportRight, viewportBottom, 0, 0, 0, 0, 0, 0, zoomFactor);
    }

    /**
     * Scales only, with no origin offset, since a length does not depend on where the viewport
     * starts: 40 display units at zoom 2.0 give 20.
     */
    public float convertDisplayLengthToSession(float lengthInDisplaySpace) {
        return lengthInDisplaySpace / m_zoomFactorF;
    };

    /**
     * Adds 0.5 and truncates toward zero: 124.6 becomes 125, but -1.2 becomes 0.
     */
    public int convertDisplayPointToViewport(float pointInDisplaySpace, Axis axis) {
        return (int) (0.5 + convertDisplayPointToViewportF(pointInDisplaySpace, axis));
    }

    public int convertSessionPointToDisplay(float pointInSessionSpace, Axis axis) {
        return (int) (0.5 + convertSessionPointToDisplayF(pointInSessionSpace, axis));
    }

    @Override
    public int getAsInt() {
        return m_fieldFlags;
    }

    public ImmutableDimension getDisplayViewSize() {
        return m_displayViewSize;
    }

    public ImmutableRect getSessionSize() {
        return m_sessionSize;
    }

    public ImmutableRect getViewportRect() {
        return m_viewportRect;
    }

    public float getZoomFactor() {
        return m_zoomFactorF;
    }

    /**
     * Compares sizes only, not positions: an 800 by 600 viewport covers an 800 by 600 session
     * wherever its origin lies.
     */
    public boolean isDisplayingWholeSession() {
        return m_viewportRect.width() >= m_sessionSize.width() && m_viewportRect.height() >= m_sessionSize.height();
    }

    @Override
    public boolean isSet(int flagToCheck) {
        return FlagUtils.containsMask(m_fieldFlags, flagToCheck);
    }

    /**
     * Serialize this instance to a byte array, at offset <code>offset</code>
     */
    public int serialize(int commandId, int sequenceId, int transactionId, byte[] buffer, int offset) {

        // Write header
        offset = VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, commandId, transactionId);

        // After the header come a zero word, the sequence id and a constant word, each 2 bytes;
        // the flag word of this instance is not written.
        offset = ArrayWriter.writeInt2(buffer, offset, 0);
        offset = ArrayWriter.writeInt2(buffer, offset, sequenceId);
        offset = ArrayWriter.writeInt2(buffer, offset, 7);

        // Zoom goes out in hundredths, truncated toward zero, matching the division by 100 in
        // createFromStream; 0.333 is sent as 33 and reads back as 0.33.
        offset = ArrayWriter.writeInt2(buffer, offset, (int) (m_zoomFactorF * 100));

        offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.left);
        offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.top);
        offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.right);
        offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.bottom);

        // Spare
        offset = ArrayWriter.writeInt4(buffer, offset, 0);
        offset = ArrayWriter.writeInt4(buffer, offset, 0);

        // Display size closes the command; the session rectangle is not written.
        offset = ArrayWriter.writeInt4(buffer, offset, m_displayViewSize.x);
        offset = ArrayWriter.writeInt4(buffer, offset, m_displayViewSize.y);

        return offset;
    }

    @Override
    public String toString() {
        return "ViewportInfo(Flags=" + m_fieldFlags + ", DisplayViewSize=" + m_displayViewSize + ", SessionSize=" + m_sessionSize +
                ", Viewport=" + m_viewportRect + ", ZoomFactor=" + m_zoomFactorF + ")";
    }

    public static final class ImmutableDimension {
        public final int x;

        public final int y;

        public ImmutableDimension(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "ImmutableDimension(" + this.x + ", " + this.y + ")";
        }
    }

    /**
     * Rectangle by its four edges; width and height are plain differences, so (10, 20, 110, 70) is
     * 100 wide and 50 high, and swapped edges give negative values.
     */
    public static final class ImmutableRect {
        public final int bottom;

        public final int left;

        public final int right;

        public final int top;

        public ImmutableRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int height() {
            return this.bottom - this.top;
        }

        @Override
        public String toString() {
            return "ImmutableRect(" + this.left + ", " + this.top + " - " + this.right + ", " + this.bottom + ")";
        }

        public int width() {
            return this.right - this.left;
        }
    }
}
