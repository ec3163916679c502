package com.pelvaro.client.Receiver.usecases

import cf.h_2

/**
 * Use case whose result is delivered through an observable.
 */
interface ObservableUseCase2<T : UseCase.UseCaseRequest, U : UseCase.UseCaseResponse> {
    /**
     * Implementations return a cold observable that the handler subscribes to on its own
     * schedulers.
     */
    fun createObservable(request: T): h_2<U>
}
