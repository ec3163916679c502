/*
 * Holds the launch preference and lease settings tied to one resource key.
 */
package com.pelvaro.client.Receiver.repository.stores.documents

data class CLMetadata(val launchPreference: String,
                      val leaseSupported: Boolean,
                      val leaseType: String,
                      val leaseVersion: String,
                      val resourceKey: String)
