/*
 * Expands each incoming byte chunk with a pluggable BufferExpander strategy and forwards the
 * result to the downstream DataConsumer. ActivateExpander picks and initialises the strategy from
 * a type code, and consumeData runs it. While paused, chunks pass through unexpanded. Results come
 * either from the native V3Expander's output buffer or from the strategy's buffers, offsets and
 * lengths arrays, with several pieces joined into one array. setDataConsumer must be called before
 * data, end or warn calls arrive, since all of them use consumer.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.util.CPUFeatureHelper;

public class Expander implements DataProvider, DataConsumer {

    public static final int NULL_EXPANSION = 0;
    public static final int MARK2_EXPANSION = 2;
    public static final int V3_EXPANSION = 3;
    public static final int V4_EXPANSION = 4;

    private DataConsumer consumer;
    private boolean paused;
    private BufferExpander gExpander;
    /**
     * Assigned non-null only when a native V3Expander is created; whenever it is non-null,
     * consumeData forwards that expander's output buffer instead of reading the arrays.
     */
    private V3Expander gV3Expander;

    public Expander() {
        this.paused = false;
        // Starting with a pass-through lets consumeData forward data before any activation.
        this.gExpander = new NullExpander();
    }

    private void unPause() {
        this.paused = false;
    }

    public void ActivateExpander(int count, int bufsize, int expType) {
        // A non-positive count returns early, keeping the current strategy and pause state, except
        // for types 3 and 4: count 0 with type 2 returns, while count 0 with type 3 continues.
        if ((count <= 0) && (expType != V3_EXPANSION) && (expType != V4_EXPANSION)) {
            return;
        }

        // Unknown type codes match no case, so the current strategy is only re-initialised below.
        switch (expType) {
        case NULL_EXPANSION:
            // An existing strategy of the same kind is reused and just re-initialised below.
            if (!(this.gExpander instanceof NullExpander)) {
                this.gExpander = new NullExpander();
                this.gV3Expander = null;
            }
            break;
        case MARK2_EXPANSION:
            if (!(this.gExpander instanceof Mark2Expander)) {
                this.gExpander = new Mark2Expander();
                this.gV3Expander = null;
            }
            break;
        case V3_EXPANSION:
        case V4_EXPANSION:
            // Both V3 and V4 codes use the same expanders, native when the check passes and pure
            // Java otherwise.
            if (shouldWeLoadNativeLibraries())
            {
                if (!(this.gExpander instanceof V3Expander)) {
                    V3Expander v3 = new V3Expander();
                    this.gV3Expander = v3;
                    this.gExpander = v3;
                }
            }
            else
            {
                if (!(this.gExpander instanceof V3JavaExpander)) {
                    this.gExpander = new V3JavaExpander();
                }
            }
        }

        // Runs on every activation that gets past the count check, even when the strategy was
        // reused, and then resumes expansion.
        this.gExpander.init(count, bufsize);
        unPause();
    }

    @Override
    public void consumeData(byte[] b, int offset, int length) throws Exception {
        if (this.paused) {
            this.consumer.consumeData(b, offset, length);
            return;
        }

        // expand
        BufferExpander exp = this.gExpander;
        int nbuffers = exp.expand(b, offset, length);

        if (this.gV3Expander == null) {
            byte bigbuff[][] = exp.buffers();
            int offs[] = exp.offsets();
            int lens[] = exp.lengths();

            // One piece (or a count below one) is forwarded from slot 0 without copying.
            if (nbuffers < 2) {
                this.consumer.consumeData(bigbuff[0], offs[0], lens[0]);
            }
            else {
                // Lengths are summed first, e.g. lens 3 and 5 give totsz 8, then each piece is
                // copied in order after the previous one.
                int totsz = 0;
                int v = 0;
                while (v < nbuffers) {
                    totsz += lens[v];
                    v++;
                }
                byte wholeBuff[] = new byte[totsz];
                int pos = 0;
                v = 0;
                while (v < nbuffers) {
                    System.arraycopy(bigbuff[v], offs[v], wholeBuff, pos, lens[v]);
                    pos += lens[v];
                    v++;
                }
                this.consumer.consumeData(wholeBuff, 0, pos);
            }
        }
        else {
            // Forwards bytes from index 0 up to the buffer's size.
            this.consumer.consumeData(this.gV3Expander.outputBuffer.data, 0, this.gV3Expander.outputBuffer.size);
        }
    }

    public void disableExpander() {
        // Leaves the pause flag as it is.
        this.gExpander = new NullExpander();
        this.gV3Expander = null;
    }

    @Override
    public void endConsuming(int type, Throwable e) {
        this.consumer.endConsuming(type, e);
    }

    public void pause() {
        // Stays in effect until the next successful ActivateExpander.
        this.paused = true;
    }

    @Override
    public void setDataConsumer(DataConsumer consumer) {
        this.consumer = consumer;
    }

    protected boolean shouldWeLoadNativeLibraries() {
        // The legacy setting or an unloaded CPU helper forces the Java path before any
        // architecture check.
        if (ReceiverConfigManager.getSettings().getUseLegacyExpanderReducer() || !CPUFeatureHelper.isLoaded()) {
            return false;
        } else {
            if (CPUFeatureHelper.isARM() || CPUFeatureHelper.isARM64() || CPUFeatureHelper.isARMv7Neon() || CPUFeatureHelper.isX64() || CPUFeatureHelper.isX86())
                return true;
            return false;
        }
    }

    @Override
    public void warn(Throwable e) {
        this.consumer.warn(e);
    }

    private final class NullExpander extends BufferExpander {
        /**
         * These single-slot arrays are overwritten on each expand, so the input itself is returned
         * as the one buffer.
         */
        private byte[][] gBuffs = new byte[1][];
        private int[] gOffsets = new int[1];
        private int[] gLengths = new int[1];

        NullExpander() {
        }

        @Override
        public final byte[][] buffers() {
            return this.gBuffs;
        }

        @Override
        public void init(int bpp, int maxLen) {
        }

        @Override
        public final int expand(byte[] indata, int offset, int length) {
            this.gBuffs[0] = indata;
            this.gOffsets[0] = offset;
            this.gLengths[0] = length;
            return 1;
        }

        @Override
        public final int[] lengths() {
            return this.gLengths;
        }

        @Override
        public final int[] offsets() {
            return this.gOffsets;
        }
    }
}
