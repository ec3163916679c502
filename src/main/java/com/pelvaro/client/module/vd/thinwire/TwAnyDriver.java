/*
 * Base class for Thinwire drawing drivers. It holds the shared GraphicsContext, the canvas, the
 * read stream and the winstation driver, and leaves command decoding and setup of the input stream
 * and disk cache to subclasses. The read stream must be set before setWinstationDriver, and
 * initialize must supply the virtual driver before alterDisplaySize, which rebuilds the frame
 * buffer and reports the new size back.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.ModeChangeListener;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.gui.DisplayCanvas;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import java.io.IOException;

public abstract class TwAnyDriver implements ModeChangeListener {

    protected DisplayCanvas canvas;
    private ReadStream gVStream;
    protected GraphicsContext context;
    protected ThinwireVirtualDriver virtualDriver;
    protected WinstationDriver gWD;

    protected TwAnyDriver(GraphicsContext context) {
        this.context = context;
    }

    /**
     * Rebuilds the frame buffer for the new display size and reports the size to the virtual driver.
     */
    public void alterDisplaySize(int displayWidth, int displayHeight, boolean colorDepthChanged, boolean scalingChanged) {
        context.makeFrameBuffer(displayWidth, displayHeight, canvas, colorDepthChanged, scalingChanged);
        virtualDriver.updateSessionSize(displayWidth, displayHeight);
    }

    /**
     * Stores the driver either way, but registers for mode changes and returns true only when a
     * read stream exists.
     */
    public boolean setWinstationDriver(WinstationDriver wd) {
        gWD = wd;
        boolean success;
        if (gVStream != null) {
            wd.addModeChangeListener(this);
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public void open() {
    }

    /**
     * Leaves the context null, so the object must not be used after close.
     */
    public void close() {
        context.close();
        context = null;
        gVStream = null;
    }

    protected void setReadStream(ReadStream vStream) {
        this.gVStream = vStream;
    }

    public void setCanvas(DisplayCanvas canvas) {
        this.canvas = canvas;
    }

    protected void setCanvasColorMode(int colorMode) {
        if (canvas != null) {
            canvas.setColorMode(colorMode);
        }
    }

    @Override
    public final void modeChange(int features) {
        if ((features & 1) != 0) {
            if (gWD != null) {
                gWD.initializeKeyboardState();
            }
        }
    }

    public abstract void setInputStream(ReadStream vStream);

    public void addExternalDataSource(ThinwireDataSource data) {
    }

    public abstract void processNextCmd(byte cmdbyte) throws IOException;

    public abstract boolean setDiskCacheEnabled(String path, int size, int bitmapMin);

    public void initialize(ThinwireVirtualDriver virtualDriver, PropertySource properties) {
        this.virtualDriver = virtualDriver;
    }

}
