/*
 * Holds the static helpers for the keyboard and display preference screens, kept in a companion
 * object. One part turns the extended-keys multi-select into a bit mask. It uses the name-to-bit
 * table and a process-wide mask field, and writes the whole mask to the store after each bit
 * change. Other helpers convert a checkbox state to a DefaultBoolean, check device architecture,
 * and send analytics events named from fixed title and display-mode tables.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.Context
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DefaultBoolean
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DisplaySetting
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import display.DeviceUtils
import analytics.AnalyticsTracker

/**
 * Container for common properties and preference tasks
 *
 */
class KeyboardDisplayPreferences {

    companion object {

        /**
         * Bit mask of chosen extended keys, shared by every caller in the process and starting at
         * 0; the shown code never loads it from the store, so it reflects only changes made since
         * the process started.
         */
        private var extendedKeyFlags: Long = 0

        /**
         * Each name maps to a distinct single bit, from 1L up to 8796093022208L (bit 43), so any
         * selection can be ORed into one Long; values from 2147483648L upward do not fit in an
         * Int.
         */
        @JvmStatic
        fun getExtendedKeyMap(): Map<String, Long> {
            return hashMapOf(
                Pair("strAlt", 1L),
                Pair("strAltTab", 2L),
                Pair("strCopy", 4L),
                Pair("strCtrlAltDel", 8L),
                Pair("strCtrl", 16L),
                Pair("strCtrlEsc", 32L),
                Pair("strAltF4", 64L),
                Pair("strCut", 128L),
                Pair("strDel", 256L),
                Pair("strEnd", 512L),
                Pair("strEsc", 1024L),
                Pair("strF1", 2048L),
                Pair("strF2", 4096L),
                Pair("strF3", 8192L),
                Pair("strF4", 16384L),
                Pair("strF5", 32768L),
                Pair("strF6", 65536L),
                Pair("strF7", 131072L),
                Pair("strF8", 262144L),
                Pair("strF9", 524288L),
                Pair("strF10", 1048576L),
                Pair("strF11", 2097152L),
                Pair("strF12", 4194304L),
                Pair("strHomeKey", 8388608L),
                Pair("strInsert", 16777216L),
                Pair("strPgDown", 33554432L),
                Pair("strPgUp", 67108864L),
                Pair("strPaste", 134217728L),
                Pair("strRefresh", 268435456L),
                Pair("strSave", 536870912L),
                Pair("strShift", 1073741824L),
                Pair("strSlideShow", 2147483648L),
                Pair("strStartMenu", 4294967296L),
                Pair("strTab", 8589934592L),
                Pair("strUndo", 17179869184L),
                Pair("strWin", 34359738368L),
                Pair("strIMELanguage", 68719476736L),
                Pair("strIMEMode", 137438953472L),
                Pair("strBackspace", 274877906944L),
                Pair("strRTL", 549755813888L),
                Pair("strUpKey", 1099511627776L),
                Pair("strDownKey", 2199023255552L),
                Pair("strLeftKey", 4398046511104L),
                Pair("strRightKey", 8796093022208L)
            )
        }

        /**
         * Keys absent from this table produce no analytics event in trackPreferenceClick.
         */
        fun getPreferenceTitles(): Map<String, String> {
            return hashMapOf(
                Pair("predictiveText", "Use predictive text"),
                Pair("showExtendedKeyboard", "Extended keyboard"),
                Pair("key_map", "Extended keys"),
                Pair("localIME", "Enable client IME"),
                Pair("keyboardSync", "Sync Keyboard"),
                Pair("enableWorkspaceHub", "Use Citrix Casting"),
                Pair("beaconConfiguration", "Configuration"),
                Pair("askBeforeExiting", "Ask before exiting"),
                Pair("clipboardAccess", "Enable clipboard"),
                Pair("edtSetting", "Enable EDT"),
                Pair("edtStackParameters", "EDT Stack Parameters"),
                Pair("displayOrientationKey", "Display orientation"),
                Pair("keepscreenOnKey", "Keep display on"),
                Pair("strictcertificatevalidation", "Strict Certificate Validation"),
                Pair("allowlegacystoreaccess", "Allow legacy store access"),
                Pair("usageStats", "Send usage statistics"),
                Pair("RTMEAccess", "Enable RealTime Media Engine"),
                Pair("autoUSB", "Auto USB redirection"),
                Pair("DisableChannelMonitoringWarnings", "Disable network monitoring messages"),
                Pair("refreshPolicy", "Refresh device policy"),
                Pair("screenLayoutKey", "Display Arrangement"),
                Pair("audioSettingsKey", "Enable Audio"),
                Pair("sessionResolutionKey", "Session Resolution"),
                Pair("gacsChannelKey", "GACS Channel")
            )
        }

        /**
         * Throws ClassCastException if the preference is not a CheckBoxPreference.
         */
        fun toDefaultBoolean(p: Preference): DefaultBoolean {
            val preference = p as CheckBoxPreference
            return if (preference.isChecked) DefaultBoolean.True else DefaultBoolean.False
        }

        private fun setExtendedKeyFlag(keyFlag: Long, presenter: PreferencesStore) {
            // OR adds the bit and leaves others untouched; setting an already-set bit changes
            // nothing, though the mask is still written to the store.
            extendedKeyFlags = keyFlag or extendedKeyFlags
            presenter.setLongSetting(SettingType.ExtendedKeyboardMap, extendedKeyFlags)
        }

        private fun clearExtendedKeyFlag(keyFlag: Long, presenter: PreferencesStore) {
            // For keyFlag 16, inv() gives a mask with every bit set except bit 4, so the AND below
            // clears only that key.
            val key = keyFlag.inv() // Flip bits
            extendedKeyFlags = key and extendedKeyFlags
            presenter.setLongSetting(SettingType.ExtendedKeyboardMap, extendedKeyFlags)
        }

        fun bindExtendedKeysPreference(preferenceScreen: PreferenceScreen, context: Context, presenter: PreferencesStore) {
            val keyMap: MultiSelectListPreference? = preferenceScreen.findPreference("key_map")

            // Each change first clears every bit named in the extendedKeysValues array and then
            // sets the selected ones. For a selection of strCtrl and strTab, the array's bits end
            // up as 16 or 8589934592 = 8589934608. Bits not named in the array survive.
            keyMap?.setOnPreferenceChangeListener { _, newValue ->
                val selected = newValue as Set<*>
                // A name that is missing from getExtendedKeyMap, whether from this array or the
                // selection, makes the !! below throw NullPointerException.
                val values = context.resources.getStringArray(R.array.extendedKeysValues)
                val map = getExtendedKeyMap()

                // Need to remove the existing selections first
                for (value in values) clearExtendedKeyFlag(map[value]!!, presenter)
                // Each clear and set call writes the mask to the store, so one change causes as
                // many writes as there are array values plus selected items.
                for (item in selected) setExtendedKeyFlag(map[item as String]!!, presenter)

                // Returning true accepts the new value, so the preference itself also keeps the
                // selected set.
                true
            }
        }

        /** Joins the keyboard screen's preferences to the stored settings. */
        @JvmStatic
        fun apply(preferenceScreen: PreferenceScreen, context: Context, presenter: PreferencesStore) {
            bindExtendedKeysPreference(preferenceScreen, context, presenter)
        }

        /** Shows a changed list preference's chosen entry as its summary. */
        @JvmStatic
        fun updatePrefValue(preference: Preference?) {
            // Other preference types are left unchanged, and a null argument does nothing.
            if (preference is ListPreference) preference.summary = preference.entry
        }

        fun isFeatureEnabled(): Boolean {
            return DeviceUtils.isAndroidQ
        }

        fun isX86Supported(context: Context): Boolean {
            // && short-circuits, so the architecture is checked only on devices for which
            // isArcDevice is true.
            return DeviceUtils.isArcDevice(context) && isX86Architecture()
        }

        fun isX86Architecture(): Boolean {
            // Matches values such as "x86", "x86_64" or "i686" in any letter case; "aarch64" gives
            // false.
            val cpuArch = System.getProperty("os.arch")
            // A value shorter than a prefix simply does not match. A null value gives
            // null, which never equals the prefix, so the result is false.
            return cpuArch?.startsWith("x86", ignoreCase = true) == true || cpuArch?.startsWith("i686", ignoreCase = true) == true
        }

        fun trackPreferenceClick(preference: Preference?) {
            if (preference != null) {
                // For an unmapped key, the lookup gives null, which becomes an empty name,
                // so no event is sent.
                val actionName = getPreferenceTitles()[preference.key].orEmpty()
                // Every event uses the same two fixed category strings, and only the action name
                // differs per preference.
                if (actionName.isNotEmpty()) AnalyticsTracker.getInstance().trackEvent("Click_Menu_Preference", "Click_Menu_Normal_Category", actionName)
            }
        }

        @JvmStatic
        fun reportDisplayOption(viewMode: Int) {
            // Only codes 1, 6, 7 and 8 get their own label; any other code, including 0 or a
            // negative value, is reported as "Match server".
            val actionName = when (viewMode) {
                1 -> "Fit screen"
                6 -> "Optimize for high resolution"
                7 -> "Optimize for metro apps"
                8 -> "Match client DPI"
                else -> "Match server"
            }
            AnalyticsTracker.getInstance().trackEvent("Display_Settings", actionName)
        }

        fun reportDisplaySetting(resolutionSetting: PreferencesContract.DisplaySetting) {
            val actionName = when (resolutionSetting) {
                DisplaySetting.RESOLUTION_FIT_TO_SCREEN -> "Fit screen"
                DisplaySetting.RESOLUTION_FOR_METRO_APPS -> "Optimize for metro apps"
                // RESOLUTION_0_5_X is sent with the same label as view mode 6 in
                // reportDisplayOption, so both paths report the same event.
                DisplaySetting.RESOLUTION_0_5_X -> "Optimize for high resolution"
                DisplaySetting.MATCH_CLIENT_DPI -> "Match client DPI"
                else -> "Match server"
            }
            AnalyticsTracker.getInstance().trackEvent("Display_Settings", actionName)
        }
    }
}
