package com.pelvaro.client.Receiver.fcm

import org.koin.core.definition.Definition
import app.featureflag.FeatureFlags

/**
 * Provides FeatureFlags
 */
internal val FCMModuleCommonModulesClosure1x7: Definition<FeatureFlags> = {
    FeatureFlags.getInstance()
}
