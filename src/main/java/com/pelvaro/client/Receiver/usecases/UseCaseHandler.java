/*
 * Runs use cases off the calling thread and delivers their results back through the executor's
 * response path. execute checks its arguments, wraps the caller's callback in a CallbackWrapper
 * and queues useCase.execute on the executor. When the use case reports, the wrapper posts the
 * real callback through executor.onResponse, which ThreadHandlerExecutor passes to its Handler.
 * getInstance returns a shared instance, while create builds one around any executor.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.util.AppLog;

/**
 * Executes {@link UseCase} in a different thread.
 * <p>
 */

public class UseCaseHandler
{

    /**
     * Stands between a use case and the caller's callback, so each result crosses to the
     * executor's response thread instead of running on the worker thread.
     */
    private static final class CallbackWrapper< V > implements UseCase.UseCaseCallback< V >
    {

        private final UseCase.UseCaseCallback< V >callback;
        private final UseCaseHandler handler;

        CallbackWrapper ( final UseCase.UseCaseCallback< V > callback , final UseCaseHandler handler)
        {
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public synchronized void onSuccess ( final V response)
        {
            // Logs the response's toString before posting it.
            AppLog.info( "UseCaseHandler", "onSuccess:" + response.toString() );
            handler.postSuccess( response, callback );
        }

        @Override
        public synchronized  void onError ( final V response)
        {
            AppLog.info( "UseCaseHandler", "onError:" + response.toString() );
            handler.postError( response , callback );
        }

    }

    private final ThreadExecutor executor;

    protected UseCaseHandler( final ThreadExecutor executor )
    {
        this.executor = executor;
    }

    public static UseCaseHandler getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public static UseCaseHandler create( ThreadExecutor executor )
    {
        return new UseCaseHandler( executor );
    }

    /**
     * Raw types let the lambda in execute call the use case without generic casts.
     */
    private static void runUseCase( UseCase useCase,
                                    UseCase.UseCaseRequest request,
                                    CallbackWrapper callbackWrapper )
    {
        useCase.execute( request, callbackWrapper );
    }

    private static void callOnError
        ( UseCase.UseCaseCallback useCaseCallback, Object response )
    {
        useCaseCallback.onError( response );
    }

    private static void callOnSuccess
        ( UseCase.UseCaseCallback useCaseCallback, Object response )
    {
        useCaseCallback.onSuccess( response );
    }

    private < V > void postError
        ( final V response, final UseCase.UseCaseCallback< V > callback )
    {
        // Only queues the call; the caller's onError runs later on whatever thread onResponse
        // uses.
        executor.onResponse( () -> callOnError( callback, response ) );
    }

    private < V > void postSuccess
        ( final V response, final UseCase.UseCaseCallback< V > callback)
    {
        executor.onResponse( () -> callOnSuccess( callback, response ) );
    }

    /**
     * The lock covers only the argument checks, logging and queuing; the use case runs later on an
     * executor thread, and this method returns before it starts. Null arguments are logged and
     * dropped without any callback.
     */
    public synchronized < U extends UseCase.UseCaseRequest,
                          V extends UseCase.UseCaseResponse >
    void execute( final UseCase< U, V > useCaseToUse, final U request,
                  final UseCase.UseCaseCallback< V > useCaseCallback )
    {
        if( useCaseToUse == null )
        {
            AppLog.info( "UseCaseHandler", "Usecase is Null for an execute" );
            return;
        }

        if( request == null )
        {
            AppLog.info( "UseCaseHandler", "request is Null for Usecase" );
            return;
        }

        if( useCaseCallback == null )
        {
            AppLog.info( "UseCaseHandler", "callback is Null for Usecase" );
            return;
        }

        AppLog.info( "UseCaseHandler", "Exec request:" + request.toString() +
            " Usecase:" + useCaseToUse.toString() + " CallBack:" + useCaseCallback.toString() );

        CallbackWrapper< V > callbackWrapper =
            new CallbackWrapper<>( useCaseCallback, this );
        executor.execute( () -> runUseCase( useCaseToUse, request, callbackWrapper) );
    }

    private static class InstanceHolder
    {
        /**
         * Built on the first getInstance call through class initialization, using the executor
         * from ServiceLocator.createRequestSource.
         */
        private static final UseCaseHandler INSTANCE =
            new UseCaseHandler( ServiceLocator.createRequestSource() );
    }
}
