package com.pelvaro.authmanagerlite.common.contracts

/** An event on the RxBus carrying one value. */
interface IRXEvent<T> {
    fun get(): T
}
