/*
 * Builds each thread with the platform's default factory and adds an uncaught-exception handler
 * that logs the failing thread and its error, then reports the throwable through CtxUsbContext's
 * crash-reporting check.
 */
package com.pelvaro.client.module.vd.usb.thread;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.logging2.Logger2;

public class CtxUsbThreadFactory implements ThreadFactory

{
	private final static String TAG = "CtxUsbThreadFactory";
	
	/**
	 * Supplies the thread name, group and non-daemon, normal-priority settings; only the exception
	 * handler is set on top of them.
	 */
	private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	
	@Override
	public Thread newThread(Runnable runnable) 
	{
		Thread myThread = defaultFactory.newThread(runnable);

		myThread.setUncaughtExceptionHandler((thread, throwable) -> 
		{
			Logger2.logError("CtxUsb", "Un caught exception for Thread " + thread + " and Exception is" + throwable);

			Logger2.logError(TAG, "Error message : " + Logger2.getErrorMessage(throwable));

			CtxUsbContext.logCrashlyticsExceptionWithUsageStatsCheck(throwable);
		});
		
		return myThread;
	}
	

}
