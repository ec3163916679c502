/*
 * Reads a configuration descriptor and an endpoint descriptor back to back from one UsbDataStream.
 * Each descriptor object is built from the two header values taken off the stream, and
 * parseDescriptor then consumes its body, so the stream stops where the next header begins. A
 * four-byte buffer shows a descriptor being refused when its data runs out.
 */
package com.pelvaro.client.module.vd.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbConfigDescriptor;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbEndpointDescriptor;
import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import org.junit.Test;

/**
 * The descriptors a USB device announce carries are read from the device's raw descriptor bytes,
 * each one's two header bytes first, as CtxUsbDescriptorParser reads them.
 */
public class UsbDescriptorTest {

    @Test
    public void configurationAndEndpointAreReadFromOneBuffer() {
        byte[] raw = {
                9, 2, 32, 0, 1, 3, 0, (byte) 0x80, 50,          // configuration 3, total length 32
                7, 5, (byte) 0x81, 2, 0x00, 0x02, 0 };           // bulk IN endpoint 0x81, 512 bytes
        UsbDataStream stream = new UsbDataStream(raw);

        // Java evaluates arguments left to right, so getUInt takes the length byte before getByte
        // takes the type byte.
        CtxUsbConfigDescriptor config = new CtxUsbConfigDescriptor(stream.getUInt(), stream.getByte());
        // 9 matches the length byte raw[0], even though the header was read before
        // parseDescriptor.
        assertEquals(9, config.parseDescriptor(stream));
        CtxUsbEndpointDescriptor endpoint = new CtxUsbEndpointDescriptor(stream.getUInt(), stream.getByte());
        endpoint.parseDescriptor(stream);

        assertEquals(3, config.getConfigurationNumber());
        // The wire data equals the first 9 bytes of raw, header included.
        assertArrayEquals(java.util.Arrays.copyOf(raw, 9), config.getWireData());
        assertEquals(0x81, endpoint.getEndpointAddress());
        // 0x00, 0x02 read little endian is 2*256 = 512.
        assertEquals(512, endpoint.getMaxPacketSize());
        // 9 + 7 = 16 bytes, all of raw, are consumed.
        assertEquals(0, stream.available());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void truncatedDescriptorIsRefused() {
        // After the header, only two body bytes remain for a descriptor whose length byte says 9.
        UsbDataStream stream = new UsbDataStream(new byte[] {9, 2, 32, 0});
        new CtxUsbConfigDescriptor(stream.getUInt(), stream.getByte()).parseDescriptor(stream);
    }
}
