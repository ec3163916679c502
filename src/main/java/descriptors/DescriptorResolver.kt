/*
 * Declares a lookup that turns a fully qualified name into a DescriptorHolder.
 */
package descriptors

import names.FqName

interface DescriptorResolver {
    fun resolve(fdnName: FqName):DescriptorHolder
}
