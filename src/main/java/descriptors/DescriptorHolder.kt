/*
 * Declares a contract for objects that can report their fully qualified name.
 */
package descriptors

import names.FqName
import kotlin.reflect.jvm.internal.impl.descriptors.g0_2

interface DescriptorHolder : g0_2 {

    fun getFqName(): FqName
}
