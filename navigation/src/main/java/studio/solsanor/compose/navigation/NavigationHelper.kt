/*
 * Changes a back stack of LbcNavigationKey entries: it pops toward a target, or pushes regular or
 * modal destinations. navigate and modal first apply the optional popupTo. They then read the new
 * top entry to choose the modal flag, group id and height fraction. A push from inside a modal
 * stays in that modal's group, while modal always starts a new group.
 */
package studio.solsanor.compose.navigation

import android.content.Context
import androidx.navigation3.runtime.NavBackStack
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

class NavigationHelper(
    private val parentContext: Context,
    private val backStack: NavBackStack<LbcNavigationKey>,
) {
    val context: Context
        get() = parentContext

    fun popBackStack(popupTo: PopUpTo? = null) {
        when (popupTo) {
            is PopUpTo.Class -> {
                // If no entry matches, nothing is popped and the stack stays as it was.
                if (backStack.any { it.destination::class == popupTo.clazz }) {
                    // Pops until the top entry's class matches, which stops at the match nearest
                    // the top.
                    while (backStack.lastOrNull()?.destination?.let { it::class != popupTo.clazz } == true) {
                        backStack.removeLastOrNull()
                    }
                    if (popupTo.inclusive) {
                        backStack.removeLastOrNull()
                    }
                    return
                }
            }
            is PopUpTo.Instance -> {
                // Matching uses the destination's equals.
                if (backStack.any { it.destination == popupTo.destination }) {
                    while (backStack.lastOrNull()?.destination?.let { it != popupTo.destination } == true) {
                        backStack.removeLastOrNull()
                    }
                    if (popupTo.inclusive) {
                        backStack.removeLastOrNull()
                    }
                    return
                }
            }
            is PopUpTo.Root -> {
                if (popupTo.inclusive) {
                    // An inclusive root pop empties the stack completely.
                    backStack.clear()
                } else if (backStack.size > 1) {
                    // Keeps only the first entry. Example: size 4 removes indices 1 to 3.
                    backStack.subList(1, backStack.size).clear()
                }
                return
            }
            null -> {
                // With no target, pops one entry. An empty stack is left unchanged.
                backStack.removeLastOrNull()
            }
        }
    }

    fun popAllModals() {
        // Removes only the modal entries at the top and stops at the first non-modal one.
        while (backStack.lastOrNull()?.isModal == true) {
            backStack.removeLastOrNull()
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    fun navigate(
        lbcDestination: LbcDestination<*>,
        popupTo: PopUpTo? = null,
    ) {
        // Popping runs before the top entry is read, so the pushed entry inherits its modal state
        // from the stack after the pop.
        popupTo?.let(this::popBackStack)
        val currentScreen = backStack.lastOrNull()
        if (currentScreen?.isModal == true) {
            /**
             * We stay in the same modal group and keep its height fraction
             */
            backStack.add(
                LbcNavigationKey(
                    true,
                    lbcDestination,
                    currentScreen.resolvedModalGroupId(),
                    currentScreen.modalHeightFraction,
                ),
            )
        } else {
            backStack.add(LbcNavigationKey(false, lbcDestination))
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    fun modal(
        lbcDestination: LbcDestination<*>,
        popupTo: PopUpTo? = null,
    ) {
        popupTo?.let(this::popBackStack)
        val currentScreen = backStack.lastOrNull()
        backStack.add(
            LbcNavigationKey(
                true,
                lbcDestination,
                Uuid.random(),
                if (currentScreen?.isModal == true) {
                    // Each nested modal is 0.03 shorter. Example: 0.95 becomes 0.92, then 0.89.
                    currentScreen.modalHeightFraction - 0.03f
                } else {
                    // A modal opened from a non-modal screen, or on an empty stack, starts at
                    // 0.95.
                    LbcNavigationKey.DefaultModalHeightFraction
                },
            ),
        )
    }
}
