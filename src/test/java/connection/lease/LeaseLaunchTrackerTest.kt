package connection.lease

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LeaseLaunchTrackerTest {

    private fun shieldInfo(ticket: String?) = JSONObject(mapOf("EndPointPublicKey" to "key", "TransactionId" to "t1",
        "customerId" to "c1", "cloudOffline" to "false", "resourceType" to "Desktop", "launchPreference" to "LeaseOnly",
        "connLeaseLaunchStartTime" to "100", "clxmtpTime" to "250", "connectionType" to "Direct",
        "resolutionType" to "Lease", "launchType" to "Lease", "vsrStatus" to "ok")).apply {
        if (ticket != null) put("GatewayConnectionTicket", ticket)
    }.toString()

    /** A launch without a gateway ticket does not reuse the ticket of the launch before it. */
    @Test
    fun aLaunchWithoutATicketDropsTheEarlierOne() {
        val tracker = LeaseLaunchTracker()
        tracker.parseShieldInfo(shieldInfo("dGlja2V0"))
        assertEquals("dGlja2V0", tracker.getGatewayConnectionTicket())
        tracker.parseShieldInfo(shieldInfo(null))
        assertNull(tracker.getGatewayConnectionTicket())
    }
}
