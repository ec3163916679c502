/*
 * Decides whether to show a legal compliance dialog and shows it. The build flavor is read by
 * reflection from BuildConfig.FLAVOR, and the install and update times come from PackageManager. A
 * boolean flag in the default preferences records whether the dialog was accepted. Callers check
 * shouldShowPrivacyPolicy and then call showComplianceDialog, and accepting stores the flag so
 * later checks return false.
 */
package com.pelvaro.client.baidu

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.pelvaro.Receiver_Classic.BuildConfig
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

object BaiduHelper {

    @JvmStatic
    fun getBaiduFlavor() = "baidu"

    @JvmStatic
    fun getInternalNormal64Flavor() = "internalNormal64"

    @JvmStatic
    fun isBaiduFlavor(): Boolean {
        return getFlavor().equals(getBaiduFlavor(), ignoreCase = true)
    }

    @JvmStatic
    fun isInternalNormal64Flavor(): Boolean  {
        return getFlavor().equals(getInternalNormal64Flavor(), ignoreCase = true)
    }

    @JvmStatic
    fun getFlavor(): String {
        // Reflection reads the static FLAVOR field at runtime, so a build without that field
        // throws NoSuchFieldException here instead of failing to compile.
        return BuildConfig::class.java.getField("FLAVOR").get(null) as String
    }

    @JvmStatic
    fun getDefaultPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    private fun savePrivacyPolicyShown(context: Context) {
        val editor: SharedPreferences.Editor =
            PreferenceManager.getDefaultSharedPreferences(context).edit()
        // This key must match the one read in isPrivacyPolicyShown; apply writes asynchronously.
        editor.putBoolean("showPrivacyPolicy", true)
        editor.apply()
    }

    @JvmStatic
    fun isPrivacyPolicyShown(context: Context): Boolean {
        val key: String = "showPrivacyPolicy"
        // The false default means a fresh install with no stored flag counts as not yet shown.
        return getDefaultPreferences(context).getBoolean(key, false)
    }

    @JvmStatic
    fun getFirstInstallTime(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }

    @JvmStatic
    fun getLastUpdateTime(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    }

    fun isNeverUpdated(context: Context): Boolean {
        // Equal timestamps mean the app was installed and never updated; after an update the two
        // values differ and this returns false.
        return getFirstInstallTime(context) == getLastUpdateTime(context)
    }

    @JvmStatic
    fun shouldShowPrivacyPolicy(context: Context): Boolean {
        // All three conditions must hold, so an updated install never sees the dialog even if the
        // flag was never saved.
        return isNeverUpdated(context) && BaiduHelper.isBaiduFlavor() && !BaiduHelper.isPrivacyPolicyShown(context)
    }

    @JvmStatic
    fun showComplianceDialog(
        activity: Activity,
        fragmentManager: FragmentManager,
        onAcceptButtonClick: () -> Unit
    ) {
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        val fragmentByTag: Fragment? = fragmentManager.findFragmentByTag("LegalComplianceDialogFragment")
        // Removing an earlier dialog under the same tag keeps two copies from stacking.
        if (fragmentByTag != null) fragmentTransaction.remove(fragmentByTag)
        fragmentTransaction.addToBackStack(null)
        val heading = activity.getString(R.string.legal_compliance_heading)
        val url = activity.getString(R.string.privacy_policy_url)
        val complianceDialog = LegalComplianceDialogFragment.newInstance(
            R.layout.legal_compliance_dialog,
                heading,
                url)
        // Wraps the caller's callback so the shown flag is saved before it runs.
        complianceDialog.onAcceptButtonClick = {
            savePrivacyPolicyShown(activity)
            onAcceptButtonClick()
        }
        // show commits the transaction, including the back-stack entry added above.
        complianceDialog.show(fragmentTransaction, "LegalComplianceDialogFragment")
    }
}
