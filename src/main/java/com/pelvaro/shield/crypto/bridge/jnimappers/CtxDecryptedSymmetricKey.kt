package com.pelvaro.shield.crypto.bridge.jnimappers

import androidx.annotation.Keep

/** A symmetric key the bridge unwrapped, with its length, as the native caller reads it. */
@Keep
class CtxDecryptedSymmetricKey(val key: ByteArray, val size: Int)
