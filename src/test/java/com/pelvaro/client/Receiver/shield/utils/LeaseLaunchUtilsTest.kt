/*
 * Checks how LeaseLaunchUtils chooses between the lease path and the normal launch, based on the
 * CLMetadata set as a resource's primaryDocument. Only the launch preference and the
 * lease-supported flag vary; the store is the same StoreFrontStore throughout. The second test
 * overrides a preference for one launch and then expects the metadata's earlier value back.
 */
package com.pelvaro.client.Receiver.shield.utils

import android.app.Application
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.documents.CLMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

/** A resource whose lease metadata asks for a lease first is launched on the lease path. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LeaseLaunchUtilsTest {

    private val store = StoreFrontStore("https://store.example.test", URL("https://store.example.test"), "store1")

    /**
     * leaseSupported defaults to true, so only a call that passes false tests the flag's effect.
     */
    private fun resource(preference: String, leaseSupported: Boolean = true) = SfResource("res1").apply {
        primaryDocument = CLMetadata(preference, leaseSupported, "Resource", "1", "res1")
    }

    @Test
    fun leaseFirstPreferencesTakeTheLeasePath() {
        assertTrue(LeaseLaunchUtils.shouldLeaseLaunch(resource("LeaseOnly"), store))
        assertTrue(LeaseLaunchUtils.shouldLeaseLaunch(resource("LeaseFallbackToIca"), store))
        // IcaFallbackToLease is not lease-first, so shouldLeaseLaunch is false. isLeaseSupported
        // for the same preference is still true, so support and preference are answered
        // separately.
        assertFalse(LeaseLaunchUtils.shouldLeaseLaunch(resource("IcaFallbackToLease"), store))
        assertTrue(LeaseLaunchUtils.isLeaseSupported(resource("IcaFallbackToLease"), store))
        // With leaseSupported false, even LeaseOnly reports no lease support.
        assertFalse(LeaseLaunchUtils.isLeaseSupported(resource("LeaseOnly", leaseSupported = false), store))
    }

    @Test
    fun aPreferenceSetForOneLaunchIsResetAfterwards() {
        val resource = resource("IcaFallbackToLease")
        LeaseLaunchUtils.setLaunchPreference(resource, "LeaseOnly")
        assertTrue(LeaseLaunchUtils.shouldLeaseLaunch(resource, store))
        LeaseLaunchUtils.resetLaunchPreference(resource)
        // The reset restores the preference the metadata held before setLaunchPreference, not some
        // default value.
        assertEquals("IcaFallbackToLease", resource.primaryDocument!!.launchPreference)
    }
}
