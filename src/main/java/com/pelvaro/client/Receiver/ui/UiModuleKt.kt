/*
 * Declares the Koin module that builds a new FileChooserHelper on every lookup of the
 * "handleIntentUtils" qualifier.
 */
@file:JvmName("UiModuleKt")

package com.pelvaro.client.Receiver.ui

import com.pelvaro.client.Receiver.ui.utils.FileChooserHelper
import org.koin.core.qualifier.named
import org.koin.dsl.module

val uiModule = module {

    factory(named("handleIntentUtils")) { FileChooserHelper() }
}
