package com.pelvaro.client.module.vd.twi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HSetPosData;

import org.junit.Test;

/** A window move sent to the host: host id, then the rect's edges, little endian, in size() bytes. */
public class TwiReplyPacketsTest {
    @Test
    public void setPositionWritesHostIdThenACopyOfTheRect() {
        TwiRect rect = new TwiRect(1, 2, 300, 400);
        TwiC2HSetPosData cmd = new TwiC2HSetPosData(0x10, rect);
        rect.setLeft(99); // the command keeps its own copy
        byte[] out = new byte[cmd.size()];
        assertEquals(20, cmd.write(out, 0));
        assertArrayEquals(new byte[] {0x10, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 44, 1, 0, 0, (byte) 144, 1, 0, 0}, out);
    }
}
