package com.pelvaro.workspace.helper.common

import com.pelvaro.workspace.helper.KoinAware
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * A use case whose work runs on the helper's IO scheduler: subscribe hands the result to the
 * observer on the main thread; observe gives the bare observable (for blocking reads off the main
 * thread).
 */
abstract class ScheduledObservable<P, R> : KoinAware {
    private val scheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val mainThread: Scheduler by inject(named("defaultAndroidMainThread"))

    abstract fun createObservable(param: P): Observable<R>

    fun observe(param: P): Observable<R> = createObservable(param).subscribeOn(scheduler)

    fun subscribe(param: P, observer: DisposableObserver<R>): DisposableObserver<R> =
        observe(param).observeOn(mainThread).subscribeWith(observer)
}
