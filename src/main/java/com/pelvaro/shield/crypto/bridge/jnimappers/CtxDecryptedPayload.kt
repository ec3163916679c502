package com.pelvaro.shield.crypto.bridge.jnimappers

import androidx.annotation.Keep

/** A payload the bridge decrypted, with its length, as the native caller reads it. */
@Keep
class CtxDecryptedPayload(val payload: ByteArray, val size: Int)
