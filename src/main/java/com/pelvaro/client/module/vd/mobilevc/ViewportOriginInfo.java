/*
 * Carries an origin point and a flag word for one viewport-origin command, in final fields.
 * createFromStream reads x and y as 4-byte values and then the 2-byte flags; serialize writes a
 * command header and two 2-byte words, then x, y and flags in that same order. isSet tests bits of
 * the flag word, such as RESET_SCALE_FLAG.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.FlagSet;

import java.io.EOFException;

/**
 * MobileVC's ViewportOriginInfo command.
 * This class is an immutable collection of the info included in the ViewportOriginInfo command.
 *
 */
public class ViewportOriginInfo implements FlagSet {

    /**
     * Passed to the command header in serialize; the words written after the header take 14 bytes
     * of it.
     */
    public static final int COMMAND_SIZE = 20;
    private final int m_viewportFlags;

    private final int m_x;

    private final int m_y;

    public static final int RESET_SCALE_FLAG = 0x0001;

    public ViewportOriginInfo(int viewportFlags, int x, int y){
        m_viewportFlags = viewportFlags;
        m_x = x;
        m_y = y;
    }

    /**
     * Flags come after the coordinates here, unlike ViewportInfo where the flag word is read
     * first.
     */
    public static ViewportOriginInfo createFromStream(VirtualStream stream) throws EOFException {

        int x = stream.readInt4();
        int y = stream.readInt4();

        int viewportFlags = stream.readInt2();

        return new ViewportOriginInfo(viewportFlags, x, y);
    }

    @Override
    public int getAsInt() {
        return m_viewportFlags;
    }

    public int getX() {
        return m_x;
    }

    public int getY() {
        return m_y;
    }

    @Override
    public boolean isSet(int flagToCheck) {
        return FlagUtils.containsMask(m_viewportFlags, flagToCheck);
    }

    /**
     * Serialize this instance to a byte array, at offset <code>offset</code>
     */
    public int serialize(int commandId, int transactionId, byte[] buffer, int offset) {
        // Write header
        offset = VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, commandId, transactionId);

        // A zero word and a constant word precede the fields of this instance.
        offset = ArrayWriter.writeInt2(buffer, offset, 0);
        offset = ArrayWriter.writeInt2(buffer, offset, 5);

        offset = ArrayWriter.writeInt4(buffer, offset, m_x);
        offset = ArrayWriter.writeInt4(buffer, offset, m_y);
        offset = ArrayWriter.writeInt2(buffer, offset, m_viewportFlags);
        return offset;
    }

    @Override
    public String toString() {
        return "ViewportOriginInfo{" +
                "x=" + m_x +
                ", y=" + m_y +
                ", viewportFlags=" + m_viewportFlags +
                '}';
    }
}
