package com.pelvaro.client.Receiver.usecases

import android.util.Log
import io.reactivex.Scheduler
import io.reactivex.Single
import com.pelvaro.client.Receiver.util.AppLog
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class RxJavaUseCaseHandler private constructor() {

    // IO scheduler used for subscribing
    val ioScheduler: Scheduler
        get() = Schedulers.io()

    // Main thread scheduler used for observing
    val mainScheduler: Scheduler
        get() = AndroidSchedulers.mainThread()

    // Executes a use case with RxJava and emits the result to a given observer
    fun <U : UseCase.UseCaseRequest, V : UseCase.UseCaseResponse> executeWithObserver(
        useCase: ObservableUseCase<U, V>,
        request: U,
        observer: DisposableObserver<V>
    ): Disposable {
        AppLog.println(
            TAG,
            "Exec request: $request UseCase: $useCase",
            Log.VERBOSE
        )

        // Create an observable and handle threading using RxJava
        return useCase.createObservable(request)
            .subscribeOn(ioScheduler)
            .observeOn(mainScheduler)
            .subscribeWith(observer)
    }

    // Executes a use case that uses a callback instead of emitting to an observer
    fun <U : UseCase.UseCaseRequest, V : UseCase.UseCaseResponse> executeWithCallback(
        useCase: UseCase<U, V>,
        request: U,
        callback: UseCase.UseCaseCallback<V>
    ): Disposable {
        AppLog.println(
            TAG,
            "Executing request: $request, UseCase: $useCase",
            Log.VERBOSE
        )

        // Create an observable, manually handle success and error, and use RxJava for threading
        return Single.create<V> { emitter ->
            useCase.execute(
                request,
                object : UseCase.UseCaseCallback<V> {
                    override fun onSuccess(response: V) {
                        emitter.onSuccess(response)
                    }

                    override fun onError(error: V) {
                        emitter.onError(RxJavaThrowableError(error))
                    }
                }
            )
        }
            .subscribeOn(ioScheduler) // Subscribe on IO thread
            .observeOn(mainScheduler) // Observe on main thread
            .subscribe(
                { response ->
                    callback.onSuccess(response)
                },
                { throwable ->
                    if (throwable is RxJavaThrowableError) {
                        // The cast is unchecked because of erasure. It holds when the wrapped
                        // error came from the same use case's onError, whose argument has type V.
                        callback.onError(throwable.error as V)
                    }
                }
            )
    }

    companion object {
        private val TAG = "RxJavaUseCaseHandler"

        // Lazy initialization of the singleton instance
        val instance by lazy { InstanceHolder.instance }
    }

    // Object declaration for a holder of the singleton instance
    private object InstanceHolder {
        /**
         * Created once when the holder is first touched, which the lazy instance defers until
         * first use.
         */
        val instance: RxJavaUseCaseHandler = RxJavaUseCaseHandler()
    }

    // Custom Throwable class to wrap UseCase errors in RxJava
    class RxJavaThrowableError(val error: UseCase.UseCaseResponse) : Throwable()
}
