package com.pelvaro.authmanagerlite

/** Tells whether the app is out of the foreground. */
interface IAppStateHelper {
    fun isAppInBackground(): Boolean
}
