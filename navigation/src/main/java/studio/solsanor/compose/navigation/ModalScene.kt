/*
 * The overlay scene that ModalSceneStrategy builds: a modal bottom sheet over the overlaid entries
 * that shows the top entry of its run. A step between entries of the run slides like a screen:
 * deeper is a push, shallower a pop.
 */
package studio.solsanor.compose.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.OverlayScene
import studio.solsanor.compose.navigation.utils.LocalModalBackgroundColor
import studio.solsanor.compose.navigation.utils.normalPopTransition
import studio.solsanor.compose.navigation.utils.normalPushTransition

internal class ModalScene<T : Any>(
    override val key: Any,
    override val previousEntries: List<NavEntry<T>>,
    override val overlaidEntries: List<NavEntry<T>>,
    override val entries: List<NavEntry<T>>,
    private val properties: ModalBottomSheetProperties,
    private val onBack: () -> Unit,
    private val onBackWithModalGroupId: () -> Unit,
) : OverlayScene<T> {
    init {
        scenesByTopEntry[entries.last().contentKey] = this
    }

    override val content: @Composable () -> Unit = {
        // NavDisplay keeps showing the first scene of a key while the run grows or shrinks, so the
        // newest scene built for the run's current top entry gives the entries and callbacks.
        @Suppress("UNCHECKED_CAST")
        val scene = LocalBackStack.current
            ?.lastOrNull { scenesByTopEntry[it.id]?.key == key }
            ?.let { scenesByTopEntry[it.id] as ModalScene<T> }
            ?: this
        DisposableEffect(key) {
            onDispose { scenesByTopEntry.values.removeAll { it.key == key } }
        }
        ModalBottomSheet(
            onDismissRequest = scene.onBack,
            properties = properties,
            containerColor = LocalModalBackgroundColor.current,
            dragHandle = modalSpacerContent,
        ) {
            // The sheet is a window of its own, so back presses reach this handler while it shows.
            BackHandler(onBack = scene.onBackWithModalGroupId)
            AnimatedContent(
                targetState = BottomSheetContentState(scene.entries.last(), scene.entries.size),
                contentKey = { it.entry.contentKey },
                transitionSpec = {
                    if (targetState.depth > initialState.depth) normalPushTransition() else normalPopTransition()
                },
            ) { it.entry.Content() }
        }
    }

    private companion object {
        val scenesByTopEntry = mutableMapOf<Any, ModalScene<*>>()
    }
}
