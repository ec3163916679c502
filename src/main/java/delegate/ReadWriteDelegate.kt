package delegate

import kotlin.reflect.KProperty

/**
 * Implemented by delegates used with Kotlin's by syntax; the operator signatures must match
 * exactly.
 */
interface ReadWriteDelegate<T, V> {
    // a generic interface for delegates with read/write support
    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
    operator fun getValue(thisRef: T, property: KProperty<*>): V
}
