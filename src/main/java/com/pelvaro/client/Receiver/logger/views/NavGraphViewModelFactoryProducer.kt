package com.pelvaro.client.Receiver.logger.views

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import kotlin.reflect.KProperty

/**
 * Chooses the view-model factory, preferring a caller-supplied producer over the back-stack
 * entry's default factory.
 */
class NavGraphViewModelFactoryProducer(private val factoryProducer: (() -> ViewModelProvider.Factory?)?, private val backStackEntry: Lazy<NavBackStackEntry>, private val backStackEntryMetadata: KProperty<*>?) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Falls back to the entry's default factory when no producer is given or the producer
        // returns null.
        return factoryProducer?.invoke() ?: backStackEntry.value.defaultViewModelProviderFactory
    }
}
