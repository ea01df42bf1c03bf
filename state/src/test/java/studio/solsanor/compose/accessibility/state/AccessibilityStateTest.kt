/*
 * Checks that rememberAccessibilityState follows Robolectric's AccessibilityManager shadow while
 * composed and stops once removed. The shadow's flags are set before composition, then flipped,
 * and after each change the two state flags are read on the idle UI thread. Removing the
 * composable and changing the manager again must leave the last values in place.
 */
package studio.solsanor.compose.accessibility.state

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityStateTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun followsTheAccessibilityManager() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric's shadow lets the test switch the manager's enabled and touch exploration
        // flags at will.
        val manager = shadowOf(context.getSystemService(AccessibilityManager::class.java))
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
        lateinit var state: AccessibilityState
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) state = rememberAccessibilityState() }
        fun flags() = rule.runOnIdle { state.isAccessibilityEnabled to state.isTouchExplorationEnabled }

        assertEquals(true to true, flags())
        // Turning accessibility off must read as both flags false.
        manager.setEnabled(false)
        assertEquals(false to false, flags())
        manager.setEnabled(true)
        // Turning accessibility back on restores that flag, but touch exploration must stay false.
        assertEquals(true to false, flags())

        // Once the composable leaves, the state no longer listens to the manager.
        shown = false
        rule.waitForIdle()
        manager.setEnabled(false)
        // The manager changes, yet the flags keep their last values.
        assertEquals(true to false, flags())
    }
}
