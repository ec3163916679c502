package com.pelvaro.authmanagerlite.data

/** The events the auth manager reports to the app through IAMLClientDependency.onEvent. */
object EventConstant {
    const val ONLINE_AUTH_SUCCEEDED = "OnlineAuthSucceeded"
    const val SECONDARY_TOKEN_OBTAINED = "SecondaryTokenObtained"
    const val SECONDARY_TOKEN_NOT_OBTAINED = "SecondaryTokenNotObtained"
    const val CONTROL_SWITCH_AUTHTO_SSP = "ControlSwitchAuthToSsp"
}
