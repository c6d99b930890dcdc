/*
 * Renders the CPU control screen over a temporary tree. The tree holds three cpufreq policies (0,
 * 4 and 7), online nodes for cores 1 to 7, current frequencies, the thermal boost and sconfig
 * nodes, and the power HAL frequency node. Tests drive the range slider, exact lock, governor
 * picker, core switches and restore, then read the nodes back. Nodes hold kHz, while the screen
 * shows MHz: 500000 is shown as 500 MHz. Two tests call CpuController directly, one for the
 * governor recommendation and one for the rule that resets sconfig.
 */
package org.raltero.settings.rodin.monitor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.NodeTree
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.ui.XiaomiPartsTheme
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CpuControlScreenTest {
    @get:Rule val nodes = NodeTree()
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Policies are numbered by the cluster's first core, so the three clusters are policy0,
     * policy4 and policy7.
     */
    private fun policy(p: Int, node: String) = "/sys/devices/system/cpu/cpufreq/policy$p/$node"
    private fun online(core: Int) = "/sys/devices/system/cpu/cpu$core/online"
    private val boost = "/sys/devices/virtual/thermal/thermal_message/boost"
    private val sconfig = "/sys/devices/virtual/thermal/thermal_message/sconfig"
    /**
     * Reads min, max and governor in that order. A node that does not exist reads as null.
     */
    private fun cluster(p: Int) = listOf("scaling_min_freq", "scaling_max_freq", "scaling_governor").map { nodes.read(policy(p, it)) }
    /**
     * Every cluster card repeats the same label, so index 0, 1 or 2 picks cluster 0, 4 or 7. The
     * node is scrolled into view before the click.
     */
    private fun click(id: Int, index: Int) =
        compose.onAllNodesWithText(app.getString(id))[index].performScrollTo().performClick()

    @Before
    fun setUp() {
        // Each four-item list is split into policy, min, max and governor by destructuring.
        for ((p, min, max, gov) in listOf(
            listOf("0", "500000", "1800000", "powersave"),
            listOf("4", "620000", "2500000", "conservative"),
            listOf("7", "1200000", "3000000", "sugov_ext"),
        )) {
            nodes.node(policy(p.toInt(), "scaling_min_freq"), min)
            nodes.node(policy(p.toInt(), "scaling_max_freq"), max)
            nodes.node(policy(p.toInt(), "scaling_governor"), gov)
        }
        // cpu0 gets no online node. A later test relies on that to show cpu0 is never written.
        for (c in 1..7) nodes.node(online(c), "1")
        for ((c, khz) in listOf(0 to "1100000", 4 to "2200000", 7 to "2900000")) {
            nodes.node("/sys/devices/system/cpu/cpu$c/cpufreq/scaling_cur_freq", khz)
        }
        nodes.node(boost, "0")
        nodes.node(sconfig, "0")
        // Created empty. Applying a range writes a min and max pair for all eight cores into it.
        nodes.node("/proc/powerhal_cpu_ctrl/perfserv_freq")
        compose.setContent { XiaomiPartsTheme { CpuControlScreen(onBack = {}) } }
    }

    @Test
    fun clusterCardsShowTheTree() {
        // The range row shows the requested bounds, the current row the running frequency.
        for (text in listOf("500 MHz – 1800 MHz", "620 MHz – 2500 MHz", "1200 MHz – 3000 MHz", "1100 MHz", "2200 MHz", "2900 MHz")) {
            compose.onNodeWithText(text).assertExists()
        }
        for (gov in listOf("powersave", "conservative", "sugov_ext")) compose.onNodeWithText(gov).assertExists()
    }

    @Test
    fun rangeWritesKhzAndPowerHalAndLeavesPowersave() {
        // Opens the frequency dialog of cluster 0.
        click(R.string.cpu_freq_title, 0)
        // The end thumb to step 12 of 300..2100: 1500 MHz.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        compose.onNodeWithText(app.getString(R.string.btn_apply)).performClick()

        // Min keeps 500000 and max becomes 1500000. The governor moves from powersave to
        // schedutil, the recommendation for a 1500 MHz target.
        assertEquals(listOf("500000", "1500000", "schedutil"), cluster(0))
        // One min-max pair per core, each followed by a space. Cores 0 to 3 take the new range,
        // cores 4 to 6 and core 7 take their clusters' current node values: 4 + 3 + 1 = 8 pairs.
        assertEquals(
            "500000 1500000 ".repeat(4) + "620000 2500000 ".repeat(3) + "1200000 3000000 ",
            nodes.read("/proc/powerhal_cpu_ctrl/perfserv_freq"),
        )
        // The range row on the card refreshes to the applied bounds.
        compose.onNodeWithText("500 MHz – 1500 MHz").assertExists()
    }

    @Test
    fun exactLockWritesMinEqualsMaxAndTheRecommendedGovernor() {
        // Cluster 4's dialog. The lock sets min equal to max (2500 MHz), which is at least 1960
        // MHz, so the recommended governor is performance.
        click(R.string.cpu_freq_title, 1)
        compose.onNodeWithText(app.getString(R.string.cpu_range_lock)).performClick()
        compose.onNodeWithText(app.getString(R.string.btn_apply)).performClick()

        assertEquals(listOf("2500000", "2500000", "performance"), cluster(4))
    }

    @Test
    fun recommendedGovernorFollowsTheTargetWithinTheRange() {
        // Performance cluster 400..3000: performance from 1960 MHz, powersave up to 600 MHz.
        val spec = CpuController.CLUSTERS[1]
        // Each threshold is pinned from both sides: 1960 and 1959, then 601 and 600.
        assertEquals(
            listOf("performance", "schedutil", "schedutil", "powersave"),
            listOf(1960, 1959, 601, 600).map { CpuController.getRecommendedGovernor(spec, it) },
        )
    }

    @Test
    fun chosenGovernorIsWritten() {
        // The third governor card belongs to cluster 7, so its choice is written to policy7.
        click(R.string.cpu_governor_title, 2)
        compose.onNodeWithText("performance").performClick()
        compose.onNodeWithText(app.getString(R.string.btn_apply)).performClick()

        assertEquals("performance", nodes.read(policy(7, "scaling_governor")))
    }

    @Test
    fun coreSwitchWritesOnlineButCpu0CannotBeToggled() {
        // Index 0 is cpu0, whose switch is disabled. The test relies on switch index equal to core
        // number, so index 5 is cpu5.
        val switches = compose.onAllNodes(isToggleable())
        switches[0].assertIsNotEnabled()
        switches[5].performScrollTo().performClick()

        assertEquals("0", nodes.read(online(5)))
        // No online node for cpu0 was created, and the disabled switch must not create one.
        assertNull(nodes.read(online(0)))
    }

    @Test
    fun restoreWritesTheClusterDefaultsBack() {
        // Takes core 5 offline so that restore has to bring it back to 1.
        nodes.node(online(5), "0")
        click(R.string.cpu_restore_btn, 0)
        compose.onNodeWithText(app.getString(R.string.btn_restore)).performClick()

        // Each cluster returns to its defaults: 300000 to 2100000, 400000 to 3000000 and 1000000
        // to 3250000 kHz, all with schedutil.
        assertEquals(listOf("300000", "2100000", "schedutil"), cluster(0))
        assertEquals(listOf("400000", "3000000", "schedutil"), cluster(4))
        assertEquals(listOf("1000000", "3250000", "schedutil"), cluster(7))
        assertEquals("1", nodes.read(online(5)))
        // No custom range stays stored, so re-applying at boot leaves the thermal boost alone.
        nodes.node(boost, "0")
        // Runs the boot-time reapply. Boost and sconfig both staying 0 shows that restore left no
        // custom range stored.
        CpuController.applyPersistedSettings(app)
        assertEquals(listOf("0", "0"), listOf(nodes.read(boost), nodes.read(sconfig)))
    }

    @Test
    fun restoringOneClusterResetsThermalOnlyWhenNoOtherIsCustom() {
        // With no custom range stored for any cluster, restoring cluster 7 writes sconfig to 0.
        CpuController.restoreClusterDefaults(app, CpuController.CLUSTERS[2])
        assertEquals(listOf("1000000", "3250000", "schedutil"), cluster(7))
        assertEquals("0", nodes.read(sconfig))

        // Stores a custom 500 to 1500 MHz range on cluster 0. Restoring cluster 7 afterwards must
        // leave sconfig at 6, not reset it.
        CpuController.setClusterRange(app, 0, 500, 1500)
        CpuController.restoreClusterDefaults(app, CpuController.CLUSTERS[2])
        assertEquals("6", nodes.read(sconfig))
    }
}
