package com.pelvaro.client.Receiver.usecases;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a fixed pool of background threads and posts responses through a {@link Handler}.
 */
public class ThreadHandlerExecutor implements ThreadExecutor
{
    private ExecutorService threadPool;
    private final Handler mainHandler = new Handler();

    public ThreadHandlerExecutor()
    {
        // At most five use cases run at once; further ones wait in the pool's queue, including
        // ones blocked waiting on nested work.
        threadPool = Executors.newFixedThreadPool( 5 ); //Limit the number of threads to 5
    }

    @Override
    public void execute ( final Runnable runnable )
    {
        // A null runnable is dropped silently instead of being passed to the pool.
        if(runnable != null)
        {
            threadPool.execute( runnable );
        }
    }

    @Override
    public void onResponse ( final Runnable runnable )
    {

        if(runnable != null)
        {
            mainHandler.post( runnable );
        }
    }
}
