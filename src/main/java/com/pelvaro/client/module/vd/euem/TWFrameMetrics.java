package com.pelvaro.client.module.vd.euem;

/**
 * Frame metrics that the graphics channel receives from the host: a mask of which deltas are
 * present, a sequence id, a base time and the deltas (milliseconds) from it.
 */
public class TWFrameMetrics {
	private int mask;
	private int seqId;
	private int baseTime;
	private int euemTriggerDelta;
	private int firstDrawDelta;
	private int frameCutDelta;
	private int frameSendDelta;
	private int wdTriggerDelta;

	public int getMask() {
		return mask;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	public int getSeqId() {
		return seqId;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public int getBaseTime() {
		return baseTime;
	}

	public void setBaseTime(int baseTime) {
		this.baseTime = baseTime;
	}

	public int getEuemTriggerDelta() {
		return euemTriggerDelta;
	}

	public void setEuemTriggerDelta(int euemTriggerDelta) {
		this.euemTriggerDelta = euemTriggerDelta;
	}

	public int getFirstDrawDelta() {
		return firstDrawDelta;
	}

	public void setFirstDrawDelta(int firstDrawDelta) {
		this.firstDrawDelta = firstDrawDelta;
	}

	public int getFrameCutDelta() {
		return frameCutDelta;
	}

	public void setFrameCutDelta(int frameCutDelta) {
		this.frameCutDelta = frameCutDelta;
	}

	public int getFrameSendDelta() {
		return frameSendDelta;
	}

	public void setFrameSendDelta(int frameSendDelta) {
		this.frameSendDelta = frameSendDelta;
	}

	public int getWdTriggerDelta() {
		return wdTriggerDelta;
	}

	public void setWdTriggerDelta(int wdTriggerDelta) {
		this.wdTriggerDelta = wdTriggerDelta;
	}
}
