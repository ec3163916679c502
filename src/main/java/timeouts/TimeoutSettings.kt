/*
 * Process-wide connection settings read from a PropertySource. loadProfile sets a parallel-connect
 * flag and four delays, and multiplies each read value by 1000.
 */
package timeouts

import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.PropertySource

// settings for connection/reconnection delays
object TimeoutSettings {
    /**
     * The setter is private, so only loadProfile changes this; until loadProfile runs, the delays
     * are 0 and this flag is true.
     */
    @JvmStatic
    var profileEnabled: Boolean = true
        private set

    // Third and fourth are for reconnection
    @JvmStatic
    var firstTimeoutMs: Int = 0
        private set
    @JvmStatic
    var secondTimeoutMs: Int = 0
        private set
    @JvmStatic
    var thirdTimeoutMs: Int = 0
        private set
    @JvmStatic
    var fourthTimeoutMs: Int = 0
        private set

    /**
     * This flag has a public setter, and loadProfile never touches it.
     */
    @JvmStatic
    var overrideEnabled: Boolean = true

    @JvmStatic
    fun loadProfile(p: PropertySource) {
        profileEnabled = PropertySource.PropertyReader.getBoolean(p, ICAProfile.parallelConnectKey, true)
        // A property value of 5 becomes 5 * 1000 = 5000, and the Long is narrowed with toInt
        // before the multiplication.
        firstTimeoutMs = PropertySource.PropertyReader.getLong(p, ICAProfile.tcpDelayConnectKey, 10, 0L).toInt() * 1000
        secondTimeoutMs = PropertySource.PropertyReader.getLong(p, ICAProfile.udpDelayConnectKey, 10, 0L).toInt() * 1000
        thirdTimeoutMs = PropertySource.PropertyReader.getLong(p, ICAProfile.tcpDelayReconnectKey, 10, 0L).toInt() * 1000
        fourthTimeoutMs = PropertySource.PropertyReader.getLong(p, ICAProfile.udpDelayReconnectKey, 10, 0L).toInt() * 1000
    }
}
