/*
 * Holds settings for bypassing authentication on cached resources, resource lease validity and
 * cleanup, and telemetry launch timing.
 */
package com.pelvaro.client.Receiver.repository.stores.documents

/**
 * The Days and Mins suffixes name the units of the Int fields, and nothing here checks their
 * ranges.
 */
data class Properties(val bypassAuthForCachedResources: Boolean,
                      val deleteResourceLeasesOnLogOff: Boolean,
                      val resourceLeaseValidityPeriodInDays: Int,
                      val resourceLeasingEnabled : Boolean,
                      val alwaysBypassAuthForCachedResources : Boolean,
                      val telemetryHeadlessLaunchEnabled : Boolean,
                      val telemetryLaunchShadowDelayMins : Int,
                      val telemetryLaunchMinTimeIntervalMins : Int)
