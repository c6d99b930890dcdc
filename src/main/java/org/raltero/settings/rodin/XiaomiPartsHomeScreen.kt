/*
 * Builds the app's home list as a Compose screen: a scaffold titled with the app name hosts a lazy
 * column of three preference groups. Rows in the first two groups only invoke the navigation
 * lambdas passed in by the caller, so the screen keeps no navigation state of its own. Rows in the
 * diagnostics group instead ask CitLauncher to start a calibration or test activity. When that
 * call returns false, they show a toast built from a matching "not found" string.
 */
package org.raltero.settings.rodin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DeveloperBoard
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

import org.raltero.settings.rodin.ui.PartsPreference
import org.raltero.settings.rodin.ui.PartsPreferenceGroup
import org.raltero.settings.rodin.ui.PartsScaffold
import org.raltero.settings.rodin.utils.CitLauncher
import org.raltero.settings.rodin.utils.PartsToast

/**
 * The Compose home screen. Navigation to the sub-screens is delegated to
 * the caller through the given callbacks.
 */
@Composable
fun XiaomiPartsHomeScreen(
    onNavigateToResolution: () -> Unit,
    onNavigateToPerformance: () -> Unit,
    onNavigateToGpu: () -> Unit,
    onNavigateToThermal: () -> Unit,
    onNavigateToZram: () -> Unit,
    onNavigateToTouch: () -> Unit,
    onNavigateToProfiles: () -> Unit,
) {
    // The context is read once during composition because the diagnostics click handlers run
    // later, outside composition, and still need it for CitLauncher and PartsToast.
    val context = LocalContext.current

    // The list adds the scaffold's inner padding to its own content padding, plus 6 dp on top and
    // 24 dp at the bottom. For example, an inner top padding of 184 dp gives a first group
    // starting 190 dp down, below the app bar.
    PartsScaffold(
        title = stringResource(R.string.xiaomi_parts_title),
        expandedHeight = 184.dp,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = innerPadding.calculateTopPadding() + 6.dp,
                bottom = innerPadding.calculateBottomPadding() + 24.dp,
            ),
        ) {
            // Each item carries a fixed key so the LazyColumn keeps item identity across
            // recompositions; keys must stay unique among the three groups, since duplicate keys
            // make LazyColumn throw.
            item(key = "performance") {
                // Everything in this group only navigates, via the caller's lambdas, so reordering
                // rows here changes what is shown but not what any row does.
                PartsPreferenceGroup(
                    title = stringResource(R.string.performance_category),
                ) {
                    // onClick takes the caller's lambda directly, so a tap does exactly what the
                    // host wires up for CPU settings.
                    PartsPreference(
                        title = stringResource(R.string.cpu_title),
                        summary = stringResource(R.string.cpu_summary),
                        icon = Icons.Filled.Speed,
                        onClick = onNavigateToPerformance,
                    )
                    // This row's icon comes from a vector drawable resource, unlike the others,
                    // which use the Material Icons set.
                    PartsPreference(
                        title = stringResource(R.string.thermal_title),
                        summary = stringResource(R.string.thermal_summary),
                        icon = ImageVector.vectorResource(R.drawable.ic_thermal_settings),
                        onClick = onNavigateToThermal,
                    )
                    PartsPreference(
                        title = stringResource(R.string.gpu_title),
                        summary = stringResource(R.string.gpu_summary),
                        icon = Icons.Filled.DeveloperBoard,
                        onClick = onNavigateToGpu,
                    )
                    PartsPreference(
                        title = stringResource(R.string.touch_sampling_title),
                        summary = stringResource(R.string.touch_sampling_summary),
                        icon = Icons.Filled.TouchApp,
                        onClick = onNavigateToTouch,
                    )
                    // The per-app row is tied to onNavigateToProfiles; the parameter name and the
                    // string names differ, so keep them paired when editing.
                    PartsPreference(
                        title = stringResource(R.string.per_app_title),
                        summary = stringResource(R.string.per_app_summary),
                        icon = Icons.Filled.Apps,
                        onClick = onNavigateToProfiles,
                    )
                    PartsPreference(
                        title = stringResource(R.string.zram_title),
                        summary = stringResource(R.string.zram_summary),
                        icon = Icons.Filled.Memory,
                        onClick = onNavigateToZram,
                    )
                }
            }

            // The display group holds a single row that hands off to onNavigateToResolution.
            item(key = "display") {
                PartsPreferenceGroup(
                    title = stringResource(R.string.display_category),
                ) {
                    PartsPreference(
                        title = stringResource(R.string.screen_resolution_title),
                        summary = stringResource(R.string.screen_resolution_summary),
                        icon = Icons.Filled.Smartphone,
                        onClick = onNavigateToResolution,
                    )
                }
            }

            // The item key differs from the group's title string; only the key's uniqueness
            // matters to the list. None of these rows uses a navigation callback; each relies on
            // the Boolean result of a CitLauncher call.
            item(key = "calibrations") {
                PartsPreferenceGroup(
                    title = stringResource(R.string.xiaomi_parts_category_diagnostics),
                ) {
                    // The click lambda captures context from composition, so the launch runs with
                    // the context that was current when the screen was composed.
                    PartsPreference(
                        title = stringResource(R.string.fingerprint_calibration_title),
                        summary = stringResource(R.string.fingerprint_calibration_summary),
                        icon = Icons.Filled.Fingerprint,
                        onClick = {
                            if (!CitLauncher.launchFingerprintCalibration(context)) {
                                // This runs only when launchFingerprintCalibration returns false;
                                // a true result shows nothing, so success gives no feedback here.
                                PartsToast.show(
                                    context,
                                    R.string.fingerprint_calibration_not_found
                                )
                            }
                        },
                    )
                    PartsPreference(
                        title = stringResource(R.string.speaker_calibration_title),
                        summary = stringResource(R.string.speaker_calibration_summary),
                        icon = Icons.Filled.Speaker,
                        onClick = {
                            if (!CitLauncher.launchSpeakerCalibration(context)) {
                                // The speaker row follows the same pattern: a false result from
                                // launchSpeakerCalibration shows speaker_calibration_not_found.
                                PartsToast.show(context, R.string.speaker_calibration_not_found)
                            }
                        },
                    )
                    PartsPreference(
                        title = stringResource(R.string.cit_title),
                        summary = stringResource(R.string.cit_summary),
                        icon = Icons.Filled.Build,
                        onClick = {
                            if (!CitLauncher.launchCit(context)) {
                                // A false result from launchCit shows cit_not_found; each
                                // diagnostics row pairs its own launch call with its own message.
                                PartsToast.show(context, R.string.cit_not_found)
                            }
                        },
                    )
                }
            }
        }
    }
}
