package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.common.PendoFeatureCache
import com.pelvaro.client.Receiver.common.PendoSdkHelper
import org.koin.core.definition.Definition

/**
 * Provides PendoFeatureCache
 */
internal val PendoFeatureCacheDefinition: Definition<PendoFeatureCache> = {
    PendoSdkHelper()
}
