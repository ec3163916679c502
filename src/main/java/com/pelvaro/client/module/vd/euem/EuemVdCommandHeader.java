package com.pelvaro.client.module.vd.euem;

import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.ByteArrayOutputStream;

/** The 4-byte header of an EUEM packet: the packet's size (16 bits), its command and a pad byte. */
public final class EuemVdCommandHeader {
	public static final int SIZE = 4;

	private EuemVdCommandHeader() {
	}

	public static void serialize(ByteArrayOutputStream stream, int packetSize, int command) {
		LittleEndianCodec.writeUint16(stream, packetSize);
		stream.write(command);
		stream.write(0);
	}
}
