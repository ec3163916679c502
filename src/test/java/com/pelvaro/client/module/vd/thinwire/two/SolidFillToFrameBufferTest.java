package com.pelvaro.client.module.vd.thinwire.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.client.module.wd.DiversionStream;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.gui.DisplayCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cursor.CursorLocation;
import geometry.CursorPosition;

/** The graphics job: a thinwire solid fill from the host reaches the canvas's frame buffer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SolidFillToFrameBufferTest {

    private static DisplayCanvas newCanvas() {
        return new DisplayCanvas(new CursorLocation() {
            @Override
            public void moveTo(int x, int y) {
            }

            @Override
            public void getPosition(CursorPosition into) {
                into.set(0, 0);
            }
        });
    }

    /** A 16 by 8 frame buffer of 24-bit colour on the canvas. */
    private static GraphicsContext frameBufferOn(DisplayCanvas canvas) {
        GraphicsContext context = new GraphicsContext();
        context.setColorMode(BitmapDecoder.GCS_RGB_24BIT);
        context.makeFrameBuffer(16, 8, canvas, false, false);
        return context;
    }

    @Test
    public void solidFillWithNewColourPaintsItsRectangleOnly() throws Exception {
        DisplayCanvas canvas = newCanvas();
        GraphicsContext context = frameBufferOn(canvas);
        TwTwoDriver driver = new TwTwoDriver(context);

        // TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP: colour 12 34 56, then the rectangle at (2,1) of
        // width 4 and height 3 (coordinate form 2: 5-bit x then a y byte; size form 1: 6-bit height
        // then a width byte).
        byte[] body = {0x12, 0x34, 0x56, 0x42, 0x01, 0x43, 0x04};
        CacheStream stream = new CacheStream();
        stream.reset(body, 0, body.length);
        driver.setInputStream(stream);
        driver.processNextCmd((byte) 0x9F);
        context.flushDisplay();

        IReadFrameBuffer frame = canvas.getFlipChain().readFrameBuffer(false);
        int[] pixels = frame.getBasePixels();
        int width = frame.getWidth();
        assertEquals(0xFF123456, pixels[1 * width + 2]);
        assertEquals(0xFF123456, pixels[3 * width + 5]);
        assertNotEquals(0xFF123456, pixels[1 * width + 6]);
        assertNotEquals(0xFF123456, pixels[4 * width + 2]);
    }

    @Test
    public void screenToScreenBlitWithBrushMovingRightCopiesItsRows() throws Exception {
        DisplayCanvas canvas = newCanvas();
        GraphicsContext context = frameBufferOn(canvas);
        context.setSolidBrushColor(0xFFFFFF);
        TwTwoDriver driver = new TwTwoDriver(context);

        // A solid fill of colour 12 34 56 at (0,1), 4 wide and 3 high, then TW2_CMD_SCR_TO_SCR_BITBLT
        // with MERGECOPY (source AND brush, a white brush keeps the source) of that rectangle to
        // (2,1); coordinates are relative to the previous one.
        byte[] body = {0x12, 0x34, 0x56, 0x21, 0x1C, (byte) 0xC0, 0x00, 0x1C, 0x02};
        CacheStream stream = new CacheStream();
        stream.reset(body, 0, body.length);
        driver.setInputStream(stream);
        driver.processNextCmd((byte) 0x9F);
        driver.processNextCmd((byte) 0xA2);
        context.flushDisplay();

        IReadFrameBuffer frame = canvas.getFlipChain().readFrameBuffer(false);
        int[] pixels = frame.getBasePixels();
        int width = frame.getWidth();
        assertEquals(0xFF123456, pixels[1 * width + 5]);
        assertEquals(0xFF123456, pixels[3 * width + 4]);
        assertNotEquals(0xFF123456, pixels[1 * width + 6]);
    }

    @Test
    public void aSecondCacheDiversionReplaysItsCommandsLikeTheFirst() throws Exception {
        // ThinwireVirtualDriver diverts the channel on each cache miss and closes the diversion
        // once its queued commands are replayed.
        VirtualStream channel = new VirtualStream(1, null, 4096, false, false);
        DiversionStream diversion = new DiversionStream();
        byte[] marker = {9, 8, 7};

        channel.consumeData(new byte[] {1, 2, 9, 8, 7}, 0, 5);
        diversion.initialize(channel, marker, null);
        assertFalse(diversion.accept());
        assertEquals(1, diversion.readByte());
        assertEquals(2, diversion.readByte());
        assertFalse(diversion.restoring());
        diversion.close();

        channel.consumeData(new byte[] {3, 9, 8, 7}, 0, 4);
        diversion.initialize(channel, marker, null);
        assertFalse(diversion.accept());
        assertEquals(3, diversion.readByte());
    }
}
