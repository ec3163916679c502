/*
 * Holds the JSON reading shared by WebSaaSParser and WebSaaSConfigParser, which only locate the
 * policies array and system object and then call parsePolicies and parseSystem. Each policy needs
 * a patterns array and a policy object, while its id and name are optional. Missing required keys
 * surface as JSONException from the org.json getters.
 */
package com.pelvaro.client.Receiver.repository.parsers

import com.pelvaro.client.Receiver.repository.stores.documents.BrowserCapabilities
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import org.json.JSONArray
import org.json.JSONObject

open class WebSaaSJsonParser {

    /**
     * policiesKey and systemKey are not private because the subclasses use them to find these
     * sections in their own documents.
     */
    val policiesKey = "policies"
    val systemKey = "system"
    private val idKey = "id"
    private val nameKey = "name"
    private val patternsKey = "patterns"
    private val policyKey = "policy"
    private val secureBrowseAddressKey = "secureBrowseAddress"

    private fun parsePatterns(array: JSONArray): ArrayList<String> {
        val len = array.length()
        val patterns = ArrayList<String>(len)
        if (len > 0) {
            for (i in 0 until len) {
                patterns.add(array.getString(i))
            }
        }
        return patterns
    }

    /**
     * Copies a value into the capabilities map only for keys named by a BrowserCapabilities value.
     * Keys absent from the object add no entry, and keys that match no enum value are ignored.
     */
    private fun parseBrowserCapabilities(policyObject: JSONObject): WebSaaSPolicyDocument.WebSaaSPolicy {
        val policy = WebSaaSPolicyDocument.WebSaaSPolicy()
        BrowserCapabilities.values().forEach {
            if (policyObject.has(it.key)) {
                policy.capabilities[it] = policyObject.getString(it.key)
            }
        }
        return policy
    }

    fun parsePolicies(policiesJsonArray: JSONArray): ArrayList<WebSaaSPolicyDocument.Policy> {
        val len = policiesJsonArray.length()
        val policies = ArrayList<WebSaaSPolicyDocument.Policy>(len)
        if (len > 0) {
            for (i in 0 until len) {
                val policyJObject = policiesJsonArray.getJSONObject(i)
                policies.add(parsePolicy(policyJObject))
            }
        }
        return policies
    }

    /**
     * id and name become null when absent. A missing patterns or policy key throws JSONException.
     */
    fun parsePolicy(policyJsonObject: JSONObject): WebSaaSPolicyDocument.Policy {
        val id = if (policyJsonObject.has(idKey)) policyJsonObject.getString(idKey) else null
        val name = if (policyJsonObject.has(nameKey)) policyJsonObject.getString(nameKey) else null
        val patterns = parsePatterns(policyJsonObject.getJSONArray(patternsKey))
        val policy = parseBrowserCapabilities(policyJsonObject.getJSONObject(policyKey))
        return WebSaaSPolicyDocument.Policy(id, name, patterns, policy)
    }

    fun parseSystem(systemJsonObject: JSONObject): WebSaaSPolicyDocument.System {
        // secureBrowseAddress is required, and its absence throws JSONException.
        val secureBrowseAddress = systemJsonObject.getString(secureBrowseAddressKey)
        return WebSaaSPolicyDocument.System(secureBrowseAddress)
    }
}
