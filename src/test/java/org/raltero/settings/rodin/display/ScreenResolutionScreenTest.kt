/*
 * Opens the screen-resolution page from the home screen. It checks that modes sharing a size form
 * one row, that the current size is selected, and that a tap on another row selects it. The tap
 * must also set the display's user-preferred mode and toast the new size. PreferredModeShadow
 * stores the mode set through DisplayManagerGlobal, so the test can read it back through
 * DisplayManager.
 */
package org.raltero.settings.rodin.display

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.view.Display
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.NodeTree
import org.raltero.settings.rodin.XiaomiPartsActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowDisplayManagerGlobal
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp", shadows = [ScreenResolutionScreenTest.PreferredModeShadow::class])
class ScreenResolutionScreenTest {
    @get:Rule(order = 0) val nodes = NodeTree()
    /**
     * Order 1 launches the full activity after NodeTree has set the node root.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<XiaomiPartsActivity>()

    /** Robolectric's display service drops the user-preferred mode; this one keeps it. */
    @Implements(DisplayManagerGlobal::class, isInAndroidSdk = false)
    class PreferredModeShadow : ShadowDisplayManagerGlobal() {
        // Holds one mode per shadow. It is null until the screen sets one, so a read before any
        // choice returns null.
        private var preferred: Display.Mode? = null

        @Implementation
        fun setUserPreferredDisplayMode(displayId: Int, mode: Display.Mode?) {
            // displayId is ignored, so the one stored mode answers for every display.
            preferred = mode
        }

        @Implementation
        fun getUserPreferredDisplayMode(displayId: Int): Display.Mode? = preferred
    }

    @Test
    fun listsEachResolutionOnceMarksCurrentAndAppliesTheChosenOne() {
        val displayManager = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(DisplayManager::class.java)!!
        val current = displayManager.getDisplay(Display.DEFAULT_DISPLAY).mode
        // Offsets the ids from the current mode's id so the two new modes never collide with it.
        // Every mode gets 1080 x 2400 and only the rate differs.
        fun mode(id: Int, rate: Float) = ShadowDisplayManager.ModeBuilder.modeBuilder(current.modeId + id)
            .setWidth(1080).setHeight(2400).setRefreshRate(rate).build()
        // Two modes share 1080 x 2400 and differ only in refresh rate: one row.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current, mode(1, 60f), mode(2, 120f))
        // Reaches the page through the home row, so the screen runs inside the real activity and
        // its navigation.
        compose.onNodeWithText("Screen resolution").performClick()

        // Row labels are the physical width and height joined by ×, taken here from the current
        // mode.
        val currentRow = compose.onNodeWithText("${current.physicalWidth} × ${current.physicalHeight}")
        val otherRow = compose.onNodeWithText("1080 × 2400")
        currentRow.assertIsSelected()
        // assertIsNotSelected returns the same node, so the click chains onto the 1080 × 2400 row.
        otherRow.assertIsNotSelected().performClick()

        otherRow.assertIsSelected()
        currentRow.assertIsNotSelected()
        // The non-null assertion holds only if the screen called setUserPreferredDisplayMode,
        // which the shadow recorded.
        val preferred = displayManager.globalUserPreferredDisplayMode!!
        // Of the two modes in the 1080 × 2400 row, the 60 Hz one, listed first above, is the one
        // expected to be applied.
        assertEquals(Triple(1080, 2400, 60f), Triple(preferred.physicalWidth, preferred.physicalHeight, preferred.refreshRate))
        assertEquals("Resolution set to 1080 × 2400", ShadowToast.getTextOfLatestToast())
    }
}
