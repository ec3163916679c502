package com.pelvaro.authmanagerlite.authtoken.di

/**
 * The primary (store sign-in) tokens in the token DB: the same rows and queries as the default
 * source, but a primary token found or missed is not a service-token event, so none is raised.
 */
internal class DSAuthPrimaryDBDataSource : SecondaryTokenDbDataSource() {
    override fun notifyTokenObtained() {}

    override fun notifyTokenNotObtained() {}
}
