package com.pelvaro.authmanagerlite.userinfo.di

import cf.h_2
import ff.e_2

/**
 * Maps any error to a result holding an empty string.
 */
internal object ErrorToEmptyMapper : e_2<Throwable, h_2<String>> {
    /**
     * Every error, whatever its type, yields a success holding an empty string, so the error
     * itself is dropped.
     */
    override fun apply(error: Throwable): h_2<String> {
        return h_2.s("")
    }
}
