/*
 * The host's default transitions: a pushed screen slides in from the end over the one below, and a
 * popped screen slides out toward the end, uncovering the one below.
 */
package studio.solsanor.compose.navigation.utils

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith

fun <S> AnimatedContentTransitionScope<S>.normalPushTransition(): ContentTransform =
    slideIntoContainer(SlideDirection.Start) togetherWith ExitTransition.KeepUntilTransitionsFinished

fun <S> AnimatedContentTransitionScope<S>.normalPopTransition(): ContentTransform =
    ContentTransform(EnterTransition.None, slideOutOfContainer(SlideDirection.End), targetContentZIndex = -1f)

fun <S> AnimatedContentTransitionScope<S>.normalPredictivePopTransition(): ContentTransform = normalPopTransition()
