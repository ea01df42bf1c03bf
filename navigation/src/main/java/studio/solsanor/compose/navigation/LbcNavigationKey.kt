/*
 * Serializable key that wraps a destination with modal settings; the random default id makes two
 * otherwise identical keys unequal.
 */
package studio.solsanor.compose.navigation

import androidx.navigation3.runtime.NavKey
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * [LbcNavigationKey] uses a [LbcDestination] to represent a navigation key inside a stack.
 *
 * If [isModal] is true, then this [LbcDestination] will be presented at a modal scene strategy.
 */
@Serializable
data class LbcNavigationKey(
    val isModal: Boolean,
    val destination: LbcDestination<*>,
    val modalGroupId: Uuid? = null,
    val modalHeightFraction: Float = DefaultModalHeightFraction,
    val id: Uuid = Uuid.random(),
) : NavKey {
    /**
     * A key without an explicit group id uses its own id, so it forms a group of one.
     */
    internal fun resolvedModalGroupId(): Uuid = modalGroupId ?: id

    companion object {
        const val DefaultModalHeightFraction = 0.95f
    }
}
