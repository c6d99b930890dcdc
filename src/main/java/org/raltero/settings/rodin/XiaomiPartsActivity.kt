/*
 * Declares the launcher activity, which only inherits PartsActivity, and the navigation graph it
 * shows. PartsNavHost keeps one NavController. The home screen pushes a route for each settings
 * screen, and each sub-screen pops back with popBackStack. The per-app list pushes an editor route
 * that carries the package name as a path argument. All destinations share one set of
 * slide-and-fade transitions.
 */
package org.raltero.settings.rodin

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import org.raltero.settings.rodin.ui.Motion

/**
 * Has no body, so it behaves exactly as PartsActivity.
 */
class XiaomiPartsActivity : PartsActivity()

/**
 * Routes between the parts screens with Navigation-Compose.
 *
 * Routes:
 *  - home
 *  - screenResolution
 *  - performance
 *  - gpuProfiles
 *  - thermal
 *  - zram
 *  - touchSampling
 *  - perAppProfiles
 *  - profileEditor/{pkg} (per-package; reached from per-app profiles)
 */
@Composable
fun PartsNavHost() {
    /**
     * Remembered across recompositions, so navigate and popBackStack in every destination act on
     * the same back stack.
     */
    val navController = rememberNavController()
    /**
     * Initial offsets are fractions of the full width. A pushed screen enters from one full width
     * to the right (it), while the covered screen drifts left by a quarter (-it / 4), for example
     * 270 px on a 1080 px wide screen. The pop transitions mirror this.
     */
    NavHost(
        navController = navController,
        startDestination = "home",
        // Forward/back navigation: spatial slide + effects fade. Back reveals the previous screen
        // with a reversed slide.
        enterTransition = {
            slideInHorizontally(Motion.navSpatialSpec()) { it } +
                fadeIn(Motion.navEffectsSpec())
        },
        exitTransition = {
            slideOutHorizontally(Motion.navSpatialSpec()) { -it / 4 } +
                fadeOut(Motion.navEffectsSpec())
        },
        popEnterTransition = {
            slideInHorizontally(Motion.navSpatialSpec()) { -it / 4 } +
                fadeIn(Motion.navEffectsSpec())
        },
        popExitTransition = {
            slideOutHorizontally(Motion.navSpatialSpec()) { it } +
                fadeOut(Motion.navEffectsSpec())
        },
    ) {
        // Start destination. Each callback pushes one route on top of home, so going back from any
        // sub-screen returns here.
        composable("home") {
            // Each row pushes the corresponding sub-screen.
            XiaomiPartsHomeScreen(
                onNavigateToResolution = { navController.navigate("screenResolution") },
                onNavigateToPerformance = { navController.navigate("performance") },
                onNavigateToGpu = { navController.navigate("gpuProfiles") },
                onNavigateToThermal = { navController.navigate("thermal") },
                onNavigateToZram = { navController.navigate("zram") },
                onNavigateToTouch = { navController.navigate("touchSampling") },
                onNavigateToProfiles = { navController.navigate("perAppProfiles") },
            )
        }

        composable("screenResolution") {
            org.raltero.settings.rodin.display.ScreenResolutionScreen(
                onBack = { navController.popBackStack() },
            )
        }

        // Every sub-screen's onBack pops one entry, returning to whichever screen pushed it.
        composable("performance") {
            org.raltero.settings.rodin.monitor.CpuControlScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("gpuProfiles") {
            org.raltero.settings.rodin.gpu.GpuProfilesScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("thermal") {
            org.raltero.settings.rodin.thermal.ThermalManagementScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("zram") {
            org.raltero.settings.rodin.zram.ZramManagerScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("touchSampling") {
            org.raltero.settings.rodin.touchsampling.TouchSamplingScreen(
                onBack = { navController.popBackStack() },
            )
        }

        // Each package row drills into the per-package profile editor.
        composable("perAppProfiles") {
            // The package name is placed directly into the route string and read back as the pkg
            // argument below.
            org.raltero.settings.rodin.profiles.PerAppProfilesScreen(
                onBack = { navController.popBackStack() },
                onOpenAppEditor = { pkg -> navController.navigate("profileEditor/$pkg") },
            )
        }

        // Per-package profile editor, keyed by package name.
        composable(
            route = "profileEditor/{pkg}",
            arguments = listOf(navArgument("pkg") { type = NavType.StringType }),
        ) { entry ->
            val pkg = entry.arguments?.getString("pkg").orEmpty()
            // A missing argument becomes an empty string through orEmpty, so the editor always
            // receives a non-null package name.
            org.raltero.settings.rodin.profiles.ProfileEditorScreen(
                packageName = pkg,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
