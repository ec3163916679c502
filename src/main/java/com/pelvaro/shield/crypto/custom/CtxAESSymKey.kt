package com.pelvaro.shield.crypto.custom

// DO NOT CHANGE these values
const val ctxSymKeyFormat: String = "RAW"
/**
 * Format and algorithm names as used by Java key specs; other code relies on these exact strings.
 */
const val ctxSymKeyAlg: String = "AES"
