package com.pelvaro.client.Receiver.logger.views

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavBackStackEntry
import kotlin.reflect.KProperty

/**
 * Supplies the view-model store of the lazily resolved back-stack entry, so the entry is looked up
 * only when a store is first needed.
 */
class NavGraphViewModelStoreProducer(private val backStackEntry: Lazy<NavBackStackEntry>, private val backStackEntryMetadata: KProperty<*>?) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return backStackEntry.value.viewModelStore
    }

}
