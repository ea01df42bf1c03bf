/*
 * Holds the navigation back stack for composables to read; without a provider, reading it gives
 * null.
 */
package studio.solsanor.compose.navigation

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation3.runtime.NavBackStack

val LocalBackStack: ProvidableCompositionLocal<NavBackStack<LbcNavigationKey>?> = staticCompositionLocalOf { null }
