package com.pelvaro.authmanagerlite.data.model

/** A store address and the auth domain (discovery url) it signs in at. */
data class StoreInfo(val storeUrl: String, val discoveryUrl: String?)
