package com.pelvaro.authmanagerlite.authtoken.di

import cf.h_2
import cf.j_2
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import ff.e_2

// A user cancellation becomes a cancelled result; any other error is passed on.
object LoginCancelErrorMapper: e_2<Throwable, j_2<out Result<RequestTokenResponse>>> {
    override fun apply(error: Throwable): j_2<out Result<RequestTokenResponse>> {
        // Only LoginCancelledByUser is recovered; mapping it to a value ends the error path so
        // callers see Result.Cancelled instead of a failure.
        if (error is LoginCancelledByUser) {
            return h_2.s(Result.Cancelled(error))
        } else {
            // Re-emitted as an error so non-cancel failures keep propagating downstream.
            return h_2.k(error)
        }
    }
}
