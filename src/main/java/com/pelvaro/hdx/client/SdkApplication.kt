package com.pelvaro.hdx.client

import android.app.Application

internal class SdkApplication : Application() {
  companion object {
    /**
     * Nothing shown ever sets this, so the getter returns false unless it is assigned elsewhere in
     * this class.
     */
    private var returnedFromSettings = false

    @JvmStatic
    fun isReturnedFromSettings(): Boolean {
      return returnedFromSettings
    }
  }
}
