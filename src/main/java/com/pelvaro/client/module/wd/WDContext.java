/*
 * Holds flags for the driver's virtual write path. They are volatile, so a value set on one thread
 * is seen by readers on another without locking.
 */
package com.pelvaro.client.module.wd;

public class WDContext {

	private WinstationDriver wd;
	/**
	 * All flags start false until a setter changes them.
	 */
	private volatile boolean needToSendInterrupt = false;
	private volatile boolean needToResumeVirtualWrite = false;
	private volatile boolean lastVirtualWriteWasPartial = false;
	private volatile boolean highThroughputSupported = false;
	
	public WDContext(WinstationDriver wd) {
		this.wd = wd;
	}

	/**
	 * Not stored; it is read from the WinstationDriver's ICA buffer length on every call.
	 */
	public int getMaxVirtualWriteLength() {
		return wd.getICABufferLength();
	}

	public boolean highThroughputSupported() {
		return highThroughputSupported;
	}
	
	public boolean lastVirtualWriteWasPartial() {
		return lastVirtualWriteWasPartial;
	}

	public boolean needToResumeVirtualWrite() {
		return needToResumeVirtualWrite;
	}

	public boolean needToSendInterrupt() {
		return needToSendInterrupt;
	}
	
	public void setHighThroughputSupported(boolean highThroughputSupported) {
		this.highThroughputSupported = highThroughputSupported;
	}

	public void setLastVirtualWriteWasPartial(boolean lastVirtualWriteWasPartial) {
		this.lastVirtualWriteWasPartial = lastVirtualWriteWasPartial;
	}

	public void setNeedToResumeVirtualWrite(boolean needToResumeVirtualWrite) {
		this.needToResumeVirtualWrite = needToResumeVirtualWrite;
	}

	public void setNeedToSendInterrupt(boolean needToSendInterrupt) {
		this.needToSendInterrupt = needToSendInterrupt;
	}
}
