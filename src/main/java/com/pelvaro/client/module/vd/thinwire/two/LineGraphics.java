package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

import geometry.CursorPosition;

class LineGraphics
{
    private static final int PATH_CONTROL_IMMEDIATE = 0x80;
    private static final int PATH_CONTROL_COLORCHANGE = 0x10;
    private static final int PATH_CONTROL_MIXCHANGE = 8;
    private static final int PATH_CONTROL_TYPE_MASK = 7;

    private static final int PATH_TYPE_STRIPS = 0;
    private static final int PATH_TYPE_SEGMENTS = 1;
    private static final int PATH_TYPE_BEZIERS = 2;
    private static final int PATH_TYPE_ELLIPSE = 3;

    private static final int PATH_FLAG_DRAW = 0x80;
    private static final int PATH_FLAG_CONTINUATION = 0x40;
    private static final int PATH_PIXEL_LENGTH_MASK = 0x3f;


    // reusable point instances
    private final CursorPosition startPoint;
    private final CursorPosition segmentPoint;
    private final CursorPosition ellipsePoint;
    private final CursorPosition bezierControl1;
    private final CursorPosition bezierControl2;
    private final CursorPosition bezierEnd;

    LineGraphics()
    {

        startPoint = new CursorPosition();
        segmentPoint = startPoint;
        // use the same instance for different shapes where possible
        bezierControl1 = segmentPoint;
        bezierControl2 = new CursorPosition();
        bezierEnd = new CursorPosition();
        ellipsePoint = bezierControl1;

    }

    /**
     * Parses the bezier object
     * @param g the graphics context
     * @param dataStream the data stream
     * @throws IOException
     */
    private void drawBeziers(final GraphicsContext g, final TwTwoReadStream dataStream) throws IOException
    {
        final int segmentCount = dataStream.readUInt1();

        for (int i = segmentCount + 1; i > 0; --i)
        {
            dataStream.readCoordinate(bezierControl1);
            dataStream.readCoordinate(bezierControl2);
            dataStream.readCoordinate(bezierEnd);
            // the points are only read; the bezier itself is not drawn
        }
    }

    /**
     * Draws a line with arbitrary slope using Bresenham's algorithm - i.e. only one axis vector
     * can be drawn at a time.
     *
     * @param g the graphics context
     * @param position1 the dimensions + direction of the line to draw
     */
    private void drawBresenhamLine(final GraphicsContext g, final CursorPosition position1)
    {
        final CursorPosition position2 = new CursorPosition(0, 0);

        if ((position1.getX() < 0 ? -position1.getX() : position1.getX()) >= (position1.getY() < 0 ? -position1.getY() : position1.getY()))
        {
            // dealing with a small slope
            if (position1.getX() < 0)
            {
                // drawing to the left, rather than to the right
                // swap the end points to simplify
                position2.setX(position1.getX());
                position2.setY(position1.getY());

                g.moveLineStartBy(position1.getX(), position1.getY());

                position1.setX(-position1.getX());
                position1.setY(-position1.getY());
            }
            // position1 may be modified by the called method
            drawSmallSlopeBresenhamLine(g, position1);

            g.moveLineStartBy(position2.getX(), position2.getY());
        }
        else
        {
            // dealing with a large slope
            if (position1.getY() < 0)
            {
                // drawing upwards, not downwards
                // swap the end points to simplify
                position2.setX(position1.getX());
                position2.setY(position1.getY());

                g.moveLineStartBy(position1.getX(), position1.getY());

                position1.setX(-position1.getX());
                position1.setY(-position1.getY());
            }
            // position1 may be modified by the called method
            drawLargeSlopeBresenhamLine(g, position1);

            g.moveLineStartBy(position2.getX(), position2.getY());
        }
    }

    private void drawLargeSlopeBresenhamLine(final GraphicsContext g, final CursorPosition position)
    {
        int candidateChange;
        final int delta;
        final int slopeDeltaX2;
        int dx2 = 0;
        final int x_vec;

        if (position.getX() < 0)
        {
            x_vec = -1;
            position.setX(-position.getX());
        }
        else
        {
            x_vec = 1;
        }

        delta = (position.getX()) * 2 - (position.getY()) * 2;
        slopeDeltaX2 = (position.getX()) * 2;
        candidateChange = slopeDeltaX2 - (position.getY());

        for (int y = 0; y < position.getY(); y++)
        {
            if (candidateChange <= 0)
            {
                dx2++;
                candidateChange += slopeDeltaX2;
            }
            else
            {
                dx2++;
                g.drawVLine(dx2);
                g.moveLineStartBy(x_vec, 0);
                candidateChange += delta;
                dx2 = 0;
            }
        }

        // draw the remaining run
        if (dx2 > 0)
        {
            g.drawVLine(dx2 + 1);
        }
    }

