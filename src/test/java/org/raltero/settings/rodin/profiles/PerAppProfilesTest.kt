/*
 * Tests per-app profiles end to end under Robolectric. It covers the app list built from launcher
 * activities and the editor that stores choices in the per_app_profiles preferences. It also
 * covers PerAppProfileService, which applies the foreground app's profile to refresh rate, touch
 * sampling, CPU governors and GPU governor, and puts the global values back for other apps. Apps
 * are registered through the package manager's shadow. A foreground change is an ACTIVITY_RESUMED
 * usage event followed by main-looper idling. Results are read from Settings.System, the
 * preferences and the temporary node tree. Preference keys have the form
 * profile_<package>_<field>.
 */
package org.raltero.settings.rodin.profiles

import android.app.Application
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.raltero.settings.rodin.NodeTree
import org.raltero.settings.rodin.touchsampling.TouchSampling
import org.raltero.settings.rodin.ui.XiaomiPartsTheme
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PerAppProfilesTest {
    @get:Rule val nodes = NodeTree()
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file the screens and service use, so tests can seed and inspect
     * profiles directly.
     */
    private val prefs = app.getSharedPreferences("per_app_profiles", Context.MODE_PRIVATE)
    private val a = "com.z.alpha"
    private val touch = "/sys/devices/virtual/touch/touch_dev/bump_sample_rate"
    private val gpuGov = "/sys/class/devfreq/13000000.mali/governor"
    private fun gov(policy: Int) = "/sys/devices/system/cpu/cpufreq/policy$policy/scaling_governor"
    private fun setting(name: String) = Settings.System.getString(app.contentResolver, name)

    /**
     * Installs the package and adds `activities` launcher entries for it, all labelled through
     * nonLocalizedLabel.
     */
    private fun install(pkg: String, label: String, activities: Int = 1) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        repeat(activities) { i ->
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.A$i"; applicationInfo = info } })
        }
    }

    /**
     * A full profile for alpha: 90 Hz refresh, 480 Hz touch, performance CPU and gaming GPU.
     * commit writes synchronously, so readers see it at once.
     */
    private fun storeProfileA(enabled: Boolean = true) = prefs.edit().putBoolean("profile_${a}_enabled", enabled)
        .putString("profile_${a}_refresh", "90").putString("profile_${a}_touch", "480")
        .putString("profile_${a}_perf", "performance").putString("profile_${a}_gpu", "gaming").commit()

    // Stamped 1 ms back: the service's query window ends, exclusively, at its own now.
    private fun foreground(pkg: String) {
        // Adds the resume event, then advances the main looper by a second so that work the
        // service has posted can run and pick up the event.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, System.currentTimeMillis() - 1, ACTIVITY_RESUMED)
        ShadowLooper.idleMainLooper(1, SECONDS)
    }

    @Test
    fun listShowsLaunchableAppsSortedOnceEach_searchNarrows_tapOpensEditor() {
        // Alpha has two launcher activities but must still appear once in the list.
        install(a, "alpha", activities = 2)
        install("com.a.beta", "Beta")
        storeProfileA()
        var opened: String? = null
        compose.setContent { XiaomiPartsTheme { PerAppProfilesScreen(onBack = {}, onOpenAppEditor = { opened = it }) } }
        // The list fills asynchronously, so the test waits up to 5 seconds for alpha to appear.
        compose.waitUntil(5000) { compose.onAllNodesWithText("alpha").fetchSemanticsNodes().isNotEmpty() }
        fun rows() = compose.onAllNodes(hasText("Tap to edit", substring = true))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" | ") }
        // The order is alpha, Beta, Device settings. That follows a case-insensitive sort, since a
        // plain sort would place uppercase labels before "alpha". Alpha's row sums up its stored
        // profile, while rows without a profile read Off. Device settings is listed although no
        // package was installed for it.
        assertEquals(listOf(
            "alpha | Performance · 90 Hz · 480 Hz · GPU: Gaming Dynamic · Tap to edit",
            "Beta | Off · Tap to edit",
            "Device settings | Off · Tap to edit"), rows())

        // "BET" matches Beta despite the case difference, so the search ignores case.
        compose.onNode(hasSetTextAction()).performTextReplacement("BET")
        assertEquals(listOf("Beta | Off · Tap to edit"), rows())
        // "z.al" occurs only in alpha's package name, not in its label, so the search also matches
        // package names.
        compose.onNode(hasSetTextAction()).performTextReplacement("z.al")
        assertEquals(1, rows().size)
        // Cancel clears the search, bringing back all three rows.
        compose.onAllNodesWithContentDescription("Cancel").onFirst().performClick()
        assertEquals(3, rows().size)

        compose.onNodeWithText("alpha").performClick()
        assertEquals(a, opened)
    }

    @Test
    fun editorSwitchEnables_optionsStoreAndToastOnlyWhenEnabled_resetRemovesEveryKey() {
        compose.setContent { XiaomiPartsTheme { ProfileEditorScreen(a, onBack = {}) } }
        // The profile switch is still off, so this tap must store nothing and show no toast.
        compose.onNodeWithText("90 Hz").performClick()
        assertTrue(prefs.all.isEmpty())
        assertNull(ShadowToast.getTextOfLatestToast())

        // The enable switch is the only toggleable node in the editor.
        compose.onNode(isToggleable()).performClick()
        assertEquals(true, prefs.getBoolean("profile_${a}_enabled", false))
        // Each entry lists the option text, the key suffix, the stored value and the expected
        // toast.
        for ((text, key, value, toast) in listOf(
            listOf("90 Hz", "refresh", "90", "Refresh rate: 90 Hz"),
            listOf("480 Hz", "touch", "480", "Touch sampling: 480 Hz"),
            listOf("Battery", "perf", "battery", "Performance: Battery"),
            listOf("Gaming Dynamic", "gpu", "gaming", "GPU: Gaming Dynamic"))) {
            compose.onNodeWithText(text).performClick()
            assertEquals(value, prefs.getString("profile_${a}_$key", null))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }

        // Reset first asks for confirmation. Confirming removes every key of the app, which leaves
        // the file empty.
        compose.onNodeWithText("Reset profile").performClick()
        compose.onNodeWithText("Reset").performClick()
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun serviceAppliesTheForegroundProfile_putsBackForOtherApps_andReappliesOnEditorChange() {
        // Globals before any profile: touch 0, GPU governor dummy, schedutil on all three
        // policies, 120 and 60 Hz refresh, and touch option 1 stored as the global rate.
        nodes.node(touch, "0")
        nodes.node(gpuGov, "dummy")
        for (p in listOf(0, 4, 7)) nodes.node(gov(p), "schedutil")
        Settings.System.putString(app.contentResolver, "peak_refresh_rate", "120")
        Settings.System.putString(app.contentResolver, "min_refresh_rate", "60")
        TouchSampling.setStoredRate(app, TouchSampling.OPTIONS[1])
        storeProfileA()
        val service = Robolectric.buildService(PerAppProfileService::class.java).create()

        foreground(a)
        // The 90 Hz profile pins both peak and minimum refresh to 90.
        assertEquals(listOf("90", "90"), listOf(setting("peak_refresh_rate"), setting("min_refresh_rate")))
        // The profile's 480 Hz touch rate is written to the node as 2.
        assertEquals("2", nodes.read(touch))
        assertEquals(listOf("performance", "performance", "performance"), listOf(0, 4, 7).map { nodes.read(gov(it)) })
        // The gaming GPU choice writes simple_ondemand as the GPU governor.
        assertEquals("simple_ondemand", nodes.read(gpuGov))

        foreground("com.a.beta")
        // Another app in front puts back 120 and 60 Hz, the stored touch rate as 1, schedutil on
        // all policies and dummy for the GPU.
        assertEquals(listOf("120", "60"), listOf(setting("peak_refresh_rate"), setting("min_refresh_rate")))
        assertEquals("1", nodes.read(touch))
        assertEquals(listOf("schedutil", "schedutil", "schedutil"), listOf(0, 4, 7).map { nodes.read(gov(it)) })
        assertEquals("dummy", nodes.read(gpuGov))

        // Brings alpha back to the front, then opens its editor to change an option while its
        // profile is active.
        foreground(a)
        compose.setContent { XiaomiPartsTheme { ProfileEditorScreen(a, onBack = {}) } }
        compose.onNodeWithText("1000 Hz").performClick()
        // The editor's change asks for a start of PerAppProfileService; Robolectric only records
        // that request.
        assertEquals(PerAppProfileService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Delivers that start by hand. The service re-applies alpha's profile, and 1000 Hz is
        // written as 3.
        service.startCommand(0, 1)
        assertEquals("3", nodes.read(touch))
        service.destroy()
    }

    @Test
    fun disabledProfileChangesNothing_defaultValuesKeepTheGlobals_stopPutsBack() {
        // An unusual touch value makes any write to the node visible.
        nodes.node(touch, "x")
        Settings.System.putString(app.contentResolver, "peak_refresh_rate", "120")
        storeProfileA(enabled = false)
        val service = Robolectric.buildService(PerAppProfileService::class.java).create()
        // The profile is stored but disabled, so neither the refresh setting nor the touch node
        // changes.
        foreground(a)
        assertEquals("120", setting("peak_refresh_rate"))
        assertEquals("x", nodes.read(touch))

        // Enables the profile with touch set to "default", which must leave the touch node with
        // its global value.
        prefs.edit().putBoolean("profile_${a}_enabled", true).putString("profile_${a}_touch", "default").commit()
        // The start command re-reads the profile: refresh becomes 90, and the touch node keeps x.
        service.startCommand(0, 1)
        assertEquals("90", setting("peak_refresh_rate"))
        assertEquals("x", nodes.read(touch))
        // Destroying the service puts the global 120 Hz peak refresh back.
        service.destroy()
        assertEquals("120", setting("peak_refresh_rate"))
    }
}
