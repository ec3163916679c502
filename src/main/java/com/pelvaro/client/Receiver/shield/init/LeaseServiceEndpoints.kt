/*
 * Holds a mutable map of endpoint names to URLs. getEndpoint returns null for any name not listed
 * by KnownEndpoints, even if that name was stored here.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.common.KnownEndpoints

class LeaseServiceEndpoints {
    private val endpoints = HashMap<String, String>()

    fun putEndpoint(endpointName: String, endpointUrl: String) {
        endpoints[endpointName] = endpointUrl
    }

    fun getEndpoint(endpointName: String): String? {
        return if (KnownEndpoints.getNames().contains(endpointName)) endpoints[endpointName] else null
    }

    /**
     * Returns the live map, so changes made by callers alter this object.
     */
    fun getEndpoints(): HashMap<String, String> {
        return endpoints
    }

    override fun toString(): String {
        val sb = StringBuilder("LeaseServiceEndpoints{\n")
        for ((key, value) in endpoints.entries) {
            sb.append(key).append(":").append(value).append("\n")
        }
        sb.append("}")
        return sb.toString()
    }
}
