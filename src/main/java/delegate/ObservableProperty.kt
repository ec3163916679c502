/*
 * Holds one value behind a Kotlin read/write delegate. Subclasses can veto a write before it is
 * stored or react to it afterwards; reads just return the stored value.
 */
package delegate

import kotlin.reflect.KProperty

 abstract class ObservableProperty<V>(initialValue: V) : ReadWriteDelegate<Any?, V> {
     // observable delegate with before/after change hooks
    private var value: V = initialValue

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value
        // A false result keeps the old value and skips afterChange.
        if (!beforeChange(property, oldValue, value)) {
            return
        }

        this.value = value
        afterChange(property, oldValue, value)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return this.value
    }

    protected open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean {
        return true
    }

    protected open fun afterChange(property: KProperty<*>, oldValue: V, newValue: V) {
        // Do nothing
    }
}
