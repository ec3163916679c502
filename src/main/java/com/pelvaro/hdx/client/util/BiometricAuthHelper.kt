/*
 * Runs an inactivity-timeout lock that asks for biometrics or the device credential, and shows
 * dialogs that sign the user out or show the prompt again. The feature works only when a feature
 * flag is on and the shared `inactivityTimeout`, in seconds, is set to a valid value. The
 * availability check and the timeout broadcast both depend on that check. `showBiometricPrompt`
 * keeps its prompt in `prompt` so that `cancelPrompt` can cancel it later; before any prompt has
 * been shown, `cancelPrompt` does nothing.
 */
package com.pelvaro.hdx.client.util

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import app.featureflag.FeatureFlagManager
import app.logging2.Logger2
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import java.util.Date

class BiometricAuthHelper {
    companion object {
        private val tag = "BiometricAuthHdx"
        /**
         * Timeout in seconds. The default of -1 keeps the feature off, and only values from 1 to
         * 86399 turn it on.
         */
        @JvmField
        var inactivityTimeout : Long = -1

        fun isBiometricAuthAvailable(context: Context) : Boolean {
            // Both checks must pass. The hardware check accepts weak biometrics or the device
            // credential.
            return isInactivityTimeoutEnabled(context) && (BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
        }

        private var prompt: BiometricPrompt? = null

        fun cancelPrompt() {
            prompt?.cancelAuthentication()
        }

        fun isInactivityTimeoutEnabled(context: Context): Boolean {
            // The range test rules out the -1 default, zero, and any timeout of one day or more.
            return FeatureFlagManager.getInstance().isFeatureEnabled(context.getString(R.string.rfandroid_9954_inactivity_timeout), false) && (inactivityTimeout > 0 && inactivityTimeout < 86400)
        }

        fun sendTimeoutBroadcast(context: Context) {
            if (isInactivityTimeoutEnabled(context)) {
                Logger2.debug(tag, "Send broadcast with new inactivity timeout")
                val intent = Intent("resetTimeoutBroadcastAction")

                val preferences = MultiprocessPreferenceHelper.getPreferences(context, "HDX")
                // If no timestamp is stored, 0 is used, so the elapsed time becomes the full
                // current epoch time and the result is a large negative number.
                val lastActivityTimestamp = preferences.getLong("timestamp", 0)
                val nowTimestamp = Date().time

                // The result is the seconds left. For example, with a timeout of 300 and last
                // activity 120500 ms ago, this gives 300 - 120 = 180. The division truncates, and
                // the result goes negative once the elapsed time passes the timeout.
                val expectedTimeout = inactivityTimeout - ((nowTimestamp - lastActivityTimestamp) / 1000)
                intent.putExtra("timeout", expectedTimeout)
                context.sendBroadcast(intent)
            }
        }

        fun showBiometricPrompt(activity: FragmentActivity, callback: BiometricPrompt.AuthenticationCallback) {
            val executor = ContextCompat.getMainExecutor(activity)
            // This replaces any earlier prompt, so `cancelPrompt` only reaches the latest one. The
            // callback runs on the main thread.
            prompt = BiometricPrompt(activity, executor, callback)
            // On API 28–29, weak biometrics or the credential are accepted. Every other API level
            // needs strong biometrics or the credential.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_prompt_title))
                .setSubtitle(activity.getString(R.string.biometric_prompt_message))
                .setAllowedAuthenticators(if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.Q) BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL else BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build()
            prompt!!.authenticate(promptInfo)
        }

        /**
         * The parameter is a `ReceiverViewActivity` because the button calls its `signOut`.
         */
        fun showTimeoutDialog(context: ReceiverViewActivity) {
            val dialogBuilder = AlertDialog.Builder(context)

            // Non-cancelable dialog whose button signs the user out
            dialogBuilder.setMessage(context.getString(R.string.timeout_dialog_text))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.timeout_dialog_button)) { dialog, id ->
                    context.signOut()
                }

            dialogBuilder.setTitle(context.getString(R.string.timeout_dialog_header))
            val alert = dialogBuilder.create()
            alert.show()
        }

        /**
         * The button calls back into the activity's own `showBiometricPrompt`, which is expected
         * to call the helper above with a callback.
         */
        fun showSessionExpiredDialog(context: ReceiverViewActivity) {
            val dialogBuilder = AlertDialog.Builder(context)

            // Non-cancelable dialog whose button shows the biometric prompt again
            dialogBuilder.setMessage(context.getString(R.string.session_expired_dialog_text))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.session_expired_dialog_button)) { dialog, id ->
                    context.showBiometricPrompt()
                }

            dialogBuilder.setTitle(context.getString(R.string.session_expired_dialog_header))
            val alert = dialogBuilder.create()
            alert.show()
        }
    }
}
