/*
 * Tests ThermalService and the boot receiver. Fake usage events in the shadow UsageStatsManager
 * set the foreground app, and the service writes that app's profile to the sconfig node that
 * NodeTree provides. Advancing the main looper's clock lets the service pick up new events. The
 * boot test counts ThermalService starts in the shadow application's queue of started services.
 */
package org.raltero.settings.rodin.thermal

import android.app.Application
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.BootCompletedReceiver
import org.raltero.settings.rodin.NodeTree
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThermalServiceTest {
    @get:Rule val nodes = NodeTree()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val utils = ThermalUtils.getInstance(app)
    /**
     * NodeTree supplies this sysfs path; the service writes the profile number here as text.
     */
    private val sconfig = "/sys/devices/virtual/thermal/thermal_message/sconfig"

    /**
     * Each event is stamped ago milliseconds before now, so a smaller ago sorts later: 3000, then
     * 2000, then 1000, then 500.
     */
    private fun event(pkg: String, type: Int, ago: Long) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis() - ago, type)

    /**
     * Drains the whole queue of started services and counts only the ThermalService intents, so a
     * later call sees only starts made after this one.
     */
    private fun startedThermalServices(): Int {
        var count = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return count
            if (intent.component?.className == ThermalService::class.java.name) count++
        }
    }

    @Test
    fun writesTheForegroundAppsProfileAndTheDefaultForAnotherApp() {
        nodes.node(sconfig)
        utils.setProfile("com.example.game", 6)
        event("com.example.game", Event.ACTIVITY_RESUMED, 3000)
        val service = Robolectric.buildService(ThermalService::class.java).create()
        // Runs the work the service posted to the main looper when it was created.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("6", nodes.read(sconfig))

        // Only a resumed activity moves the foreground.
        event("com.example.mail", Event.ACTIVITY_PAUSED, 2000)
        // A paused event for another app leaves the game's profile in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("6", nodes.read(sconfig))

        event("com.example.mail", Event.ACTIVITY_RESUMED, 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Mail has no stored profile, so the default 0 is written.
        assertEquals("0", nodes.read(sconfig))

        // Once destroyed, the service follows the foreground no more.
        service.destroy()
        event("com.example.game", Event.ACTIVITY_RESUMED, 500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After destroy, a newer resume of the game no longer brings back its 6.
        assertEquals("0", nodes.read(sconfig))
    }

    @Test
    fun bootStartsTheServiceOnlyWhenEnabled() {
        val boot = Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        BootCompletedReceiver().onReceive(app, boot)
        // With the thermal feature still disabled, boot starts no ThermalService.
        assertEquals(0, startedThermalServices())

        utils.enabled = true
        // Drains any starts made so far, so the count below sees only the receiver's.
        startedThermalServices()
        BootCompletedReceiver().onReceive(app, boot)
        assertEquals(1, startedThermalServices())
    }
}
