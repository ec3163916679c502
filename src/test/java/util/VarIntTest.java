package util;

import static org.junit.Assert.assertEquals;

import app.cgp.ByteBuffer2;

import org.junit.Test;

/** CGP lengths and ids written by VarInt must read back through ByteBuffer2, on both sides of 0x80. */
public class VarIntTest {
    @Test
    public void valuesReadBackAcrossTheOneAndTwoByteForms() {
        int[] values = {0, 0x7F, 0x80, 261, 0x7FFF};
        byte[] buf = new byte[values.length * 2 + 2];
        int offs = 0;
        for (int v : values) {
            offs = VarInt.writeVarInt(buf, offs, v);
        }
        offs = VarInt.writeCompact(buf, offs, 0xBEEF);
        assertEquals(1 + 1 + 2 + 2 + 2 + 2, offs);
        assertEquals(0x85, buf[2 + 2] & 0xFF); // 261 = 0x85 0x02
        ByteBuffer2 reader = new ByteBuffer2(buf, 0, offs);
        for (int v : values) {
            assertEquals(v, reader.readVarInt());
        }
        assertEquals(0xBEEF, reader.readShort());
        assertEquals(3, VarInt.encodedSize(2));
        assertEquals(202, VarInt.encodedSize(200));
    }
}
