/*
 * Declares composition locals a navigation host fills in for its screens: the transition scopes
 * default to null, while the modal background colour must be provided.
 */
package studio.solsanor.compose.navigation.utils

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

@ExperimentalSharedTransitionApi
public val LocalNavHostSharedTransitionScope: ProvidableCompositionLocal<SharedTransitionScope?> =
    staticCompositionLocalOf { null }

public val LocalNavHostAnimatedVisibilityScope: ProvidableCompositionLocal<AnimatedVisibilityScope?> =
    staticCompositionLocalOf { null }

/**
 * Reading this without a provider throws, unlike the two scope locals.
 */
public val LocalModalBackgroundColor: ProvidableCompositionLocal<Color> =
    staticCompositionLocalOf { error("no modal background color provided") }
