/*
 * Shows a searchable list of launchable apps with a summary of each app's saved profile, and
 * passes the package name of a tapped app to a caller-supplied editor callback. A launched effect
 * queries the package manager on the IO dispatcher and reads each app's perf, refresh, touch and
 * GPU codes from the "per_app_profiles" shared preferences. It then swaps the resulting
 * AppProfileConfig rows into a snapshot list on the main dispatcher. A derived state filters that
 * list by the search query. Each row turns the stored codes into display text and reads its
 * enabled flag from the same preferences while composing.
 */
package org.raltero.settings.rodin.profiles

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.raltero.settings.rodin.R
import java.util.Locale

@Composable
fun PerAppProfilesScreen(onBack: () -> Unit, onOpenAppEditor: (String) -> Unit) {
    val ctx = LocalContext.current
    // Remembered so the preferences lookup happens once while this screen stays in composition,
    // not on every recomposition.
    val prefs = remember { ctx.getSharedPreferences("per_app_profiles", Context.MODE_PRIVATE) }
    // A snapshot state list, so replacing its contents after loading recomposes the filtered rows.
    val allApps = remember { mutableStateListOf<AppProfileConfig>() }
    val search = remember { mutableStateOf("") }

    // Load launchable apps with their saved settings, sorted by label
    LaunchedEffect(Unit) {
        // The package queries and preference reads run on IO because they can block. Keying the
        // effect on Unit means the load runs once, when the screen enters composition.
        withContext(Dispatchers.IO) {
            val pm = ctx.packageManager
            val intent = android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            val resolved = pm.queryIntentActivities(intent, 0)
            // An app with several launcher activities resolves to several entries, and distinct
            // collapses them into one row. For example, two activities from one package give one
            // package name. This also keeps the LazyColumn keys below unique, and the LazyColumn
            // requires unique keys.
            val packages = resolved.map { it.activityInfo.packageName }.distinct()
            val result = packages.mapNotNull { pkg ->
                val info = try {
                    pm.getApplicationInfo(pkg, 0)
                } catch (ignored: Throwable) {
                    // A package that can't be looked up, for example one removed between the query
                    // and this call, becomes null here and is dropped by mapNotNull.
                    null
                } ?: return@mapNotNull null
                val label = pm.getApplicationLabel(info).toString()
                // Keys follow the pattern profile_<package>_<setting>. For example, the perf key
                // for com.example.app is "profile_com.example.app_perf". A missing key yields
                // "default", and the elvis covers a null return.
                val perf = prefs.getString("profile_${pkg}_perf", "default") ?: "default"
                val refresh = prefs.getString("profile_${pkg}_refresh", "default") ?: "default"
                val touch = prefs.getString("profile_${pkg}_touch", "default") ?: "default"
                val gpu = prefs.getString("profile_${pkg}_gpu", "default") ?: "default"
                AppProfileConfig(pkg, label, perf, refresh, touch, gpu)
            }.sortedBy { it.label.lowercase(Locale.ROOT) }
            // The list is replaced on the main thread, where composition reads it. Clearing first
            // means the new result replaces the contents instead of being added after old entries.
            withContext(Dispatchers.Main) {
                allApps.clear()
                allApps.addAll(result)
            }
        }
    }

    // A blank or whitespace-only query returns the live state list itself. Otherwise the query is
    // matched case-insensitively against label or package name. For example, "CAM" matches a label
    // "Camera" or a package containing "cam". Derived from both the query and the list, so rows
    // appear as soon as loading finishes either way.
    val filtered by remember {
        derivedStateOf {
            if (search.value.isBlank()) allApps else allApps.filter { app ->
                app.label.contains(search.value, true) || app.packageName.contains(search.value, true)
            }
        }
    }

    // One horizontal inset shared by the search bar, the info card and the app rows, so their
    // edges line up.
    val horizontalPadding = 16.dp

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(android.R.string.cancel))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { pv ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = pv.calculateTopPadding() + 8.dp,
                bottom = pv.calculateBottomPadding() + 16.dp
            )
        ) {
            // The two fixed items use literal keys, while app rows are keyed by package name.
            item(key = "search_bar") {
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding, vertical = 6.dp),
                    placeholder = { Text(stringResource(android.R.string.search_go)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Transparent
                    ),
                    trailingIcon = {
                        if (search.value.isNotEmpty()) {
                            // The clear button appears only when the query is non-empty. Resetting
                            // the query to an empty string makes the filter return the full list.
                            IconButton(onClick = { search.value = "" }) {
                                Icon(Icons.Filled.Close, contentDescription = stringResource(android.R.string.cancel))
                            }
                        }
                    }
                )
            }

            item(key = "info_card") {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding, vertical = 8.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            text = stringResource(R.string.per_app_profiles_info),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Rows are keyed by package name, which the distinct step above keeps unique.
            items(filtered, key = { it.packageName }) { app ->
                val icon = remember(app.packageName) {
                    // The icon is drawn to a 128x128 bitmap once per package and kept across
                    // recompositions. Any failure gives null, and the row then falls back to the
                    // generic Apps icon.
                    runCatching { ctx.packageManager.getApplicationIcon(app.packageName).toBitmap(128, 128).asImageBitmap() }.getOrNull()
                }
                // Any code other than the three listed, including "default", shows the default
                // perf label.
                val perfSummary = when (app.perfProfile) {
                    "balanced" -> stringResource(R.string.profile_perf_balanced)
                    "performance" -> stringResource(R.string.profile_perf_performance)
                    "battery" -> stringResource(R.string.profile_perf_battery)
                    else -> stringResource(R.string.profile_perf_default)
                }
                // Refresh codes are stored as bare numbers. For example, "90" shows as "90 Hz",
                // while "default" or an unlisted value such as "144" shows the localized default
                // label.
                val refreshSummary = when (app.refreshRate) {
                    "60" -> "60 Hz"
                    "90" -> "90 Hz"
                    "120" -> "120 Hz"
                    else -> stringResource(R.string.profile_refresh_default)
                }
                val touchSummary = when (app.touchSampling) {
                    "240" -> "240 Hz"
                    "480" -> "480 Hz"
                    "1000" -> "1000 Hz"
                    else -> stringResource(R.string.touch_sampling_default_title)
                }
                // The enabled flag uses the same key pattern as the loaded settings but is not
                // part of AppProfileConfig. It is read here instead.
                val stateKey = "profile_${app.packageName}_enabled"
                val itemPrefs = remember(app.packageName) {
                    ctx.getSharedPreferences("per_app_profiles", Context.MODE_PRIVATE)
                }
                // This is a plain read, not snapshot state, so the row shows the stored value as
                // of its latest composition. A package with no stored flag counts as disabled.
                val enabledState = itemPrefs.getBoolean(stateKey, false)
                // Unknown GPU codes give null so that the summary leaves out the GPU part
                // entirely, rather than showing a default label.
                val gpuSummary = when (app.gpuProfile) {
                    "battery" -> stringResource(R.string.gpu_mode_battery_title)
                    "balanced" -> stringResource(R.string.gpu_mode_stock_title)
                    "gaming" -> stringResource(R.string.gpu_mode_gaming_title)
                    "extreme" -> stringResource(R.string.gpu_mode_extreme_title)
                    else -> null
                }
                // A disabled app shows only the off status, whatever perf, refresh, touch or GPU
                // codes are stored for it.
                val summary = if (!enabledState) {
                    stringResource(R.string.profile_status_off)
                } else {
                    buildString {
                        // The format string receives perf, refresh and touch in that order. For
                        // example, with perf "performance", refresh "120", touch "default" and GPU
                        // "gaming", the row shows the formatted text built from the performance
                        // label, "120 Hz" and the default touch label. That text is followed by "
                        // · GPU: " and the gaming label.
                        append(stringResource(R.string.profile_summary_format, perfSummary, refreshSummary, touchSummary))
                        if (gpuSummary != null) {
                            append(" · GPU: ")
                            append(gpuSummary)
                        }
                    }
                }

                // The card only forwards the package name to onOpenAppEditor. Nothing in this
                // screen writes to the preferences.
                Card(
                    onClick = { onOpenAppEditor(app.packageName) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding, vertical = 3.dp),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
                ) {
                    // The list item's container is transparent so that the card's
                    // surfaceContainerHigh color shows behind it.
                    ListItem(
                        headlineContent = {
                            Text(
                                text = app.label,
                                style = MaterialTheme.typography.titleMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        },
                        supportingContent = {
                            Text(
                                text = "$summary · ${stringResource(R.string.profile_tap_to_edit)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                        },
                        leadingContent = {
                            if (icon != null) {
                                // The bitmap and the fallback icon are both 40dp, so rows stay the
                                // same height whichever one is shown.
                                Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(40.dp))
                            } else {
                                Icon(Icons.Filled.Apps, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        },
                        trailingContent = {
                            Icon(Icons.Filled.ChevronRight, contentDescription = null)
                        },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                }
            }
        }
    }
}
