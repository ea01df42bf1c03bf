/*
 * Makes a top bar share its bounds across navigation transitions, fading in and out, when the host
 * provides both animation scopes.
 */
package studio.solsanor.compose.navigation.utils

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

@OptIn(ExperimentalSharedTransitionApi::class)
fun Modifier.animatedTopBarModifier(): Modifier = composed {
    val sharedTransitionScope = LocalNavHostSharedTransitionScope.current
    val animatedScope = LocalNavHostAnimatedVisibilityScope.current
    // Without either scope the modifier is returned unchanged, so the bar shows with no shared
    // transition.
    if (sharedTransitionScope == null || animatedScope == null) {
        this
    } else {
        with(sharedTransitionScope) {
            // The fixed key makes every top bar using this modifier one shared element across
            // screens.
            this@composed.sharedBounds(
                sharedContentState = rememberSharedContentState("293b1bdb-5af4-4add-9ed5-0b1a331cdcfc"),
                animatedVisibilityScope = animatedScope,
                enter = fadeIn(),
                exit = fadeOut(),
            )
        }
    }
}
