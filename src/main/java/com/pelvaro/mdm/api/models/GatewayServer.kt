package com.pelvaro.mdm.api.models

import com.pelvaro.sdk.appcore.model.GatewayAuthType

/** The gateway an enrollment profile names; SSOHelper turns it into a GatewayConfiguration. */
data class GatewayServer(val displayName: String, val url: String, val authenticationType: GatewayAuthType)
