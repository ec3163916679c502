package com.pelvaro.authmanagerlite.userinfo.di

import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Maps any error to a result holding an empty string.
 */
internal object ErrorToEmptyMapper : Function<Throwable, Observable<String>> {
    /**
     * Every error, whatever its type, yields a success holding an empty string, so the error
     * itself is dropped.
     */
    override fun apply(error: Throwable): Observable<String> {
        return Observable.just("")
    }
}