    private void drawSegments(final GraphicsContext g, final TwTwoReadStream dataStream) throws IOException
    {
        /* Control byte */
        dataStream.readByte(); // PathControl

        drawSegmentsInternal(g, dataStream);
    }

    private void drawSegmentsInternal(final GraphicsContext g, final TwTwoReadStream dataStream) throws IOException
    {
        int segmentCount = dataStream.readUInt2();


        for (int i = segmentCount + 1; i > 0; --i)
        {
            final CursorPosition start = new CursorPosition(); // start coordinate (inclusive)
            final CursorPosition end = new CursorPosition(); // end coordinate (exclusive)

            dataStream.readCoordinate(start);
            dataStream.readCoordinate(end);

            // make the end point relative to the start point
            end.translate(-start.getX(), -start.getY());

            g.moveLineStartTo(start);


            if (end.getX() == 0)
            {
                // vertical line straight up / down
                g.drawVLine(end.getY());
            }
            else if (end.getY() == 0)
            {
                // horizontal line left / right
                g.drawHLine(end.getX());
            }
            else if (end.getX() == end.getY())
            {
                // diagonal line down right / up left
                g.drawDLine(end.getX(), end.getY());
            }
            else if (end.getX() == -end.getY())
            {
                // up right, down left
                g.drawDLine(end.getX(), end.getY());
            }
            else
            {
                // an angled line that isn't drawable with a single primitive
                drawBresenhamLine(g, end);
            }
        }
    }

    private void drawSmallSlopeBresenhamLine(final GraphicsContext g, final CursorPosition position)
    {
        final int delta;
        int candidateChange;
        final int slopeDeltaX2;
        final int y_vec;

        int dy2 = 0;

        if (position.getY() < 0)
        {
            y_vec = -1;
            position.setY(-position.getY());
        }
        else
        {
            y_vec = 1;
        }

        delta = (position.getY()) * 2 - (position.getX()) * 2;
        slopeDeltaX2 = (position.getY()) * 2;
        candidateChange = slopeDeltaX2 - (position.getX());

        for (int x = 0; x < position.getX(); x++)
        {
            if (candidateChange <= 0)
            {
                dy2++;
                candidateChange += slopeDeltaX2;
            }
            else // end of run
            {
                dy2++;
                g.drawHLine(dy2);
                g.moveLineStartBy(0, y_vec);
                candidateChange += delta;
                dy2 = 0;
            }
        }

        // draw the remaining run
        if (dy2 > 0)
        {
            g.drawHLine(dy2 + 1);
        }
    }

    private void drawStrips(final GraphicsContext g, final TwTwoReadStream dataStream) throws IOException
    {
        /* Control byte */
        dataStream.readByte(); // PathControl

        drawStripsInternal(g, dataStream);
    }

