/*
 * Checks that clicking the locked dialog's positive button starts a new biometric prompt. The
 * shared BiometricAuth.prompt is cleared first, so its change from null to non-null shows the
 * click made the prompt, not the activity's setup. Koin is reset after each test so that state
 * from one activity setup does not carry over into the next.
 */
package app.security

import koin.context.KoinTestReset
import androidx.appcompat.app.AlertDialog
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A locked app offers only Unlock, which asks for the biometric check again. */
@RunWith(RobolectricTestRunner::class)
class BiometricAuthTest {

    @After
    fun stop() = KoinTestReset.stop()

    @Test
    fun unlockingTheLockedAppShowsTheBiometricPromptAgain() {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        BiometricAuth.prompt = null

        BiometricAuth.showLockedDialog(activity)
        val locked = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Unlock", locked.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertNull(BiometricAuth.prompt)

        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the click run before the prompt is checked.
        ShadowLooper.idleMainLooper()
        assertNotNull(BiometricAuth.prompt)
    }
}
