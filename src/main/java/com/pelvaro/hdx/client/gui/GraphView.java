/*
 * Shows seven per-frame timers as a fixed-width text table in a draggable overlay, green on dark
 * gray. FrameStats groups the timers, and callers reach them through getStats. When the overlay
 * asks for getHeaderText, each timer becomes one row built by formatRow from formatCount and
 * formatTime, all written into a single character buffer. initialize replaces the whole group with
 * fresh timers in the volatile stats field.
 */
package com.pelvaro.hdx.client.gui;

import android.app.Activity;

import com.pelvaro.hdx.client.util.PerformanceTimer;

public class GraphView extends DraggableStatsOverlay
{
    public static class FrameStats
    {
        private PerformanceTimer onDraw;
        private PerformanceTimer betweenDraw;

        private PerformanceTimer yuvSurface;
        private PerformanceTimer loadY;
        private PerformanceTimer loadUV;

        private PerformanceTimer rgbaSurface;
        private PerformanceTimer loadRgba;

        public PerformanceTimer getBetweenDraw()
        {
            return betweenDraw;
        }

        public PerformanceTimer getLoadRgba()
        {
            return loadRgba;
        }

        public PerformanceTimer getLoadUV()
        {
            return loadUV;
        }

        public PerformanceTimer getLoadY()
        {
            return loadY;
        }

        public PerformanceTimer getOnDraw()
        {
            return onDraw;
        }

        public PerformanceTimer getRgbaSurface()
        {
            return rgbaSurface;
        }

        public PerformanceTimer getYuvSurface()
        {
            return yuvSurface;
        }
    }

    /**
     * Volatile so that a group swapped in by initialize is seen by threads reading through
     * getStats or getHeaderText.
     */
    private volatile FrameStats stats;

    public GraphView(Activity context, int x, int y, boolean showalways)
    {
        super(context, x, y, showalways, 0xFF00C000 /* Green */, 0xFF404040 /* Dark Gray */);

        stats = createStats();
    }

    private FrameStats createStats()
    {
        FrameStats stats = new FrameStats();

        // Names are padded to eight characters to match the eight-character name column that
        // formatRow copies.
        stats.onDraw = new PerformanceTimer("OnDraw  ", true, false, false);
        stats.betweenDraw = new PerformanceTimer("BetwDraw", true, true, true);

        stats.yuvSurface = new PerformanceTimer("YuvSurf ", true, false, false);
        stats.loadY = new PerformanceTimer("LoadY   ", true, false, false);
        stats.loadUV = new PerformanceTimer("LoadUV  ", true, false, false);

        stats.rgbaSurface = new PerformanceTimer("RgbaSurf", true, false, false);
        stats.loadRgba = new PerformanceTimer("LoadRgba", true, false, false);

        return stats;
    }

    /**
     * Writes a value as a six-character nanosecond field and returns the new offset. The field
     * holds three significant digits, then a leading space or a decimal point, then a
     * two-character unit. If fewer than seven slots remain, the rest of the buffer is filled with
     * dashes instead. Values above 999,999,999,999 print as ovrflw.
     */
    private static int formatTime(long value, char[] out, int offset)
    {
        if (offset + 6 > out.length - 1)
        {
            while (offset < out.length)
            {
                out[offset++] = '-';
            }
        }
        else if (value > 999_999_999_999L)
        {
            out[offset++] = 'o';
            out[offset++] = 'v';
            out[offset++] = 'r';
            out[offset++] = 'f';
            out[offset++] = 'l';
            out[offset++] = 'w';
        }
        else
        {
            // Drops one digit per pass until three remain. For 1,234,567 four passes leave 123,
            // which prints as 1.23ms.
            int divisorCount = 0;
            while (divisorCount < 9 && value >= 1_000)
            {
                value = value / 10;
                ++divisorCount;
            }

            if (value >= 1_000)
            {
                value = 999;
            }

            // Passes modulo 3 place the point: 0 gives a leading space, 1 gives a point after the
            // first digit, 2 gives a point after the second. Leading zeros stay, so 42 prints as a
            // space followed by 042ns.
            int divisorGroup = divisorCount % 3;

            if (divisorGroup == 0)
            {
                out[offset++] = ' ';
            }
            out[offset++] = (char)('0' + (int)(value / 100));

            if (divisorGroup == 1)
            {
                out[offset++] = '.';
            }
            out[offset++] = (char)('0' + (int)((value % 100) / 10));

            if (divisorGroup == 2)
            {
                out[offset++] = '.';
            }
            out[offset++] = (char)('0' + (int)(value % 10));

            if (divisorCount == 0)
            {
                // ns
                out[offset++] = 'n';
                out[offset++] = 's';
            }
            else if (divisorCount <= 3)
            {
                // us
                out[offset++] = 'u';
                out[offset++] = 's';
            }
            else if (divisorCount <= 6)
            {
                // ms
                out[offset++] = 'm';
                out[offset++] = 's';
            }
            else
            {
                // s
                out[offset++] = 's';
                // Pads the one-letter unit so the field stays six characters wide.
                out[offset++] = ' ';
            }
        }

        return offset;
    }

