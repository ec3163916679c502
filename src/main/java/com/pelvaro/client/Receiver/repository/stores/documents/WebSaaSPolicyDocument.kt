/*
 * Holds URL-pattern policies, each with its own capability map, plus a system secure-browse
 * address. isEnabled needs both a non-empty address and at least one policy. resolveCapabilities
 * scores every policy against a URL with TunnelUtility.matchUrlPattern and merges the winning
 * capability values into a new WebSaaSPolicy, whose is...Enabled checks then read that merged map.
 */
package com.pelvaro.client.Receiver.repository.stores.documents

import com.pelvaro.client.Receiver.mvpn.TunnelUtility

data class WebSaaSPolicyDocument(val policies: ArrayList<Policy>,
                                 val system: System,
                                 val expiryTime: Int = -1) {

    data class Policy(val id: String?,
                      val name: String?,
                      val patterns: ArrayList<String>,
                      val webSaaSPolicy: WebSaaSPolicy)

    data class System(val secureBrowseAddress: String)

    class WebSaaSPolicy {
        /**
         * A capability with no entry here counts as disabled in every is...Enabled check.
         */
        val capabilities = HashMap<BrowserCapabilities, String>()

        // True when the capability is not set or is set to its disabled value.
        private fun matchesCapability(capability: BrowserCapabilities) : Boolean {
            return capabilities[capability] == null || capability.disabledValue == capabilities[capability]
        }

        fun isClipboardEnabled(): Boolean {
            return !matchesCapability(BrowserCapabilities.CLIPBOARD_V1)
        }

        fun isDownloadEnabled(): Boolean {
            return !matchesCapability(BrowserCapabilities.DOWNLOAD_V1)
        }
        fun isFileUploadEnabled(): Boolean {
            return !matchesCapability(BrowserCapabilities.FILE_UPLOAD_V1)
        }

        fun isProxyTrafficEnabled(): Boolean {
            return !matchesCapability(BrowserCapabilities.PROXY_TRAFFIC_V1)
        }

        fun isToolbarEnabled(): Boolean {
            return !matchesCapability(BrowserCapabilities.TOOLBAR_V1)
        }

        fun isWatermarkEnabled(): Boolean {
            return !matchesCapability(BrowserCapabilities.WATERMARK_V1)
        }
    }

    fun getSecureBrowseAddress(): String {
        return system.secureBrowseAddress
    }

    fun isEnabled() = system.secureBrowseAddress.isNotEmpty() && policies.isNotEmpty()

    // For each capability the setting of the best-matching policy wins;
    // on equal scores a setting equal to the capability's enabledValue takes precedence.
    fun resolveCapabilities(url: String): WebSaaSPolicy {
        // Holds the score of the policy whose value is currently kept for each capability.
        val scoreMap = HashMap<BrowserCapabilities, Int>()
        val result = WebSaaSPolicy()
        policies.forEach { policy ->
            var score = -1
            policy.patterns.forEach {
                score = Math.max(score, TunnelUtility.matchUrlPattern(url, it))
            }

            if (score >= 0) {
                BrowserCapabilities.values().forEach {
                    if (policy.webSaaSPolicy.capabilities[it] != null) {
                        if (!scoreMap.containsKey(it) || score >= scoreMap[it]!!) {
                            // On a tie the kept value is replaced only by enabledValue. So with
                            // two policies both scoring 5, one disabled and one enabled, the
                            // result is enabled whatever their order.
                            if (scoreMap.containsKey(it) && score == scoreMap[it]!!) {
                                val value = policy.webSaaSPolicy.capabilities[it]
                                if (value == it.enabledValue)
                                    result.capabilities[it] = value
                            } else {
                                // Reached on the first match or a strictly higher score, and it
                                // overwrites whatever the value is. For example, a disabled value
                                // at score 7 replaces an enabled one kept at score 5.
                                result.capabilities[it] = policy.webSaaSPolicy.capabilities[it]!!
                                scoreMap[it] = score
                            }
                        }
                    }
                }
            }
        }

        // Capabilities that no matching policy sets stay absent, so the checks report them as
        // disabled.
        return result
    }
}