    private void drawStripsInternal(final GraphicsContext g, final TwTwoReadStream dataStream) throws IOException
    {
        int direction = 0;

        int stripCount = dataStream.readUInt1();

        for (int i = stripCount + 1; i > 0; --i)
        {
            direction = (direction + dataStream.readUInt1()) & 0x0f;

            int segmentCount = dataStream.readUInt1();

            for (int j = segmentCount + 1; j > 0; --j)
            {
                int dx = 0;
                int dy = 0;

                int c = dataStream.readUInt1();
                int length = (c & PATH_PIXEL_LENGTH_MASK);

                // length == 0 means the length follows as a variable-length value
                if (length == 0)
                {
                    length = dataStream.readVarUInt();
                }

                switch (direction)
                {
                    case 0:
                    case 15:
                        // Right (east)
                        dx = length;
                        break;
                    case 1:
                    case 2:
                        // Up & right (north east)
                        dx = length; dy = -length;
                        break;
                    case 3:
                    case 4:
                        // Up (north)
                        dy = -length;
                        break;
                    case 5:
                    case 6:
                        // Up & left (north west)
                        dx = -length; dy = -length;
                        break;
                    case 7:
                    case 8:
                        // Left (west)
                        dx = -length;
                        break;
                    case 9:
                    case 10:
                        // Down & left (south west)
                        dx = -length; dy = length;
                        break;
                    case 11:
                    case 12:
                        // Down (south)
                        dy = length;
                        break;
                    case 13:
                    case 14:
                        // Down & right (south east)
                        dx = length; dy = length;
                        break;
                    default:
                        break;
                }

                // continuation flag: step the start point by one pixel first
                if ((c & PATH_FLAG_CONTINUATION) != 0)
                {
                    switch (direction)
                    {
                        case 0:
                        case 7:
                        case 9:
                        case 14:
                            // up
                            g.moveLineStartBy(0, -1);
                            break;
                        case 2:
                        case 4:
                        case 11:
                        case 13:
                            // left
                            g.moveLineStartBy(-1, 0);
                            break;
                        case 3:
                        case 5:
                        case 10:
                        case 12:
                            // right
                            g.moveLineStartBy(1, 0);
                            break;
                        case 1:
                        case 6:
                        case 8:
                        case 15:
                            // down
                            g.moveLineStartBy(0, 1);
                            break;
                        default:
                            break;
                    }
                }

                if ((c & PATH_FLAG_DRAW) != 0)
                {
                    if (dy == 0)
                    {
                        g.drawHLine(dx);
                    }
                    else if (dx == 0)
                    {
                        g.drawVLine(dy);
                    }
                    else
                    {
                        g.drawDLine(dx, dy);
                    }
                }
                else
                {
                    g.moveLineStartBy(dx, dy);
                }
            }
        }
    }

    /**
     * Reads a new line colour in the format matching the context's colour mode.
     *
     * @param g the graphics context
     * @param dataStream the data stream
     * @throws IOException
     */
    private static void newLineColor(final GraphicsContext g, final TwTwoReadStream dataStream) throws IOException
    {
        switch (g.getColorMode())
        {
            case 1:
            case 2:
            case 3:
                // one byte colour index
                g.setLineColor(dataStream.readByte());
                break;

            case 4:
                g.setLineColor(dataStream.readRGB16());
                break;

            case 5:
                g.setLineColor(dataStream.readRGB());
                break;

            default:
                break;
        }
    }

    /**
     * This method updates the active graphics accelerator state.  It is used to implement shapes drawn by
     * both stripes and segments.
     *
     * @param g the graphics accelerator
     * @param dataStream the data stream
     * @param cache the memory cache
     * @throws IOException
     */
    public void cmdDrawPath(final GraphicsContext g, final TwTwoReadStream dataStream, final MemoryCache cache) throws IOException
    {

        int control = dataStream.readUInt1();

        // colour update
        if ((control & PATH_CONTROL_COLORCHANGE) != 0)
        {
            newLineColor(g, dataStream);
        }

        // mix (raster operation) update
        if ((control & PATH_CONTROL_MIXCHANGE) != 0)
        {
            g.setLineRop((byte) (dataStream.readByte() & 0x0F));
        }

        // read the start point
        dataStream.readCoordinate(startPoint);
        g.moveLineStartTo(startPoint);

        if ((control & PATH_CONTROL_IMMEDIATE) == 0)
        {
            // data part of path should be retrieved from the cache
            final int index = dataStream.readUInt2();
            final TwTwoReadStream cachedDataStream = cache.openObjectStream(index);

            cachedDataStream.resetLastCoordinate(startPoint);

            switch ((control & PATH_CONTROL_TYPE_MASK))
            {
                case PATH_TYPE_STRIPS: // strips
                    drawStrips(g, cachedDataStream);
                    break;
                case PATH_TYPE_SEGMENTS: // segments
                    drawSegments(g, cachedDataStream);
                    break;
                case PATH_TYPE_BEZIERS: // bezier curves
                    break;
                case PATH_TYPE_ELLIPSE: // ellipse
                    break;
                default:
                    break;
            }
        }
        else
        {
            // data follows immediately
            switch (control & PATH_CONTROL_TYPE_MASK)
            {
                case PATH_TYPE_STRIPS: // strips
                    drawStripsInternal(g, dataStream);
                    break;
                case PATH_TYPE_SEGMENTS: // segments
                    drawSegmentsInternal(g, dataStream);
                    break;
                case PATH_TYPE_BEZIERS: // bezier curves
                    break;
                case PATH_TYPE_ELLIPSE: // ellipse
                    break;
                default:
                    break;
            }
        }
    }
}
