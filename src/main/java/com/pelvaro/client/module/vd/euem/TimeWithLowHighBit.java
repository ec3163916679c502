package com.pelvaro.client.module.vd.euem;

/** A 64-bit time split into its high and low unsigned 32-bit halves. */
public class TimeWithLowHighBit {
	private long hiBit;
	private long loBit;

	public long getHiBit() {
		return hiBit;
	}

	public void setHiBit(long hiBit) {
		this.hiBit = hiBit;
	}

	public long getLoBit() {
		return loBit;
	}

	public void setLoBit(long loBit) {
		this.loBit = loBit;
	}
}
