package com.pelvaro.client.module.vd.twi.client

/** Told when the host turns the app switcher of seamless sessions on or off. */
interface SeamlessFeatureEnabler {
  fun onAppSwitchFeatureEnabled()
  fun onAppSwitcherFeatureDisabled()
}
