package com.pelvaro.authmanagerlite.common

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

//this class will provide to app for internal communication via Reactive X

object RxBus {
    private val publisher = PublishSubject.create<Any>()

    /**
     * Only events that are instances of eventType reach the listener. Nothing is replayed, so
     * events published before subscribing are lost.
     */
    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)

    fun publish(event: Any) {
        publisher.onNext(event)
    }
}
