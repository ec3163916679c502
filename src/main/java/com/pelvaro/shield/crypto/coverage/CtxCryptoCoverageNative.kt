/*
 * Runs the native unit tests and decodes their output bytes as a string. The coverage variant must
 * initialize native coverage before the tests and write it after them.
 */
package com.pelvaro.shield.crypto.coverage

import android.content.Context

class CtxCryptoCoverageNative {
    companion object {
        external fun startGoogleTestsNative(ctx: Context):ByteArray
        external fun initializeNativeCodeCoverage()
        external fun writeCoverage()

        fun startUnitTestsWithCoverage(ctx: Context):String {
            initializeNativeCodeCoverage()
            val bytesBuf =startGoogleTestsNative(ctx)
            writeCoverage()
            return String(bytesBuf)
        }

        fun startUnitTestsWithOutCoverage(ctx: Context):String {
            val bytesBuf =startGoogleTestsNative(ctx)
            return String(bytesBuf)
        }
    }


}
