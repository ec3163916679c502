/*
 * Creates threads like the platform default, but when one dies from an uncaught exception it
 * checks whether that thread still holds the lock given at construction and, if so, asks
 * CtxUsbContext to reset it before logging and crash reporting. Every thread made by one instance
 * shares that single lock.
 */
package com.pelvaro.client.module.vd.usb.thread;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

import app.logging2.Logger2;

public class CtxUsbThreadFactoryWithAutoLockReset implements ThreadFactory {

    private final static String TAG = "CtxUsbThreadFactoryWith";
    private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private volatile  ReentrantLock lock;

    public CtxUsbThreadFactoryWithAutoLockReset(ReentrantLock lock)
    {
        this.lock = lock;

    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread myThread = defaultFactory.newThread(runnable);

        myThread.setUncaughtExceptionHandler((thread, throwable) ->
        {
            Logger2.logError("CtxUsb", "Un caught exception for Thread " + thread + " and Exception is" + throwable);

            // The handler runs on the thread that threw, so getHoldCount and
            // Thread.currentThread() both refer to the failing thread; a hold count of zero skips
            // the reset.
            if(lock.getHoldCount() > 0)
            {
                Logger2.logError("CtxUsb", "The Thread " + Thread.currentThread().getName()
                        + " has locks stills after its execution");

                Logger2.logError("CtxUsb", "Resetting Locks for Thread "
                        + Thread.currentThread().getName()
                        + " due to uncaught exception");

                CtxUsbContext.resetReentrantLocks(lock);
            }

            Logger2.logError(TAG, "Error message : " + Logger2.getErrorMessage(throwable));

            CtxUsbContext.logCrashlyticsExceptionWithUsageStatsCheck(throwable);
        });

        return myThread;
    }

}
