/*
 * Finds the d_2 for a DeviceInfo by trying three routes in order. First it asks the resolver cache
 * via b when f() is non-null and J() is SOURCE. Otherwise, if r() is non-null, it resolves r()
 * recursively and looks the class name up in that result's Y() scope. Failing both, it takes the
 * first fragment from packageFragmentProvider.a for fqName.d() and queries it through u0.
 */
package reflect.jvm.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.d_2
import kotlin.reflect.jvm.internal.impl.incremental.components.NoLookupLocation
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaPackageFragmentProvider
import kotlin.reflect.jvm.internal.impl.load.java.structure.LightClassOriginKind
import structure.DeviceInfo

class JavaClassDescriptorResolver(
    val packageFragmentProvider: LazyJavaPackageFragmentProvider,
    private val javaResolverCache: kotlin.reflect.jvm.internal.impl.load.java.components.d_2,
) {

    fun resolveClassDescriptor(javaClass: DeviceInfo): d_2? {
        val fqName = javaClass.f()
        if (fqName != null && javaClass.J() == LightClassOriginKind.SOURCE) {
            return  javaResolverCache.b(fqName)
        }

        val outerClass = javaClass.r()
        if (outerClass != null) {
            val outerClassDescriptor = resolveClassDescriptor(outerClass)
            val innerClassScope = outerClassDescriptor?.Y()
            val classifier = innerClassScope?.a(javaClass.name, NoLookupLocation.FROM_JAVA_LOADER)
            return classifier as? d_2
        }

        // Reached only when r() is null; without f() there is nothing left to search, so the
        // result is null.
        if (fqName == null) {
            return null
        }

        val fqParent = fqName.d()
        val packageFragments = packageFragmentProvider.a(fqParent)
        return packageFragments.firstOrNull()?.u0(javaClass)
    }
}
