package com.pelvaro.client.Receiver.util

import android.content.Context
import android.content.Intent
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DisplaySetting
import com.pelvaro.client.Receiver.injection.ReceiverModule

/**
 * Helper for Settings fragments: intents, SharedPreferences actions, value mapping.
 */
object ReceiverSettingsHelper {

    /** Intent for the online help web page. */
    @JvmStatic
    fun createHelpIntent(context: Context): Intent {
        // The activity class comes from ReceiverModule, so this intent targets whichever web view
        // activity that module supplies.
        val intent = Intent(context, ReceiverModule.getWebViewActivityClass())
        intent.putExtra("TITLE", context.getString(R.string.Help))
        intent.putExtra("URL", context.getString(R.string.onlineHelpUrl))
        // The extra keys TITLE, URL and IS_OVERFLOW_ICON_SHOW must match the names the receiving
        // activity reads.
        intent.putExtra("IS_OVERFLOW_ICON_SHOW", true)
        return intent
    }

    /** Sets the "use config service SD card access" flag in HDX SharedPreferences. */
    @JvmStatic
    fun setConfigServiceSdCardAccess(context: Context, enabled: Boolean) {
        // apply() writes asynchronously, so a read from another process right after this call may
        // still see the old value.
        context.getSharedPreferences("HDX", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("useConfigServiceSdCardAccess", enabled)
            .apply()
    }

    /** Maps a display-setting value to a DisplaySetting ordinal. */
    fun mapDisplaySettingToOrdinal(ordinal: Int): Int = when (ordinal) {
        // Values 2 to 5 and any unknown value fall through to RESOLUTION_FROM_SERVER; for example,
        // 3 maps to that ordinal.
        1 -> DisplaySetting.RESOLUTION_FIT_TO_SCREEN.ordinal
        6 -> DisplaySetting.RESOLUTION_0_5_X.ordinal
        7 -> DisplaySetting.RESOLUTION_FOR_METRO_APPS.ordinal
        8 -> DisplaySetting.MATCH_CLIENT_DPI.ordinal
        else -> DisplaySetting.RESOLUTION_FROM_SERVER.ordinal
    }

    /** Returns the label resource ID for a storage access type. */
    @JvmStatic
    fun getAccessLabelResId(storageAccessType: Int): Int =
        when (storageAccessType) {
            // Any type other than 0, 1 or 2, including negative values, shows the AskEachTime
            // label.
            0 -> R.string.noAccess
            1 -> R.string.fullAccess
            2 -> R.string.readAccess
            else -> R.string.AskEachTime
        }
}
