/*
 * Parses the plain form of the web policy JSON, where policies and system sit at the top level. It
 * uses the inherited helpers and builds a WebSaaSPolicyDocument without an "exp" value.
 */
package com.pelvaro.client.Receiver.repository.parsers

import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import org.json.JSONObject

open class WebSaaSParser(webSaaSDocumentString: String) : WebSaaSJsonParser() {

    private val document = webSaaSDocumentString

    fun parse(): WebSaaSPolicyDocument {
        val jObject = JSONObject(document)
        val policies = parsePolicies(jObject.getJSONArray(policiesKey))
        val system = parseSystem(jObject.getJSONObject(systemKey))
        return WebSaaSPolicyDocument(policies, system)
    }
}
