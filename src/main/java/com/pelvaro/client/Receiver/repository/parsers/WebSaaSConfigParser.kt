/*
 * Parses the configuration form of the web policy JSON. It reads the policies array and the system
 * object from inside "cfg", then builds a WebSaaSPolicyDocument that also carries the integer
 * "exp".
 */
package com.pelvaro.client.Receiver.repository.parsers

import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import org.json.JSONObject

class WebSaaSConfigParser(webSaaSDocumentString: String) : WebSaaSJsonParser() {

    private val document = webSaaSDocumentString

    private val cfgKey = "cfg"
    private val expKey = "exp"

    fun parse(): WebSaaSPolicyDocument {
        val jObject = JSONObject(document)
        val jCfg = jObject.getJSONObject(cfgKey)
        val policies = parsePolicies(jCfg.getJSONArray(policiesKey))
        val system = parseSystem(jCfg.getJSONObject(systemKey))
        // exp is read from the top-level object, not from inside cfg. A missing or non-integer
        // value throws JSONException.
        val exp = jObject.getInt(expKey)
        return WebSaaSPolicyDocument(policies, system, exp)
    }
}
