package com.pelvaro.client.module.vd.twi.TwiStruct;

/** Header of an extended (fragmented) packet: the byte count of the whole data. */
public class TwiExtData {
	public int totalByteCount;
}
