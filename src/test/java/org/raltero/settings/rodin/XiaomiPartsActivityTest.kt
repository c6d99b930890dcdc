/*
 * Runs the main activity on a tall 400 x 1600 dp screen with an empty temporary node tree. Launch
 * shows the home screen and starts ColorService, plus ThermalService only when thermal is enabled.
 * Each home row opens its screen, and back returns home. The three diagnostics rows toast a
 * not-found text until their CIT activities are registered with the package manager, and then
 * start exactly those components.
 */
package org.raltero.settings.rodin

import android.content.ComponentName
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.display.ColorService
import org.raltero.settings.rodin.thermal.ThermalService
import org.raltero.settings.rodin.thermal.ThermalUtils
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class XiaomiPartsActivityTest {
    /**
     * Order 0 sets the node root before the compose rule, at order 1, launches the activity.
     */
    @get:Rule(order = 0) val nodes = NodeTree()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<XiaomiPartsActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<XiaomiPartsApp>()
    private fun text(id: Int) = app.getString(id)
    /**
     * Collects a list rather than a set, so the order of starts and any repeated start are both
     * checked.
     */
    private fun startedServices() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    @Test
    fun startShowsHomeAndStartsColorServiceAndThermalOnlyWhenEnabled() {
        compose.onNodeWithText(text(R.string.xiaomi_parts_title)).assertIsDisplayed()
        // With thermal off, the launch starts ColorService and nothing else.
        assertEquals(listOf(ColorService::class.java.name), startedServices())

        ThermalUtils.getInstance(app).enabled = true
        // Clears the record of the first launch before a second activity is built.
        startedServices()
        // A second activity is built, set up and destroyed through Robolectric. It sees thermal
        // enabled and starts ThermalService after ColorService.
        Robolectric.buildActivity(XiaomiPartsActivity::class.java).setup().destroy()
        assertEquals(listOf(ColorService::class.java.name, ThermalService::class.java.name), startedServices())
    }

    @Test
    fun eachHomeRowOpensItsScreenAndBackReturnsHome() {
        val rows = listOf(
            R.string.cpu_title, R.string.thermal_title, R.string.gpu_title, R.string.touch_sampling_title,
            R.string.per_app_title, R.string.zram_title, R.string.screen_resolution_title,
        )
        for (row in rows) {
            compose.onNodeWithText(text(row)).performClick()
            compose.waitForIdle()
            // The diagnostics category only shows on home, so its absence proves the row navigated
            // away.
            compose.onNodeWithText(text(R.string.xiaomi_parts_category_diagnostics)).assertDoesNotExist()
            Espresso.pressBack()
            compose.waitForIdle()
            compose.onNodeWithText(text(R.string.xiaomi_parts_category_diagnostics)).assertIsDisplayed()
        }
    }

    @Test
    fun diagnosticsRowsToastWhenMissingAndStartTheirActivityWhenInstalled() {
        val rows = mapOf(
            R.string.fingerprint_calibration_title to R.string.fingerprint_calibration_not_found,
            R.string.speaker_calibration_title to R.string.speaker_calibration_not_found,
            R.string.cit_title to R.string.cit_not_found,
        )
        for ((row, notFound) in rows) {
            compose.onNodeWithText(text(row)).performClick()
            // No CIT activity resolves yet, so CitLauncher returns false and the row toasts its
            // not-found text.
            assertEquals(text(notFound), ShadowToast.getTextOfLatestToast())
        }
        // Clears recorded toasts so the assertNull at the end covers only the installed pass.
        ShadowToast.reset()
        for (activity in CIT_ACTIVITIES.values) {
            // Registers each activity so the package manager's resolveActivity finds it and the
            // launch goes ahead.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(CIT, activity))
        }
        for ((row, activity) in CIT_ACTIVITIES) {
            compose.onNodeWithText(text(row)).performClick()
            // Each row must start the component built from the CIT package and that row's activity
            // class.
            assertEquals(ComponentName(CIT, activity), shadowOf(app).nextStartedActivity.component)
        }
        assertNull(ShadowToast.getLatestToast())
    }

    private companion object {
        const val CIT = "com.miui.cit"
        /**
         * Maps each row title to the activity class it must start. The names must match the ones
         * CitLauncher builds.
         */
        val CIT_ACTIVITIES = mapOf(
            R.string.fingerprint_calibration_title to "com.miui.cit.fingerprint.FingerprintCalibrationActivity",
            R.string.speaker_calibration_title to "com.miui.cit.audio.SpeakerCalibrationActivity",
            R.string.cit_title to "com.miui.cit.home.CitHomeActivity",
        )
    }
}