    /**
     * Appends the name, then count, average, minimum and maximum over the whole run, and the same
     * four columns for the recent window when pollCount is positive. The six-character fields and
     * single spaces total 36 plus 28, exactly the 64 slots checked first. With less room, the row
     * is skipped.
     */
    private int formatRow(PerformanceTimer.TimerReport report, PerformanceTimer stat, char[] out, int offset)
    {
        if (out.length - offset < 64)
        {
            return offset;
        }

        report.setWindowSize(pollCount);
        stat.fillReport(report);

        int i = 0;
        while (i < 8)
        {
            out[offset++] = report.getName().charAt(i++);
        }

        out[offset++] = ' ';

        offset = formatCount(report.getOverall().getCount(), out, offset);

        out[offset++] = ' ';
        // A zero count would divide by zero when averaging, so dashes fill the average column.
        if (report.getOverall().getCount() == 0)
        {
            i = 0;
            while (i < 6)
            {
                out[offset++] = '-';
                ++i;
            }
        }
        else
        {
            offset = formatTime(report.getOverall().getTotal() / report.getOverall().getCount(), out, offset);
        }

        out[offset++] = ' ';

        offset = formatTime(report.getOverall().getMin(), out, offset);

        out[offset++] = ' ';

        offset = formatTime(report.getOverall().getMax(), out, offset);

        if (pollCount > 0)
        {
            out[offset++] = ' ';

            offset = formatCount(report.getRecent().getCount(), out, offset);

            out[offset++] = ' ';
            if (report.getRecent().getCount() == 0)
            {
                i = 0;
                while (i < 6)
                {
                    out[offset++] = '-';
                    ++i;
                }
            }
            else
            {
                offset = formatTime(report.getRecent().getTotal() / report.getRecent().getCount(), out, offset);
            }

            out[offset++] = ' ';

            offset = formatTime(report.getRecent().getMin(), out, offset);

            out[offset++] = ' ';

            offset = formatTime(report.getRecent().getMax(), out, offset);
        }

        return offset;
    }

    /**
     * Right-aligns a count in six characters, with leading spaces in place of zeros. The last
     * digit is always written, so 305 becomes three spaces then 305, and 0 becomes five spaces
     * then 0. Counts above 999,999 print as ovrflw, with the same dash fill as formatTime.
     */
    private static int formatCount(long value, char[] out, int offset)
    {
        if (offset + 6 > out.length - 1)
        {
            while (offset < out.length)
            {
                out[offset++] = '-';
            }
        }
        else if (value > 999_999)
        {
            out[offset++] = 'o';
            out[offset++] = 'v';
            out[offset++] = 'r';
            out[offset++] = 'f';
            out[offset++] = 'l';
            out[offset++] = 'w';
        }
        else
        {
            boolean hasWritten = false;
            int divisorCount = 6;
            long divisor = 100_000L; // First Divisor
            // Runs six times with divisorCount going from 5 to 0 inside. It is zero only on the
            // units digit.
            while (divisorCount-- > 0)
            {
                long d = value / divisor;
                if (d == 0 && !hasWritten && divisorCount > 0)
                {
                    out[offset++] = ' ';
                }
                else
                {
                    hasWritten = true;
                    out[offset++] = (char) ('0' + d);
                }
                value %= divisor;

                divisor /= 10L;
            }
        }

        return offset;
    }

    @Override
    protected String getHeaderText()
    {
        PerformanceTimer.TimerReport report = new PerformanceTimer.TimerReport();
        // Read once so that all rows come from one group even if initialize swaps it meanwhile.
        FrameStats stats = this.stats;

        // Seven rows of up to 64 chars plus newlines fit here. Only the written part of the buffer
        // is returned.
        char[] out = new char[584];

        int offset = 0;
        offset = formatRow(report, stats.onDraw, out, offset);
        out[offset++] = '\n';
        offset = formatRow(report, stats.betweenDraw, out, offset);
        out[offset++] = '\n';

        offset = formatRow(report, stats.yuvSurface, out, offset);
        out[offset++] = '\n';
        offset = formatRow(report, stats.loadY, out, offset);
        out[offset++] = '\n';
        offset = formatRow(report, stats.loadUV, out, offset);
        out[offset++] = '\n';

        offset = formatRow(report, stats.rgbaSurface, out, offset);
        out[offset++] = '\n';
        offset = formatRow(report, stats.loadRgba, out, offset);
        out[offset++] = '\n';

        return new String(out, 0, offset);
    }

    @Override
    public void initialize()
    {
       // Timers fetched earlier through getStats keep recording into the old group, which is no
       // longer displayed.
       stats = createStats();
    }

    public FrameStats getStats()
    {
        return stats;
    }
}
