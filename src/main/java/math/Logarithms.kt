/*
 * Base-2 logarithm as the natural log divided by ln 2; log2(8.0) gives 3.
 */
package math

internal class Logarithms : MathBase() {
    companion object {
        @JvmStatic
        fun log2(value: Double): Double = Math.log(value) / MathConstants.ln2
    }
}
