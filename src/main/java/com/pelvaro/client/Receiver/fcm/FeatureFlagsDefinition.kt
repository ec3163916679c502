package com.pelvaro.client.Receiver.fcm

import org.koin.core.definition.Definition
import app.featureflag.FeatureFlags

/**
 * Provides FeatureFlags
 */
internal val FeatureFlagsDefinition: Definition<FeatureFlags> = {
    FeatureFlags.getInstance()
}
