/*
 * Checks NavigationHelper's stack edits directly on a bare NavBackStack, with no composition. Each
 * popBackStack case refills the same stack of a, Other, b and c, so every PopUpTo variant is
 * measured from the same start, and names turns the stack into readable strings. The other tests
 * check that popAllModals stops at the first plain screen and that modal, navigate and PopUpTo set
 * the modal flag, group id and height fraction of each key.
 */
package studio.solsanor.compose.navigation

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavBackStack
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A second destination type, so PopUpTo.Class has a class to look for that differs from Page.
 */
@Serializable
data object Other : LbcDestination<Unit>() {
    @Composable
    override fun getLbcNavigationScreen() = object : LbcNavigationScreen<Unit> {
        @Composable
        override fun Screen(navScope: Unit) = Unit
    }

    override fun getNavScope(navigationHelper: NavigationHelper) = Unit
}

@RunWith(RobolectricTestRunner::class)
class NavigationHelperTest {
    private val stack = NavBackStack<LbcNavigationKey>()
    private val helper = NavigationHelper(ApplicationProvider.getApplicationContext(), stack)

    private fun fill(vararg keys: LbcNavigationKey) = stack.run { clear(); addAll(keys) }
    /**
     * Any key that is not a Page reads as other.
     */
    private fun names() = stack.map { (it.destination as? Page)?.name ?: "other" }
    private fun page(name: String, modal: Boolean = false) = LbcNavigationKey(modal, Page(name))
    private fun popsTo(popUpTo: PopUpTo?): List<String> {
        // Four entries with Other second, so popping to it by class or by instance can keep or
        // drop it.
        fill(page("a"), LbcNavigationKey(false, Other), page("b"), page("c"))
        helper.popBackStack(popUpTo)
        return names()
    }

    @Test
    fun popBackStackStopsAtItsTarget() {
        // With no target, only the top entry c is popped.
        assertEquals(listOf("a", "other", "b"), popsTo(null))
        assertEquals(listOf("a", "other"), popsTo(PopUpTo.Class(Other::class)))
        assertEquals(listOf("a"), popsTo(PopUpTo.Class(Other::class, inclusive = true)))
        assertEquals(listOf("a", "other", "b"), popsTo(PopUpTo.Instance(Page("b"))))
        assertEquals(listOf("a", "other"), popsTo(PopUpTo.Instance(Page("b"), inclusive = true)))
        // A target that is not on the stack pops nothing at all, even with inclusive set.
        assertEquals(listOf("a", "other", "b", "c"), popsTo(PopUpTo.Instance(Page("z"), inclusive = true)))
        assertEquals(listOf("a"), popsTo(PopUpTo.Root(inclusive = false)))
        // Root is inclusive by default and empties the stack, and popping an empty stack must
        // leave it empty without throwing.
        assertEquals(emptyList<String>(), popsTo(PopUpTo.Root()))
        helper.popBackStack()
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun popAllModalsStopsAtTheFirstScreen() {
        // Popping stops at a, the first non-modal entry from the top, so the modal x beneath it
        // stays.
        fill(page("x", modal = true), page("a"), page("m1", modal = true), page("m2", modal = true))
        helper.popAllModals()
        assertEquals(listOf("x", "a"), names())
    }

    @Test
    fun modalsNestAndNavigateWithinTheirGroup() {
        fill(page("a"))
        helper.modal(Page("m1"))
        helper.modal(Page("m2"))
        helper.navigate(Page("m3"))
        val (m1, m2, m3) = stack.drop(1)
        // The first modal over a screen gets 0.95 of the height, a modal opened from a modal gets
        // 0.92, and navigating inside a modal keeps 0.92.
        assertEquals(listOf(0.95f, 0.92f, 0.92f), listOf(m1, m2, m3).map { it.modalHeightFraction })
        // Each modal call starts a new group, while navigate from a modal joins the top entry's
        // group and stays modal.
        assertNotEquals(m1.modalGroupId, m2.modalGroupId)
        assertEquals(m2.modalGroupId, m3.modalGroupId)
        assertEquals(true, m3.isModal)
        // Popping to a and then pushing b puts b on top of a plain screen, so b is not modal.
        helper.navigate(Page("b"), PopUpTo.Instance(Page("a")))
        assertEquals(listOf("a", "b"), names())
        assertEquals(false, stack.last().isModal)
    }
}
