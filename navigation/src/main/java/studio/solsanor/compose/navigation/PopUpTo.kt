package studio.solsanor.compose.navigation

import kotlin.reflect.KClass

/**
 * A type representing a goal to specify how far to pop back through the navigation backstack when use back navigation
 */
sealed interface PopUpTo {
    /**
     * Pop up to any destination of a given [clazz].
     * @param clazz the [LbcDestination] class to pop to
     * @param inclusive true if the given destination should also be popped from backstack
     */
    data class Class(val clazz: KClass<out LbcDestination<*>>, override val inclusive: Boolean = false) : PopUpTo

    /**
     * Pop up to a specific [LbcDestination] instance.
     * @param destination the [LbcDestination] instance to pop to
     * @param inclusive true if the given destination should also be popped from backstack
     */
    data class Instance(val destination: LbcDestination<*>, override val inclusive: Boolean = false) : PopUpTo

    /**
     * Pop up to the root destination
     * @param inclusive true if the given destination should also be popped from backstack
     */
    data class Root(override val inclusive: Boolean = true) : PopUpTo

    /**
     * true if the given destination should also be popped from backstack
     */
    val inclusive: Boolean
}
