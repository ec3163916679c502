package com.pelvaro.client.module;

/**
 * Represents an ICA module that has its own thread of execution
 *
 */
public abstract class RunnableICAModule extends LoadableICAModule implements Runnable {

	private final Thread thisThread;

	protected RunnableICAModule(ModuleParameters parameters, String name) {
		super(parameters);
		this.thisThread = new Thread(this, name);
	}

	/**
	 * Causes thread to break out of blocking operations.
	 */
	public void interrupt() {
		thisThread.interrupt();
	}

	public final boolean isAlive() {
		return thisThread.isAlive();
	}

	public void join(long timeout) throws InterruptedException {
		thisThread.join(timeout);
	}

	public void start() {
		thisThread.start();
	}
}
