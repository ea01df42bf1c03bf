package studio.solsanor.compose.navigation

import androidx.compose.runtime.Composable

/**
 * Use a [NavScope] to provide lambdas to navigate in the navigation stack.
 */
interface LbcNavigationScreen<NavScope> {
    /**
     * Basic [Composable] screen part of this navigation model.
     *
     * When implementing, you should consider creating two functions :
     *
     * * One [Composable] with a [NavScope] which convert lambdas into
     * semantic navigation operations
     * * The second being a preview that will be provided default lambdas
     *
     * Note that you won't be able to use context parameters in your [LbcNavigationScreen].
     * If you need to use context parameter, make it public and make it the single responsibility of your screen.
     */
    @Composable
    fun Screen(navScope: NavScope)
}
