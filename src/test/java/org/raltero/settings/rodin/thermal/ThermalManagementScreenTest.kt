/*
 * Robolectric tests that drive the thermal profiles screen inside XiaomiPartsActivity through
 * Compose semantics. Each test checks the results in ThermalUtils, in ThermalService.getAppList
 * and in the services the shadow application recorded as started or stopped. Apps become visible
 * by being installed as fake launchable packages in the shadow package manager. Each test opens
 * the screen from the home row before touching it. The tests cover the enable switch, adding and
 * removing per-app profiles, cancel, the disabled state and the charging banner.
 */
package org.raltero.settings.rodin.thermal

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.BatteryManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.NodeTree
import org.raltero.settings.rodin.XiaomiPartsActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThermalManagementScreenTest {
    /**
     * Order 0 makes NodeTree the outer rule, so its setup runs before the compose rule launches
     * the activity and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val nodes = NodeTree()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<XiaomiPartsActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Tests write state through this instance before opening the screen and read back what the
     * screen stored.
     */
    private val utils = ThermalUtils.getInstance(app)

    /**
     * Registers both a PackageInfo and a resolve info for the MAIN/LAUNCHER intent, so the package
     * counts as installed and launchable; the label shown on cards and searched in the sheet comes
     * from nonLocalizedLabel.
     */
    private fun install(pkg: String, label: String) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                // The activity name is built from the package, e.g. com.example.camera becomes
                // com.example.camera.Main.
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
            },
        )
    }

    // The home row opens the screen.
    private fun open() = compose.onNodeWithText("Thermal profiles").performClick()

    @Test
    fun enableSwitchStoresStateAndStartsOrStopsTheService() {
        open()
        // Drops any services started while opening, so nextStartedService below returns the one
        // started by the switch.
        shadowOf(app).clearStartedServices()
        // onNode fails when more than one node matches, so the enable switch must be the only
        // toggleable node on the screen.
        compose.onNode(isToggleable()).performClick()
        assertTrue(utils.enabled)
        // The !! fails the test if the started intent carries no explicit component.
        assertEquals(ThermalService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        compose.onNode(isToggleable()).performClick()
        assertFalse(utils.enabled)
        // Switching off stops the service, which the shadow records separately from starts.
        assertEquals(ThermalService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun addsAnAppFromTheSearchedSheetSetsAndRemovesItsProfileAndResetsAll() {
        install("com.example.camera", "Camera")
        install("com.example.maps", "Maps")
        // Enabled is set before opening, because while disabled the add action and the cards take
        // no taps.
        utils.enabled = true
        open()
        compose.onNodeWithText("No apps have a thermal profile yet.").assertExists()

        compose.onNodeWithContentDescription("Add app").performClick()
        // The upper-case query "CAM" still finds Camera while Maps disappears, so the filter
        // ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("CAM")
        compose.onNodeWithText("Maps").assertDoesNotExist()
        // Sheet rows show the package name, and tapping one picks that app.
        compose.onNodeWithText("com.example.camera").performClick()
        // Picking adds the app with the default profile and asks for its profile.
        assertEquals(listOf(AppThermalEntry("com.example.camera", "Camera", 0)), ThermalService.getAppList(app))
        // The test expects the Performance choice to be stored as profile 6.
        compose.onNodeWithText("Performance").performClick()
        compose.onNodeWithText("Apply").performClick()
        // The package name vanishing shows that the sheet closed, leaving only the card labelled
        // Camera.
        compose.onNodeWithText("com.example.camera").assertDoesNotExist()
        compose.onNodeWithText("Performance").assertExists()
        assertEquals(listOf(AppThermalEntry("com.example.camera", "Camera", 6)), ThermalService.getAppList(app))

        // The default profile removes the app's own.
        compose.onNodeWithText("Camera").performClick()
        // Choosing Default leads to the app's entry being removed rather than stored with 0.
        compose.onNodeWithText("Default").performClick()
        compose.onNodeWithText("Apply").performClick()
        compose.onNodeWithText("No apps have a thermal profile yet.").assertExists()
        assertEquals(emptyList<AppThermalEntry>(), ThermalService.getAppList(app))

        // This profile is stored behind the screen's back, yet Reset still clears it, so the reset
        // works on all stored profiles and not just the cards on display.
        utils.setProfile("com.example.maps", 6)
        compose.onNodeWithText("Reset thermal profiles").performClick()
        // Reset is the confirm button of the dialog that the row above opens.
        compose.onNodeWithText("Reset").performClick()
        compose.onNodeWithText("No apps have a thermal profile yet.").assertExists()
        assertEquals(emptyList<AppThermalEntry>(), ThermalService.getAppList(app))
    }

    @Test
    fun cancelKeepsTheStoredProfile() {
        install("com.example.camera", "Camera")
        utils.enabled = true
        utils.setProfile("com.example.camera", 6)
        open()
        compose.onNodeWithText("Camera").performClick()
        compose.onNodeWithText("Default").performClick()
        // Cancel closes the dialog without writing, so the stored 6 survives.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Apply").assertDoesNotExist()
        assertEquals(6, utils.appProfiles["com.example.camera"])
    }

    @Test
    fun whileDisabledTheAppCardsAndAddActionTakeNoTaps() {
        install("com.example.camera", "Camera")
        // Enabled is never set in this test, so the screen opens in its disabled state.
        utils.setProfile("com.example.camera", 6)
        open()
        compose.onNodeWithContentDescription("Add app").assertIsNotEnabled()
        compose.onNodeWithText("Camera").performClick()
        // Tapping the disabled card opens no profile dialog.
        compose.onNodeWithText("Apply").assertDoesNotExist()
    }

    @Test
    fun chargingBannerFollowsThePlugSource() {
        open()
        compose.onNodeWithText("Charger connected").assertDoesNotExist()
        // Sending ACTION_BATTERY_CHANGED with a USB plug source makes the banner appear.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        compose.onNodeWithText("Charger connected").assertExists()
        // A plug source of 0 means unplugged in BatteryManager, and the banner goes away.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        compose.onNodeWithText("Charger connected").assertDoesNotExist()
    }
}
