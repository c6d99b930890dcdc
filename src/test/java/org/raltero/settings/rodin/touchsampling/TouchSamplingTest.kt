/*
 * Tests the touch sampling screen and its boot path. Picking a rate asks for confirmation, and
 * Apply writes the node that NodeTree provides, stores the rate through TouchSampling and shows a
 * toast. At boot the receiver starts TouchSamplingService, which writes the stored rate.
 */
package org.raltero.settings.rodin.touchsampling

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.BootCompletedReceiver
import org.raltero.settings.rodin.NodeTree
import org.raltero.settings.rodin.ui.XiaomiPartsTheme
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TouchSamplingTest {
    @get:Rule val nodes = NodeTree()
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val node = "/sys/devices/virtual/touch/touch_dev/bump_sample_rate"

    @Test
    fun confirmAppliesAndStoresTheRate_cancelAndTheStoredRateDoNothing() {
        // The node starts at "0", and before any choice the stored rate reads "default".
        nodes.node(node, "0")
        compose.setContent { XiaomiPartsTheme { TouchSamplingScreen(onBack = {}) } }
        compose.onNodeWithText("480 Hz").performClick()
        // Cancel leaves both the node and the stored rate untouched.
        compose.onNodeWithText("Cancel").performClick()
        assertEquals("0", nodes.read(node))
        assertEquals("default", TouchSampling.getStoredRate(app))

        compose.onNodeWithText("480 Hz").performClick()
        compose.onNodeWithText("Apply").performClick()
        // The node takes its own code, "2" in this test, while the stored rate keeps the Hz figure
        // "480".
        assertEquals("2", nodes.read(node))
        assertEquals("480", TouchSampling.getStoredRate(app))
        assertEquals("Touch sampling: 480 Hz", ShadowToast.getTextOfLatestToast())

        // The stored rate, chosen again, asks nothing.
        compose.onNodeWithText("480 Hz").performClick()
        // Choosing the rate that is already stored opens no dialog.
        compose.onNodeWithText("Apply").assertDoesNotExist()
    }

    @Test
    fun serviceStartedAtBootWritesTheStoredRate() {
        // The last entry in OPTIONS is stored before boot; the test expects it written to the node
        // as "3".
        TouchSampling.setStoredRate(app, TouchSampling.OPTIONS.last())
        nodes.node(node, "0")
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        // generateSequence stops at the first null, so first throws if no TouchSamplingService
        // start was queued.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == TouchSamplingService::class.java.name }
        // Builds the service with the very intent the receiver started it with and calls
        // startCommand with flags 0 and startId 1; the write happens during that call.
        Robolectric.buildService(TouchSamplingService::class.java, started).create().startCommand(0, 1)
        assertEquals("3", nodes.read(node))
    }
}
