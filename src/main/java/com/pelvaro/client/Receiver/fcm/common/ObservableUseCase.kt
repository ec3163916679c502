/*
 * Base for use cases that build an Rx Observable from a parameter, either returned bare or
 * subscribed to a caller's observer. Both schedulers resolve from Koin under defaultIOScheduler.
 */
package com.pelvaro.client.Receiver.fcm.common

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import org.koin.core.qualifier.named
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class ObservableUseCase<T, U>: KoinComponent {
    private lateinit var disposable: Disposable
    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val observeScheduler: Scheduler by inject(named("defaultIOScheduler"))

    /**
     * Throws if called before the observer form of execute, since disposable is lateinit.
     */
    open fun dispose() = disposable.dispose()

    open fun execute(param: T, observer: DisposableObserver<U>) {
        val firstContact: Observable<U> = createObservable(param = param)

        disposable = firstContact
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler)
            .subscribeWith(observer)
    }

    /**
     * Applies no schedulers, and dispose does not cover this stream.
     */
    open fun execute(param: T): Observable<U> = createObservable(param)

    protected abstract fun createObservable(param: T): Observable<U>
}
