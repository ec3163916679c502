/*
 * Gates device-credential or biometric unlock through shared static state in the companion object.
 * isInactivityTimeoutEnabled and canUseBiometric decide whether a lock can apply, using the
 * store's feature flag and the lastActivityMillis value that callers set. showAuthPrompt builds a
 * prompt and keeps it in prompt, so cancelPrompt acts on the most recently shown one. Each dialog
 * can be left only through its single button, which hands control back to BaseActivity to log off
 * all stores or to ask for authentication again.
 */
package app.security

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.util.AppLog
import java.util.concurrent.Executor
import app.featureflag.FeatureFlags

class BiometricAuth() {

    companion object {

        @JvmStatic
        var prompt: BiometricPrompt? = null

        /**
         * Starts at -1, so isInactivityTimeoutEnabled returns false until a caller stores a
         * positive value.
         */
        @JvmField
        var lastActivityMillis = -1L

        fun isInactivityTimeoutEnabled(storeId: String?): Boolean {
            val enabled = FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_9954_inactivity_timeout, storeId)
            // Both bounds are exclusive: with the flag on, a value of 500 gives true, while 0, -1
            // or 86400 give false.
            return enabled && (lastActivityMillis > 0 && lastActivityMillis < 86400)
        }

        fun canUseBiometric(context: Context, storeId: String?): Boolean {
            // Short-circuits, so BiometricManager is queried only when the timeout check passes;
            // the capability test accepts weak biometrics or the device credential.
            return isInactivityTimeoutEnabled(storeId) && BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
        }

        /**
         * Present the biometric authentication dialog to the user
         */
        fun showAuthPrompt(activity: FragmentActivity, callback: BiometricPrompt.AuthenticationCallback) {
            AppLog.debug("BiometricAuth", "show biometric auth prompt")
            // The main executor makes the callback methods run on the main thread.
            val executor: Executor = ContextCompat.getMainExecutor(activity)
            // Replaces any earlier prompt reference, so a later cancelPrompt targets this one.
            prompt = BiometricPrompt(activity, executor, callback)
            // On API 28 and 29 (P..Q inclusive) weak biometrics or the device credential are
            // allowed; on every other version strong biometrics or the device credential are
            // required.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.biometric_prompt_title))
                    .setSubtitle(activity.getString(R.string.biometric_prompt_message))
                    .setAllowedAuthenticators(
                            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.Q)
                                BIOMETRIC_WEAK or DEVICE_CREDENTIAL
                            else
                                BIOMETRIC_STRONG or DEVICE_CREDENTIAL
                    )
                    .build()
            prompt!!.authenticate(promptInfo)
        }

        /**
         * Cancels the currently presented biometric authentication dialog
         */
        fun cancelPrompt() {
            // Does nothing when no prompt has been shown yet.
            prompt?.cancelAuthentication()
        }

        /**
         * Brings up an alert explaining that setting up biometric authentication for
         * the device is required in order to proceed with signing in the user
         *
         * @param context
         * The activity context
         */
        fun showRequiredDialog(context: BaseActivity) {
            // Not cancelable, so the user can leave it only through the positive button, which
            // logs off every store.
            androidx.appcompat.app.AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.biometric_auth_required))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL)) {
                        dialog, whichButton -> onLogoffClicked(context, dialog, whichButton)
                    }
                    .setTitle(context.getString(R.string.biometric_auth_required_title))
                    .show()
        }

        private fun onLogoffClicked(context: BaseActivity, dialog: DialogInterface, whichButton: Int) {
            context.logOffAllStores()
        }

        /**
         * Brings up an alert explaining that the user should authenticate in order
         * to access the application
         *
         * @param context
         * The activity's context
         */
        fun showLockedDialog(context: BaseActivity) {
            // Same non-cancelable pattern; the Unlock button goes back into the activity's
            // authentication prompt.
            androidx.appcompat.app.AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.app_locked_message))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.Unlock)) {
                        dialog, whichButton -> onUnlockClicked(context, dialog, whichButton)
                    }
                    .setTitle(context.getString(R.string.app_locked_title))
                    .show()
        }

        private fun onUnlockClicked(context: BaseActivity, dialog: DialogInterface, whichButton: Int) {
            context.promptBiometricAuth()
        }
    }
}
