/*
 * Base for request/response operations. execute stores the request and callback in the instance,
 * then runs the subclass's executeUseCase on the calling thread unless the cancel flag is set.
 * Subclasses read the request through getRequest and report results through getUseCaseCallback.
 * Because both live in the instance, one instance handles one run at a time, and execute is
 * synchronized for this.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.TraceTimer;

import java.util.concurrent.atomic.AtomicReference;

/**
 * UseCase is an abstract class that represents a real business logic use case in the application.
 * The creation of the use cases is made in a background thread.
 */

public abstract class UseCase< T extends UseCase.UseCaseRequest, U extends UseCase.UseCaseResponse >
{
    /**
     * Replaced on each execute and read by subclasses during and after executeUseCase, including
     * from callbacks of nested work.
     */
    private T mRequest;
    private UseCaseCallback< U > mUseCaseCallback;
    private static String TAG = "BUseCase";
    private final Canceller mDefaultCanceller = new Canceller();

    /**
     * Executes the current use case.
     */
    public synchronized void execute( final T request,
                                      final UseCaseCallback< U > useCaseCallback )
    {
        // A null request or callback returns silently, so the caller receives no callback.
        if(request == null)
        {
            AppLog.info( TAG, "request is NULL UseCase will not run" );
            return;
        }

        if(useCaseCallback == null)
        {
            AppLog.info( TAG, "callBack is null UseCase will not run" );
            return;
        }

        setRequest( request );
        setUseCaseCallback( useCaseCallback );
        // check for cancel
        if(mDefaultCanceller.isCancelled() == false )
        {
            // Runs only when the instance is not cancelled; a cancelled run still stores the new
            // request and callback but fires no callback. The timer covers only the synchronous
            // part, not work handed to other threads.
            TraceTimer executeUseCaseTimer = new TraceTimer( "executeUseCase" );
            executeUseCase();
            executeUseCaseTimer.stop();
        }
    }
    /**
     * Runs the use case logic.
     */

    protected abstract void executeUseCase();

    protected T getRequest()
    {
        return mRequest;
    }

    public void setRequest( final T request )
    {
        mRequest = request;
    }

    protected UseCaseCallback< U > getUseCaseCallback()
    {
        return mUseCaseCallback;
    }

    public void setUseCaseCallback( final UseCaseCallback useCaseCallback )
    {
        mUseCaseCallback = useCaseCallback;
    }

    public void cancelExecution()
    {
        mDefaultCanceller.cancel();
    }

    /**
     * execute never clears the cancel flag, so after cancelExecution every later execute on this
     * instance is skipped until clearCancel is called.
     */
    public void clearCancel()
    {
        mDefaultCanceller.uncancel();
    }

    public boolean isCancelled()
    {
         return mDefaultCanceller.isCancelled();
    };

    public class Canceller
    {
        private AtomicReference <Boolean> cancelled = new AtomicReference<>( false );

        protected Canceller(){}

        private synchronized void setCancelled(boolean flag)
        {
            cancelled.set( flag );
        }

        public synchronized void cancel()
        {
            setCancelled( true );
        }

        public synchronized void uncancel()
        {
            setCancelled( false );
        }

        public synchronized boolean isCancelled()
        {
            return cancelled.get();
        }
    }

    public interface UseCaseCallback< U >
    {
        void onSuccess ( U response );
        void onError ( U response );
    }

    public interface UseCaseRequest {}

    public interface UseCaseResponse {}
}
