/*
 * Describes what a renderer reads from a session: the current viewport, a flip chain that hands
 * out frame buffers, a cursor source and flag tests, plus the int value from IntSource. A caller
 * of the flip chain reads a frame buffer and then calls flip once it has finished with it.
 * FlipChainLogger wraps a chain with trace logging and passes each call straight through.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.IntSource;

import geometry.CursorPosition;

public interface RenderSource extends IntSource {
    ViewportInfo getViewport();
    FlipChain getFlipChain();
    CursorSource getCursor();
    boolean isSet(int flags);

    public interface CursorSource {
        void fillCursorPosition(CursorPosition cursorPosition);
    }

    public interface FlipChain {
        IReadFrameBuffer readFrameBuffer(boolean shouldLogMetrics);
        /**
         * Called when the caller is done using the FrameBuffer.
         */
        void flip();

        class FlipChainLogger {
            /**
             * Returns a wrapped FlipChain which logs whenever readFrameBuffer is
             * called and every flip().
             * @param chain FlipChain to be wrapped.
             * @return wrapped FlipChain.
             */
            public static FlipChain wrap(final FlipChain chain) {
                return new FlipChain() {
                    @Override
                    public IReadFrameBuffer readFrameBuffer(
                            final boolean shouldLogMetrics) {
                        // The trace is written before the call is delegated, so it appears even if
                        // the read throws.
                        LogHelper.logTrace(18L, "LVB --> SCREEN START");
                        return chain.readFrameBuffer(shouldLogMetrics);
                    }

                    @Override
                    public void flip() {
                        LogHelper.logTrace(2L, "LVB --> SCREEN DONE");
                        chain.flip();
                    }
                };
            }
        }
    }
}
