/*
 * Runs the SSL settings fragment inside a Robolectric activity and checks that choosing the TLS
 * 1.2 entry updates the list's summary and stores code 4 under SSLSdkSetting in the shared
 * preferences presenter. The injection context is reset after each test so the presenter does not
 * carry into the next one.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import koin.context.KoinTestReset
import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType
import com.pelvaro.client.Receiver.injection.ReceiverModule
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A TLS version chosen on the SSL settings screen is saved as the setting the sessions read. */
@RunWith(RobolectricTestRunner::class)
class SSLSDKPreferenceFragmentTest {

    @After
    fun stop() = KoinTestReset.stop()

    @Test
    fun choosingATlsVersionSavesIt() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set on the activity before setup runs its creation, so it is in place when
        // the preference fragment inflates its views.
        controller.get().setTheme(R.style.ReceiverPreferences)
        val activity = controller.setup().get()
        val screen = SSLSDKPreferenceFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        // commitNow adds the fragment synchronously, and idling the main looper then runs any work
        // it posted, so the preferences exist before findPreference.
        ShadowLooper.idleMainLooper()

        val list = screen.findPreference<ListPreference>("sslSdkSettingKey")!!
        // The value comes from the same string resource the list's entries use, so the test does
        // not depend on the literal text.
        list.value = activity.getString(R.string.sslsdkTLS12)

        assertEquals("TLS 1.2", list.summary)
        // The presenter keeps TLS 1.2 as its code 4 (1 default, 2 TLS 1.1, 16 NetScaler mode).
        assertEquals(4, ReceiverModule.getSharedPreferencesPresenter().getIntSetting(SettingType.SSLSdkSetting))
    }
}
