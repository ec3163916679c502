/*
 * Holds ln 2 and the spacing of doubles at 1.0, with its square and fourth roots, all computed
 * once when the object loads.
 */
package math

import kotlin.math.sqrt

internal object MathConstants {

    @JvmField
    val ln2: Double = Math.log(2.0)

    /**
     * A ULP of one.
     */
    @JvmField
    val ulpOfOne: Double

    @JvmField
    val sqrtUlp: Double

    @JvmField
    val sqrtSqrtUlp: Double

    init {
        // Math.ulp(1.0) is 2^-52, so the two roots are 2^-26 and 2^-13.
        val oneUlp = Math.ulp(1.0)
        ulpOfOne = oneUlp
        sqrtUlp = sqrt(oneUlp)
        sqrtSqrtUlp = sqrt(sqrtUlp)
    }
}
