/*
 * Registers one AMLDateParser as a Koin single, so every lookup shares the same lazily created
 * parser.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.parser.AMLDateParser
import org.koin.core.module.Module

internal object DateParserModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.single<AMLDateParser> {
            AMLDateParser()
        }
    }
}
