/*
 * Tests the zram screen and ZramController. Presets and algorithms are chosen by tapping their
 * titles, and the test checks both the stored choice and the system properties. Swappiness goes to
 * /proc/sys/vm/swappiness, which NodeTree provides. The kernel's own zram state, once it is
 * readable, takes priority over the stored choice. The help dialog and the restore action are also
 * covered.
 */
package org.raltero.settings.rodin.zram

import android.os.SystemProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.NodeTree
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.ui.XiaomiPartsTheme
import org.raltero.settings.rodin.zram.ZramController.CompAlgorithm
import org.raltero.settings.rodin.zram.ZramController.ZramPreset
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ZramManagerScreenTest {
    @get:Rule val nodes = NodeTree()
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val swappiness = "/proc/sys/vm/swappiness"
    private val disksize = "/sys/block/zram0/disksize"

    private fun show() {
        // 1 GB is no preset, so the stored preset is the selected one.
        nodes.node(disksize, "1073741824")
        nodes.node(swappiness, "60")
        compose.setContent { XiaomiPartsTheme { ZramManagerScreen(onBack = {}) } }
    }

    /**
     * Scrolls first, since items below the fold cannot be clicked.
     */
    private fun click(id: Int) = compose.onNodeWithText(app.getString(id)).performScrollTo().performClick()
    private fun props(vararg keys: String) = keys.map { SystemProperties.get(it) }

    @Test
    fun presetAndAlgorithmAreStoredAndSetTheirProperties() {
        show()
        // The 4 GB preset writes 4096 MB to both the vendor and the sys size properties, and the
        // same profile tag to both the persist and the non-persist profile property.
        click(R.string.zram_preset_4gb_title)
        assertEquals(
            listOf("4096", "4096", "t1r0_25", "t1r0_25"),
            props("persist.vendor.zram_size_mb", "persist.sys.zram_size_mb", "persist.sys.rodinparts.zram_profile", "sys.rodinparts.zram_profile"),
        )
        assertEquals(ZramPreset.SIZE_4GB, ZramController.getSelectedPreset(app))

        click(R.string.zram_comp_zstd_title)
        assertEquals(listOf("zstd", "zstd"), props("persist.vendor.zram_comp_algo", "persist.sys.zram_comp_algo"))
        assertEquals(CompAlgorithm.ZSTD, ZramController.getSelectedAlgorithm(app))
        // The toast fills the title of the chosen algorithm into zram_applied_toast.
        assertEquals(app.getString(R.string.zram_applied_toast, app.getString(R.string.zram_comp_zstd_title)), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun kernelStateWinsOverTheStoredChoice() {
        // The stored choices are set while no zram node exists yet.
        ZramController.setSelectedPreset(app, ZramPreset.SIZE_16GB)
        ZramController.setSelectedAlgorithm(app, CompAlgorithm.ZSTD)
        // An unreadable disksize is no kernel state.
        assertEquals(ZramPreset.SIZE_16GB, ZramController.getSelectedPreset(app))
        // 4294967296 bytes is 4 GiB, which matches SIZE_4GB and overrides the stored 16 GB.
        nodes.node(disksize, "4294967296")
        // The bracketed entry is the active algorithm, so lz4 wins over the stored ZSTD.
        nodes.node("/sys/block/zram0/comp_algorithm", "lzo [lz4] zstd")

        assertEquals(ZramPreset.SIZE_4GB, ZramController.getSelectedPreset(app))
        assertEquals(CompAlgorithm.LZ4, ZramController.getSelectedAlgorithm(app))
    }

    @Test
    fun sliderWritesSwappiness() {
        show()
        // The only node with a SetProgress action is the swappiness slider, and it is set to 150.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }

        assertEquals("150", nodes.read(swappiness))
        // The slider's label shows the new value.
        compose.onNodeWithText("150").assertExists()
    }

    @Test
    fun swappinessIsClampedTo0Through200() {
        nodes.node(swappiness)
        // 250 is written as 200, and -5 as 0.
        ZramController.setSwappiness(app, 250)
        assertEquals("200", nodes.read(swappiness))
        ZramController.setSwappiness(app, -5)
        assertEquals("0", nodes.read(swappiness))
    }

    @Test
    fun helpOpensInADialog() {
        show()
        // Tapping the summary text opens the help dialog, and OK closes it.
        click(R.string.zram_summary)
        compose.onNodeWithText(app.getString(R.string.zram_help_swap_content)).assertExists()
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()
        compose.onNodeWithText(app.getString(R.string.zram_help_swap_content)).assertDoesNotExist()
    }

    @Test
    fun restoreSets8GbLzoRleAnd100() {
        show()
        click(R.string.zram_restore_title)
        // Restore asks for confirmation first; confirming sets the 8192 MB size, lzo-rle and
        // swappiness 100, then shows zram_restore_toast.
        compose.onNodeWithText(app.getString(R.string.common_confirm)).performClick()

        assertEquals(listOf("8192", "lzo-rle"), props("persist.vendor.zram_size_mb", "persist.vendor.zram_comp_algo"))
        assertEquals("100", nodes.read(swappiness))
        assertEquals(app.getString(R.string.zram_restore_toast), ShadowToast.getTextOfLatestToast())
    }
}
