// Stand-in for the Kotlin helpers of navigation-fragment-ktx 2.3.5 that the logger and settings screens call
// (the registry here serves navigation-fragment but not its -ktx artifact); they hand on to the
// served NavHostFragment, fragment-ktx and navigation-common-ktx.
package androidx.navigation.fragment

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgs
import androidx.navigation.NavArgsLazy
import androidx.navigation.NavController

/** The NavController of the navigation host that holds this fragment. */
fun Fragment.findNavController(): NavController = NavHostFragment.findNavController(this)

/** A view model kept by the back stack entry of the navigation graph navGraphId, so the graph's screens share it. */
inline fun <reified VM : ViewModel> Fragment.navGraphViewModels(
    @IdRes navGraphId: Int,
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> {
    val entry by lazy { findNavController().getBackStackEntry(navGraphId) }
    return createViewModelLazy(VM::class, { entry.viewModelStore }, factoryProducer ?: { entry.defaultViewModelProviderFactory })
}

/** The destination's arguments of this fragment, read (through Args.fromBundle) from its arguments bundle on first use. */
inline fun <reified Args : NavArgs> Fragment.navArgs(): NavArgsLazy<Args> =
    NavArgsLazy(Args::class) { arguments ?: throw IllegalStateException("Fragment $this has null arguments") }
