/*
 * Drives LbcNavHost through a real composition with a single destination type, Page, which shows
 * its name as a top-bar text. App builds the stack, registers Page for serialization and keeps one
 * NavigationHelper per stack, and it stores the stack and helper in fields so the tests can
 * navigate and read the stack from outside the composition. The tests cover pushing and the system
 * back button, the top-bar modifier outside the host, stack restoration after recreation, and
 * modal sheets whose inner steps stay in one group.
 */
package studio.solsanor.compose.navigation

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation3.runtime.NavBackStack
import androidx.test.espresso.Espresso
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studio.solsanor.compose.navigation.utils.animatedTopBarModifier

@Serializable
data class Page(val name: String) : LbcDestination<Unit>() {
    /**
     * Returns a fresh screen that draws only the page name with the top-bar modifier, so a test
     * can find each page by its text.
     */
    @Composable
    override fun getLbcNavigationScreen() = object : LbcNavigationScreen<Unit> {
        @Composable
        override fun Screen(navScope: Unit) = Text(name, Modifier.animatedTopBarModifier())
    }

    /**
     * Page needs nothing from the helper, so its scope is Unit.
     */
    override fun getNavScope(navigationHelper: NavigationHelper) = Unit
}

@RunWith(RobolectricTestRunner::class)
class LbcNavHostTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var helper: NavigationHelper
    private lateinit var stack: NavBackStack<LbcNavigationKey>

    @Composable
    private fun App() {
        // Page must be registered in the module, or the stack cannot be saved and restored in
        // restoresTheStackAfterRecreation.
        stack = rememberLbcNavBackStack(
            SerializersModule { polymorphic(LbcDestination::class) { subclass(Page::class) } },
            arrayOf(LbcNavigationKey(false, Page("home"))),
        )
        val context = LocalContext.current
        helper = remember(stack) { NavigationHelper(context, stack) }
        // Color.White is passed as the modal background colour.
        LbcNavHost(stack, helper, Color.White)
    }

    private fun shows(name: String) = rule.onNodeWithText(name).assertIsDisplayed()
    private fun gone(name: String) = rule.onNodeWithText(name).assertDoesNotExist()
    /**
     * Read on the idle UI thread so the stack reflects every finished navigation.
     */
    private fun names() = rule.runOnIdle { stack.map { (it.destination as Page).name } }

    @Test
    fun navigatesAndComesBack() {
        rule.setContent { App() }
        shows("home")
        rule.runOnIdle { helper.navigate(Page("next")) }
        shows("next")
        // The system back button must pop the pushed page, leaving only home composed.
        Espresso.pressBack()
        shows("home")
        gone("next")
    }

    @Test
    fun topBarShowsWithAndWithoutTheHostScopes() {
        rule.setContent {
            Column {
                // The same modifier is used outside LbcNavHost, and the bar must still be drawn
                // there.
                Text("bar", Modifier.animatedTopBarModifier())
                App()
            }
        }
        shows("bar")
        shows("home")
    }

    @Test
    fun restoresTheStackAfterRecreation() {
        val tester = StateRestorationTester(rule)
        tester.setContent { App() }
        rule.runOnIdle { helper.navigate(Page("next")) }
        // Recreation restores the saved stack through its serializers, so both pages must come
        // back with next on top.
        tester.emulateSavedInstanceStateRestore()
        assertEquals(listOf("home", "next"), names())
        shows("next")
    }

    @Test
    fun modalSheetKeepsItsGroup() {
        rule.setContent { App() }
        rule.runOnIdle { helper.modal(Page("sheet")) }
        shows("sheet")
        // The sheet is drawn over home, so both are shown at once.
        shows("home")
        // Navigating with a modal on top adds step to the sheet's group instead of pushing a plain
        // screen.
        rule.runOnIdle { helper.navigate(Page("step")) }
        shows("step")
        assertEquals(listOf("home", "sheet", "step"), names())
        // Back inside the sheet pops only the top step and leaves the sheet open.
        Espresso.pressBack()
        shows("sheet")
        assertEquals(listOf("home", "sheet"), names())
        rule.runOnIdle { helper.navigate(Page("step")) }
        shows("step")
        // Dismissing the sheet through its close control must remove the whole modal run, leaving
        // only home.
        rule.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        assertEquals(listOf("home"), names())
        gone("step")
    }
}
