/*
 * Checks the boot receiver under Robolectric against a temporary node tree. A locked-boot
 * broadcast must start four services and write the stored CPU governor, GPU mode and swappiness
 * back to their nodes. Any other action must start nothing. Settings are stored through the
 * controllers first, and the nodes are then emptied, so the final reads can only pass if the
 * receiver writes them again.
 */
package org.raltero.settings.rodin

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.display.ColorService
import org.raltero.settings.rodin.gpu.GpuController
import org.raltero.settings.rodin.monitor.CpuController
import org.raltero.settings.rodin.profiles.PerAppProfileService
import org.raltero.settings.rodin.thermal.ThermalService
import org.raltero.settings.rodin.thermal.ThermalUtils
import org.raltero.settings.rodin.touchsampling.TouchSamplingService
import org.raltero.settings.rodin.zram.ZramController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {
    @get:Rule val nodes = NodeTree()
    private val app = ApplicationProvider.getApplicationContext<XiaomiPartsApp>()

    /**
     * Drains Robolectric's record of started services into a set of class names.
     * nextStartedService returns null once the record is empty, which ends the sequence, and each
     * call removes what it returns.
     */
    private fun startedServices() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toSet()

    @Test
    fun lockedBootStartsServicesAndReappliesStoredSettings() {
        val governor = "/sys/devices/system/cpu/cpufreq/policy4/scaling_governor"
        val gpuMax = "/sys/class/devfreq/13000000.mali/max_freq"
        val swappiness = "/proc/sys/vm/swappiness"
        // Creates the three nodes and their folders so the setters below have files to write into.
        listOf(governor, gpuMax, swappiness).forEach { nodes.node(it) }
        CpuController.setClusterGovernor(app, 4, "powersave")
        GpuController.setSelectedMode(app, GpuController.GpuMode.BATTERY_SAVER)
        ZramController.setSwappiness(app, 60)
        ThermalUtils.getInstance(app).enabled = true
        // Empties the same nodes again, so any value read at the end was written by the receiver.
        listOf(governor, gpuMax, swappiness).forEach { nodes.node(it) }
        // Discards the services started during setup so that only the receiver's starts are
        // compared.
        startedServices()

        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))

        // Thermal was enabled above, so ThermalService is expected next to the other three.
        assertEquals(
            listOf(ColorService::class, ThermalService::class, TouchSamplingService::class, PerAppProfileService::class)
                .map { it.java.name }.toSet(),
            startedServices(),
        )
        assertEquals("powersave", nodes.read(governor))
        assertEquals("598000000", nodes.read(gpuMax))
        assertEquals("60", nodes.read(swappiness))
    }

    @Test
    fun otherActionsDoNothing() {
        // Plain BOOT_COMPLETED is ignored, so nothing is queued; only the locked-boot action does
        // the work.
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }
}
