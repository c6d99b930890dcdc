/*
 * Checks the quick-settings tile. Listening fills its label and subtitle from the app's strings,
 * and a click hands the system's quick-settings service a pending intent for the main activity.
 */
package org.raltero.settings.rodin

import android.app.PendingIntent
import android.os.IBinder
import android.service.quicksettings.IQSService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class XiaomiPartsTileServiceTest {
    /**
     * setupService creates the tile service through its lifecycle, so qsTile and getString are
     * usable in each test.
     */
    private val tile = Robolectric.setupService(XiaomiPartsTileService::class.java)

    @Test
    fun listeningSetsLabelAndSubtitleFromTheAppStrings() {
        tile.onStartListening()
        assertEquals(tile.getString(R.string.xiaomi_parts_title), tile.qsTile.label)
        assertEquals(tile.getString(R.string.xiaomi_parts_summary), tile.qsTile.subtitle)
    }

    @Test
    fun clickOpensTheActivity() {
        // The system's quick-settings service receives the pending intent to start.
        var started: PendingIntent? = null
        // Swaps the tile's private mService for an IQSService that only records the pending
        // intent. This lets the test inspect what onClick asks the system to start.
        ReflectionHelpers.setField(tile, "mService", object : IQSService.Default() {
            override fun startActivity(token: IBinder?, pendingIntent: PendingIntent?) {
                started = pendingIntent
            }
        })
        tile.onClick()
        // The pending intent's shadow exposes the intent it wraps, and its component must be the
        // main activity.
        assertEquals(
            XiaomiPartsActivity::class.java.name,
            shadowOf(started).savedIntent.component!!.className,
        )
    }
}
