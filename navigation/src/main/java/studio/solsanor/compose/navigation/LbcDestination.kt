/*
 * Serializable base for destinations that render themselves: Present asks the subclass for its
 * screen and for a scope built from the given NavigationHelper, then draws the screen with that
 * scope. Subclasses supply only these two pieces.
 */
package studio.solsanor.compose.navigation

import androidx.compose.runtime.Composable
import kotlinx.serialization.Serializable

/**
 * [LbcDestination] gathers everything needed to represent a navigation destination inside a stack.
 *
 * It serializes all needed data and provide [LbcNavigationScreen] that will present the screen destination.
 *
 */
@Serializable
abstract class LbcDestination<NavScope> {
    /**
     * The screen representation of [LbcDestination].
     */
    @Composable
    abstract fun getLbcNavigationScreen(): LbcNavigationScreen<NavScope>

    /**
     * Provide the lambdas scope for the given [NavigationHelper] for [getLbcNavigationScreen]
     */
    abstract fun getNavScope(navigationHelper: NavigationHelper): NavScope

    /**
     * Present the destination.
     */
    @Composable
    fun Present(navigationHelper: NavigationHelper) {
        // Fetched during composition because getLbcNavigationScreen is itself composable.
        val screen = getLbcNavigationScreen()
        // Not remembered, so a new scope is built on every recomposition of Present.
        val navScope = getNavScope(navigationHelper)
        screen.Screen(navScope)
    }
}
