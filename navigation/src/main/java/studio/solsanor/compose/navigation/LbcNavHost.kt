/*
 * Shows a Navigation 3 display over a back stack of LbcNavigationKey routes, drawing each route
 * either as a modal scene or as a normal screen. The back stack and modal background colour are
 * made available as composition locals to everything inside. A shared-transition layout wraps the
 * display so that normal screens can take part in shared element animations. An entry provider
 * turns each key into a NavEntry keyed by route.id, which shows route.destination with the
 * navigation helper. Decorators give each entry its own saveable state and ViewModel store.
 */
package studio.solsanor.compose.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.scene.Scene
import androidx.navigation3.ui.LocalNavAnimatedContentScope
import androidx.navigation3.ui.NavDisplay
import studio.solsanor.compose.navigation.utils.LocalModalBackgroundColor
import studio.solsanor.compose.navigation.utils.LocalNavHostAnimatedVisibilityScope
import studio.solsanor.compose.navigation.utils.LocalNavHostSharedTransitionScope
import studio.solsanor.compose.navigation.utils.normalPopTransition
import studio.solsanor.compose.navigation.utils.normalPredictivePopTransition
import studio.solsanor.compose.navigation.utils.normalPushTransition

/**
 * The default onBack pops the last key, and removeLastOrNull leaves an empty stack unchanged. The
 * default predictive pop spec ignores its Int argument.
 */
@Composable
public fun LbcNavHost(
    backStack: NavBackStack<LbcNavigationKey>,
    navigationHelper: NavigationHelper,
    modalBackgroundColor: Color,
    onBack: () -> Unit = { backStack.removeLastOrNull() },
    transitionSpec: (AnimatedContentTransitionScope<Scene<LbcNavigationKey>>) -> ContentTransform = { it.normalPushTransition() },
    popTransitionSpec: (AnimatedContentTransitionScope<Scene<LbcNavigationKey>>) -> ContentTransform = { it.normalPopTransition() },
    predictivePopTransitionSpec: (AnimatedContentTransitionScope<Scene<LbcNavigationKey>>, Int) -> ContentTransform = { it, _ ->
        it.normalPredictivePopTransition()
    },
) {
    // remember keeps one ModalSceneStrategy instance across recompositions, so NavDisplay always
    // receives the same strategy object.
    val bottomSheetStrategy = remember { ModalSceneStrategy<LbcNavigationKey>() }
    Box {
        // These locals are provided above NavDisplay, so the content of every entry can read them,
        // whether it is modal or normal.
        CompositionLocalProvider(LocalBackStack provides backStack, LocalModalBackgroundColor provides modalBackgroundColor) {
            // The receiver of this block is the SharedTransitionScope that the normal-entry branch
            // later provides as this@SharedTransitionLayout.
            SharedTransitionLayout {
                // The entry provider is remembered against navigationHelper and the
                // SharedTransitionScope receiver. The lambda is rebuilt only when one of those
                // changes, not on every recomposition.
                NavDisplay(
                    backStack = backStack,
                    onBack = onBack,
                    sceneStrategies = listOf(bottomSheetStrategy),
                    transitionSpec = transitionSpec,
                    popTransitionSpec = popTransitionSpec,
                    predictivePopTransitionSpec = predictivePopTransitionSpec,
                    entryDecorators =
                        listOf(
                            rememberSaveableStateHolderNavEntryDecorator(),
                            rememberViewModelStoreNavEntryDecorator(),
                        ),
                    entryProvider =
                        remember(navigationHelper, this) {
                            { route ->
                                if (route.isModal) {
                                    // The metadata from ModalSceneStrategy.modal, carrying
                                    // route.resolvedModalGroupId(), marks this entry for the modal
                                    // strategy. As an example of the height, take an 800dp window
                                    // with a fraction of 0.6 and a 300dp keyboard. The padding is
                                    // 800 × 0.4 = 320dp, so the box is 800 − 320 − 300 = 180dp
                                    // tall.
                                    NavEntry(
                                        key = route,
                                        contentKey = route.id,
                                        metadata = ModalSceneStrategy.modal(groupId = route.resolvedModalGroupId()),
                                        content = { _ ->
                                            // Modal height is the requested fraction of the window, minus the keyboard height
                                            val screenHeight = LocalWindowInfo.current.containerDpSize.height
                                            val padding = screenHeight * (1f - route.modalHeightFraction)
                                            val density = LocalDensity.current
                                            val keyboardHeight = with(density) { WindowInsets.ime.getBottom(density).toDp() }
                                            Box(modifier = Modifier.height(screenHeight - padding - keyboardHeight)) {
                                                // Modal content gets only the fixed-height box. It
                                                // is not given the shared-transition or
                                                // animated-visibility locals.
                                                route.destination.Present(
                                                    navigationHelper = navigationHelper,
                                                )
                                            }
                                        },
                                    )
                                } else {
                                    // Normal entries carry no metadata, so the modal strategy is
                                    // never flagged to handle them.
                                    NavEntry(
                                        key = route,
                                        contentKey = route.id,
                                        content = { _ ->
                                            CompositionLocalProvider(
                                                LocalNavHostSharedTransitionScope provides this@SharedTransitionLayout,
                                                LocalNavHostAnimatedVisibilityScope provides LocalNavAnimatedContentScope.current,
                                            ) {
                                                // Inside this provider, destinations can pair the
                                                // SharedTransitionScope with the
                                                // AnimatedContentScope of the current NavDisplay
                                                // transition to use shared element modifiers.
                                                route.destination.Present(
                                                    navigationHelper = navigationHelper,
                                                )
                                            }
                                        },
                                    )
                                }
                            }
                        },
                )
            }
        }
    }
}
