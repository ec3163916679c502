/*
 * Contract for an object that supplies an Activity and can be released.
 */
package com.pelvaro.hdx.client.util

import android.app.Activity

interface ActivityHolder {
    fun getActivity() : Activity
    fun release()
}
