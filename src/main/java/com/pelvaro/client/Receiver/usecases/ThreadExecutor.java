package com.pelvaro.client.Receiver.usecases;

/**
 * Executor implementation can be based on different frameworks or techniques of asynchronous
 * execution, but every implementation will execute the
 * {@link Runnable} inside a thread different to the one that invokes {@link #execute(Runnable)}
 *
 */

public interface ThreadExecutor
{
    /**
     * Executes the command at some time in the future.
     *
     * @param runnable the runnable to execute
     */
    void execute ( Runnable runnable );

    /**
     * Enqueues a transaction back on main thread
     *
     * @param runnable the runnable to execute on main thread
     */

    void onResponse( Runnable runnable);
}
