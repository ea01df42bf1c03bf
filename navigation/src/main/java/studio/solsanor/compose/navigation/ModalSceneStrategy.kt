/*
 * Builds a modal overlay scene for the top of the navigation stack. It takes the trailing run of
 * entries that carry modal metadata with the same group id and shows them over the earlier
 * entries. When there is no such run, or nothing sits below it, it returns null so another
 * strategy renders the stack. The companion's modal() helper builds the metadata an entry needs
 * for this strategy to pick it up.
 */
package studio.solsanor.compose.navigation

import androidx.compose.material3.ModalBottomSheetProperties
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavMetadataKey
import androidx.navigation3.runtime.get
import androidx.navigation3.runtime.metadata
import androidx.navigation3.scene.Scene
import androidx.navigation3.scene.SceneStrategy
import androidx.navigation3.scene.SceneStrategyScope
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * A SceneStrategy that wraps entries decorated with [modal] in a modal that
 * handles adaptations for displaying as a modal overlay.
 *
 * Alternatively the [ModalKey] can also be used directly for more complex use-cases
 */
class ModalSceneStrategy<T : Any> : SceneStrategy<T> {
    @OptIn(ExperimentalUuidApi::class)
    override fun SceneStrategyScope<T>.calculateScene(entries: List<NavEntry<T>>): Scene<T>? {
        val lastEntry = entries.lastOrNull() ?: return null
        // The top entry needs both keys: modal properties without a group id also give null.
        val bottomSheetProperties = lastEntry.metadata[ModalKey] ?: return null
        val currentBottomSheetGroupId = lastEntry.metadata[ModalGroupIdKey] ?: return null

        // First entry of the trailing run of modal entries that share the current group id
        val bottomSheetStartIndex = entries.indexOfLast {
            // True for entries outside the run. The last such index plus one is where the run
            // starts. Example: [A, M1(g), M2(g)] gives 0 + 1 = 1. An earlier entry with group g,
            // cut off by another entry, is not part of the run.
            !(it.metadata[ModalKey] != null && it.metadata[ModalGroupIdKey] == currentBottomSheetGroupId)
        } + 1

        val bottomSheetEntries = entries.drop(bottomSheetStartIndex)
        val baseEntries = entries.take(bottomSheetStartIndex)

        // If every entry is in the run, indexOfLast gives -1 and the start is 0, so nothing is
        // left to overlay.
        return if (baseEntries.isEmpty()) {
            null
        } else {
            // The backgroundEntries is all the base entries and potentially all but the last
            // bottom sheet entry to make sure that the UI does not change when a new bottom sheet
            // is added. This allows the previous bottom sheet to remain on screen.
            val backgroundEntries = if (bottomSheetEntries.size > 1) {
                // Example: base [A] and sheets [M1, M2] give background [A, M1].
                baseEntries + bottomSheetEntries.dropLast(1)
            } else {
                baseEntries
            }

            // The scene key is the content key of the run's first entry, so it does not change
            // while more entries are pushed onto the same group.
            ModalScene(
                key = bottomSheetEntries.first().contentKey,
                previousEntries = backgroundEntries,
                overlaidEntries = baseEntries,
                entries = bottomSheetEntries,
                properties = bottomSheetProperties,
                onBack = {
                    repeat(bottomSheetEntries.size) {
                        // Calls the back callback once per entry in the run, so dismissing removes
                        // the whole group.
                        onBack()
                    }
                },
                onBackWithModalGroupId = onBack,
            )
        }
    }

    companion object {
        /**
         * Metadata keys that calculateScene reads: the sheet properties and the group id of the
         * run.
         */
        object ModalKey : NavMetadataKey<ModalBottomSheetProperties>
        object ModalGroupIdKey : NavMetadataKey<Uuid>

        /**
         * By default the sheet itself does not dismiss on back press.
         */
        private val DefaultBottomSheetProperties = ModalBottomSheetProperties(shouldDismissOnBackPress = false)

        /**
         * Helper function for a [NavEntry] indicate that this content should be added to the
         * [androidx.compose.material3.ModalBottomSheet]
         *
         * @param modalBottomSheetProperties properties that should be passed to the bottom sheet.
         */
        @OptIn(ExperimentalUuidApi::class)
        fun modal(
            groupId: Uuid,
            modalBottomSheetProperties: ModalBottomSheetProperties = DefaultBottomSheetProperties,
        ): Map<String, Any> =
            metadata {
                /**
                 * Both keys are set, because calculateScene ignores an entry that lacks either
                 * one.
                 */
                put(ModalKey, modalBottomSheetProperties)
                put(ModalGroupIdKey, groupId)
            }
    }
}
