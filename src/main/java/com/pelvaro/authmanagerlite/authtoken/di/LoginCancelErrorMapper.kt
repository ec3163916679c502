/*
 * Serves as an RxJava error-resume function for token-request streams. It turns a user-cancelled
 * login into a normal emission and re-emits every other error unchanged.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import io.reactivex.ObservableSource
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import io.reactivex.functions.Function

// A user cancellation becomes a cancelled result; any other error is passed on.
object LoginCancelErrorMapper: Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
    override fun apply(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
        if (error is LoginCancelledByUser) {
            // Wrapping the error in Result.Cancelled makes the stream emit one item and complete,
            // instead of ending with an error.
            return Observable.just(Result.Cancelled(error))
        } else {
            return Observable.error(error)
        }
    }
}
