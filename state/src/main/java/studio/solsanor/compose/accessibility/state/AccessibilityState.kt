/*
 * Exposes the system accessibility and touch-exploration flags as Compose state, so readers
 * recompose when the system reports a change. AccessibilityState reads the flags and registers a
 * listener at construction, and rememberAccessibilityState unregisters that listener when the
 * state leaves composition.
 */
package studio.solsanor.compose.accessibility.state

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Stable
public class AccessibilityState(private val accessibilityManager: AccessibilityManager?) {
    public var isAccessibilityEnabled: Boolean by mutableStateOf(accessibilityManager?.isEnabled ?: false)
        private set

    /**
     * Touch exploration counts only when accessibility itself is enabled, so it starts false if
     * either flag is off.
     */
    public var isTouchExplorationEnabled: Boolean by mutableStateOf(
        accessibilityManager?.let { it.isEnabled && it.isTouchExplorationEnabled } ?: false,
    )
        private set

    private val listener: AccessibilityManager.AccessibilityStateChangeListener

    init {
        listener = AccessibilityManager.AccessibilityStateChangeListener { enabled ->
            if (isAccessibilityEnabled != enabled) {
                isAccessibilityEnabled = enabled
            }
            // This holds only while touch exploration is on and the callback reports false, so the
            // listener can turn the flag off but never on.
            if (isTouchExplorationEnabled != enabled && isTouchExplorationEnabled) {
                isTouchExplorationEnabled = enabled && isTouchExplorationEnabled
            }
        }
        accessibilityManager?.addAccessibilityStateChangeListener(listener)
    }

    internal fun removeListener() {
        accessibilityManager?.removeAccessibilityStateChangeListener(listener)
    }
}

@Composable
public fun rememberAccessibilityState(
    context: Context = LocalContext.current,
    accessibilityManager: AccessibilityManager? = remember {
        // A failed cast yields null, which leaves both flags false and skips listener
        // registration.
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    },
): AccessibilityState = remember {
    // remember has no keys, so the first manager is kept even if a different one is passed later.
    AccessibilityState(accessibilityManager)
}.also { state ->
    // The listener is removed when the composable leaves composition.
    DisposableEffect(state) { onDispose { state.removeListener() } }
}
