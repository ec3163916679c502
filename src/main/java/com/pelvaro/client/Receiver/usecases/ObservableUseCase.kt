package com.pelvaro.client.Receiver.usecases

import io.reactivex.Observable

/**
 * Use case whose result is delivered through an observable.
 */
interface ObservableUseCase<T : UseCase.UseCaseRequest, U : UseCase.UseCaseResponse> {
    /**
     * Implementations return a cold observable that the handler subscribes to on its own
     * schedulers.
     */
    fun createObservable(request: T): Observable<U>
}
