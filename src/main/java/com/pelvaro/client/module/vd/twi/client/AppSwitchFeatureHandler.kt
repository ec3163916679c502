package com.pelvaro.client.module.vd.twi.client

/**
 * Forwards app switcher enable/disable requests to the registered seamless feature enabler
 */
object AppSwitchFeatureHandler {

  private var seamlessFeatureEnabler: SeamlessFeatureEnabler? = null

  fun disableAppSwitcher() {
    // notify the registered enabler, if any
    seamlessFeatureEnabler?.onAppSwitcherFeatureDisabled()
  }
  fun enableAppSwitcher() {
    // notify the registered enabler, if any
    seamlessFeatureEnabler?.onAppSwitchFeatureEnabled()
  }
  fun setSeamlessFeatureEnabler(seamlessFeatureEnabler: SeamlessFeatureEnabler?) {
    // Passing null unregisters the enabler, after which enable and disable calls do nothing.
    this.seamlessFeatureEnabler = seamlessFeatureEnabler
  }
}
