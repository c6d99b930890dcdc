/*
 * Renders the GPU profiles screen by itself in the app theme, over empty min_freq, max_freq and
 * governor nodes. Picking each mode must write its minimum, maximum and governor, store it as the
 * selected mode and toast its title. Restore, once confirmed, must return to Stock Balanced.
 */
package org.raltero.settings.rodin.gpu

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.NodeTree
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.gpu.GpuController.GpuMode
import org.raltero.settings.rodin.ui.XiaomiPartsTheme
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GpuProfilesScreenTest {
    @get:Rule val nodes = NodeTree()
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The order min, max, governor matters: assertApplied compares these nodes position by
     * position with a mode's fields.
     */
    private val devfreq = listOf("min_freq", "max_freq", "governor").map { "/sys/class/devfreq/13000000.mali/$it" }

    @Before
    fun setUp() {
        // The nodes exist, empty, before the screen composes and writes them.
        devfreq.forEach { nodes.node(it) }
        compose.setContent { XiaomiPartsTheme { GpuProfilesScreen(onBack = {}) } }
    }

    private fun assertApplied(mode: GpuMode) {
        // Frequencies are written as the plain decimal Hz values of the mode, and the governor as
        // its name.
        assertEquals(listOf("${mode.minFreqHz}", "${mode.maxFreqHz}", mode.governor), devfreq.map { nodes.read(it) })
        assertEquals(mode, GpuController.getSelectedMode(app))
    }

    @Test
    fun eachModeWritesItsNodesAndIsStored() {
        // Modes are clicked in declaration order, and each overwrites the previous one's nodes and
        // stored choice.
        for (mode in GpuMode.entries) {
            compose.onNodeWithText(app.getString(mode.titleRes)).performClick()
            assertApplied(mode)
            assertEquals(app.getString(R.string.profile_toast_gpu, app.getString(mode.titleRes)), ShadowToast.getTextOfLatestToast())
        }
        // Battery Saver, the last one: max 598000000, governor powersave.
        assertEquals("598000000", nodes.read(devfreq[1]))
    }

    @Test
    fun restoreAsksThenReturnsToStockBalanced() {
        compose.onNodeWithText(app.getString(R.string.gpu_mode_battery_title)).performClick()
        // The card is scrolled into view first. This click only opens the confirmation, so the
        // Battery Saver values must still be in place afterwards.
        compose.onNodeWithText(app.getString(R.string.gpu_restore_card_title)).performScrollTo().performClick()
        assertApplied(GpuMode.BATTERY_SAVER)
        // Confirming with the Restore button is what writes Stock Balanced.
        compose.onNodeWithText(app.getString(R.string.restore)).performClick()

        assertApplied(GpuMode.STOCK_BALANCED)
    }
}
