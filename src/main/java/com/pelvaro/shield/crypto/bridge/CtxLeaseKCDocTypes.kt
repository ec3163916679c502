package com.pelvaro.shield.crypto.bridge

// DO NOT CHANGE these values
const val KC_DOC_INVALID: Int = 0
/**
 * Numeric values are shared with native code, so existing numbers must not be reassigned.
 */
const val KC_DOC_CL: Int = 1
const val KC_DOC_KEY: Int = 2
const val KC_DOC_VSR: Int = 3
