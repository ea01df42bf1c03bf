/*
 * Holds a navigation entry together with its integer stack depth.
 */
package studio.solsanor.compose.navigation

import androidx.navigation3.runtime.NavEntry

internal data class BottomSheetContentState<T : Any>(
    val entry: NavEntry<T>,
    val depth: Int,
)
