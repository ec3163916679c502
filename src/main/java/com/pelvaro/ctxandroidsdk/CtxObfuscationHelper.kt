/*
 * Loads a native library on first use of the companion and returns, unchanged, whatever a native
 * function gives for each string.
 */
package com.pelvaro.ctxandroidsdk

class CtxObfuscationHelper {
  companion object {
    init {
      System.loadLibrary("obfuscator")
    }

    @JvmStatic
    fun unobfuscate(secret: String): String = unobfuscateViaNative(secret)

    fun unobfuscateViaNative(secret: String): String {
      return unobfuscateNative(secret)
    }

    @JvmStatic
    external fun unobfuscateNative(secret: String): String
  }
}
