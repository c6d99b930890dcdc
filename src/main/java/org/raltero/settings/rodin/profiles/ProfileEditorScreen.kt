/*
 * Shows and edits one app's profile: an enable switch plus four single-choice groups for refresh
 * rate, touch sampling, performance and GPU mode. Each setting lives in the "per_app_profiles"
 * SharedPreferences under a key of the form "profile_<package>_<field>". The screen reads each key
 * once into a remembered MutableState. After that, the helper functions at the bottom change the
 * state and the stored value together, then call PerAppProfileService.notifyProfileChanged. Option
 * taps have no effect while the profile is disabled, and the reset dialog removes every key for
 * the package and puts all states back to their defaults.
 */
package org.raltero.settings.rodin.profiles

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.PartsToast

/**
 * Takes the package to edit and a callback for the top bar's back arrow. No state is hoisted out,
 * so everything shown is read from and written to preferences inside this function.
 */
@Composable
fun ProfileEditorScreen(packageName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // The file name and the "profile_<package>_<field>" key pattern are repeated in every read,
    // save and reset in this file, so renaming one means renaming all of them.
    val preferences = remember { context.getSharedPreferences("per_app_profiles", Context.MODE_PRIVATE) }
    val packageManager = context.packageManager
    // runCatching turns the NameNotFoundException for an unknown or uninstalled package into null.
    // The screen still opens in that case, and the label below falls back to the raw package name.
    val info = remember(packageName) { runCatching { packageManager.getApplicationInfo(packageName, 0) }.getOrNull() }
    val packageLabel = remember(packageName) { info?.let { packageManager.getApplicationLabel(it).toString() } ?: packageName }
    // The icon is rasterised to a 128x128 bitmap once per package. Any failure gives null, and the
    // header then draws the generic Apps icon instead.
    val bitmap = remember(packageName) {
        runCatching { packageManager.getApplicationIcon(packageName).toBitmap(128, 128).asImageBitmap() }.getOrNull()
    }
    // Each state is seeded from preferences only when packageName changes. After that, state and
    // storage are updated separately by the helpers, so both writes must stay in step. Missing
    // keys read as false and "default". The ?: covers getString's nullable return type even though
    // a default is passed.
    val enabledState = remember(packageName) { mutableStateOf(preferences.getBoolean("profile_${packageName}_enabled", false)) }
    val touchState = remember(packageName) { mutableStateOf(preferences.getString("profile_${packageName}_touch", "default") ?: "default") }
    val refreshState = remember(packageName) { mutableStateOf(preferences.getString("profile_${packageName}_refresh", "default") ?: "default") }
    val perfState = remember(packageName) { mutableStateOf(preferences.getString("profile_${packageName}_perf", "default") ?: "default") }
    val gpuState = remember(packageName) { mutableStateOf(preferences.getString("profile_${packageName}_gpu", "default") ?: "default") }
    // This flag is set by the reset card and cleared by the dialog's cancel button, its confirm
    // button, or an outside dismissal.
    var showResetDialog by remember { mutableStateOf(false) }
    val enabled = enabledState.value
    // Options are dimmed while the profile is disabled
    val contentAlpha = if (enabled) 1f else 0.38f
    // This is the horizontal inset for the cards. Section headers add 16dp on top of it, so their
    // text sits further in than the card edges.
    val screenMargin = 16.dp
    // The dialog is composed only while the flag is true. Confirm resets storage and state first,
    // then closes the dialog and shows a toast; cancel only closes it.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    restoreProfileDefaults(preferences, packageName, enabledState, touchState, refreshState, perfState, gpuState, context)
                    showResetDialog = false
                    PartsToast.show(context, R.string.profile_reset_toast)
                }) { Text(stringResource(R.string.profile_reset_dialog_confirm)) }
            },
            dismissButton = { TextButton(onClick = { showResetDialog = false }) { Text(stringResource(R.string.profile_reset_dialog_cancel)) } },
            title = { Text(stringResource(R.string.profile_reset_title)) },
            text = { Text(stringResource(R.string.profile_reset_dialog_body, packageLabel)) },
        )
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(packageLabel, overflow = TextOverflow.Ellipsis, maxLines = 1) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
        )
    }) { innerPadding ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = innerPadding.calculateTopPadding() + 8.dp, bottom = innerPadding.calculateBottomPadding() + 24.dp)) {
            // The header card shows the icon, the label and the raw package name. Both texts are
            // one line with an ellipsis, so long names cannot make the card grow.
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = screenMargin, vertical = 6.dp), shape = MaterialTheme.shapes.extraLarge, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                Row(modifier = Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The 52dp size is used for both branches, so the layout does not shift when
                    // the icon could not be loaded.
                    if (bitmap != null) Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(52.dp)) else Icon(Icons.Filled.Apps, contentDescription = null, modifier = Modifier.size(52.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Column(Modifier.weight(1f)) {
                        Text(packageLabel, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(packageName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
            // The switch is never disabled, unlike the option rows and the reset card below. It is
            // therefore the only control that can turn a disabled profile back on. It calls
            // toggleProfile, which updates the state and the stored value.
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = screenMargin, vertical = 6.dp), shape = MaterialTheme.shapes.extraLarge, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.profile_enable), style = MaterialTheme.typography.titleMedium) },
                    supportingContent = { Text(stringResource(R.string.profile_enable_summary), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    trailingContent = { Switch(checked = enabled, onCheckedChange = { toggleProfile(preferences, packageName, enabledState, context, it) }) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The alpha only dims the controls. Taps are blocked by each card's enabled flag, and
            // again by the enabled check at the top of each save helper.
            Column(Modifier.fillMaxWidth().alpha(contentAlpha)) {
                Text(stringResource(R.string.profile_option_refresh), modifier = Modifier.padding(start = screenMargin + 16.dp, top = 8.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                // In each pair, the first string is the value stored and compared against the
                // state, and the second is the label resource. For example, tapping "90" stores
                // "90" under profile_<pkg>_refresh, and the toast reads "90 Hz".
                ProfileOptionCard(
                    options = listOf("default" to R.string.profile_refresh_default, "60" to R.string.profile_refresh_60, "90" to R.string.profile_refresh_90, "120" to R.string.profile_refresh_120),
                    selected = refreshState.value,
                    enabled = enabled,
                    onSelect = { saveRefresh(enabled, preferences, packageName, context, refreshState, it) },
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(stringResource(R.string.profile_option_touch), modifier = Modifier.padding(start = screenMargin + 16.dp, top = 8.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                // Touch values are numeric strings too. A stored "480" selects the third row, and
                // saveTouch shows it as "480 Hz".
                ProfileOptionCard(
                    options = listOf("default" to R.string.touch_sampling_default_title, "240" to R.string.touch_sampling_240_title, "480" to R.string.touch_sampling_480_title, "1000" to R.string.touch_sampling_1000_title),
                    selected = touchState.value,
                    enabled = enabled,
                    onSelect = { saveTouch(enabled, preferences, packageName, context, touchState, it) },
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(stringResource(R.string.profile_option_perf), modifier = Modifier.padding(start = screenMargin + 16.dp, top = 8.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                // Performance values are words rather than numbers. savePerf maps each one back to
                // the same resource used for its row label here.
                ProfileOptionCard(
                    options = listOf("default" to R.string.profile_perf_default, "battery" to R.string.profile_perf_battery, "balanced" to R.string.profile_perf_balanced, "performance" to R.string.profile_perf_performance),
                    selected = perfState.value,
                    enabled = enabled,
                    onSelect = { savePerf(enabled, preferences, packageName, context, perfState, it) },
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(stringResource(R.string.profile_option_gpu), modifier = Modifier.padding(start = screenMargin + 16.dp, top = 8.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                // This group has five rows. The stored value "balanced" is labelled with
                // gpu_mode_stock_title, both here and in saveGpu's toast, so the stored string and
                // the resource name do not match.
                ProfileOptionCard(
                    options = listOf("default" to R.string.profile_gpu_default, "extreme" to R.string.gpu_mode_extreme_title, "gaming" to R.string.gpu_mode_gaming_title, "balanced" to R.string.gpu_mode_stock_title, "battery" to R.string.gpu_mode_battery_title),
                    selected = gpuState.value,
                    enabled = enabled,
                    onSelect = { saveGpu(enabled, preferences, packageName, context, gpuState, it) },
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The reset card is disabled together with the profile. It only opens the
                // confirmation dialog; nothing is removed until the dialog's confirm button is
                // pressed.
                Card(onClick = { showResetDialog = true }, modifier = Modifier.fillMaxWidth().padding(horizontal = screenMargin), enabled = enabled, shape = MaterialTheme.shapes.extraLarge, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.profile_reset_title), style = MaterialTheme.typography.titleMedium) },
                        supportingContent = { Text(stringResource(R.string.profile_reset_summary), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        leadingContent = { Icon(Icons.Filled.RotateLeft, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }
    }
}

/**
 * Draws the options as full-width clickable rows inside one card. The selected row is found by
 * string equality with selected, so a stored value that is not in the list highlights no row. A
 * tap only reports the value through onSelect; the highlight changes once the caller updates its
 * state.
 */
@Composable
private fun ProfileOptionCard(options: List<Pair<String, Int>>, selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = MaterialTheme.shapes.extraLarge, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
        options.forEachIndexed { index, (value, titleRes) ->
            val isSelected = selected == value
            // Each row is its own Card with a rectangular shape, so rows meet edge to edge inside
            // the rounded outer card. A disabled row ignores clicks.
            Card(
                onClick = { onSelect(value) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                shape = RectangleShape,
                colors = CardDefaults.cardColors(containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent),
            ) {
                ListItem(
                    headlineContent = { Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium) },
                    trailingContent = { RadioButton(selected = isSelected, onClick = null, enabled = enabled) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
            // Dividers go only between rows. With four options, indices 0 to 2 draw one, and index
            // 3 (the lastIndex) does not.
            if (index < options.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        }
    }
}

/**
 * Every write path below ends by calling this, so the service is notified after the preference
 * edit has been made.
 */
private fun syncAppProfile(context: Context) {
    PerAppProfileService.notifyProfileChanged(context)
}

/**
 * Unlike the save helpers, this has no enabled guard and shows no toast, because the switch must
 * work from either state. apply() updates the in-memory preferences at once and writes to disk in
 * the background, so a reader of the same preferences in this process sees the new value when it
 * is notified.
 */
private fun toggleProfile(preferences: SharedPreferences, packageName: String, state: MutableState<Boolean>, context: Context, enabled: Boolean) {
    state.value = enabled
    preferences.edit().putBoolean("profile_${packageName}_enabled", enabled).apply()
    syncAppProfile(context)
}

/**
 * Returns early when the profile is off, a second guard behind the disabled rows. The label is the
 * default title for "default" and otherwise the value plus " Hz", so "1000" becomes "1000 Hz".
 */
private fun saveTouch(enabled: Boolean, preferences: SharedPreferences, packageName: String, context: Context, state: MutableState<String>, value: String) {
    if (!enabled) return
    state.value = value
    preferences.edit().putString("profile_${packageName}_touch", value).apply()
    syncAppProfile(context)
    val label = if (value == "default") context.getString(R.string.touch_sampling_default_title) else "$value Hz"
    PartsToast.show(context, context.getString(R.string.profile_toast_touch, label))
}

/**
 * Follows the same order as saveTouch (state, preference, notify, toast) but uses the refresh key.
 * For example, "60" gives the toast label "60 Hz".
 */
private fun saveRefresh(enabled: Boolean, preferences: SharedPreferences, packageName: String, context: Context, state: MutableState<String>, value: String) {
    if (!enabled) return
    state.value = value
    preferences.edit().putString("profile_${packageName}_refresh", value).apply()
    syncAppProfile(context)
    val label = if (value == "default") context.getString(R.string.profile_refresh_default) else "$value Hz"
    PartsToast.show(context, context.getString(R.string.profile_toast_refresh, label))
}

/**
 * The when covers the three named modes. Any other value, including "default" or a string not
 * offered on screen, falls through to the default label.
 */
private fun savePerf(enabled: Boolean, preferences: SharedPreferences, packageName: String, context: Context, state: MutableState<String>, value: String) {
    if (!enabled) return
    state.value = value
    preferences.edit().putString("profile_${packageName}_perf", value).apply()
    syncAppProfile(context)
    val label = when (value) {
        "balanced" -> context.getString(R.string.profile_perf_balanced)
        "performance" -> context.getString(R.string.profile_perf_performance)
        "battery" -> context.getString(R.string.profile_perf_battery)
        else -> context.getString(R.string.profile_perf_default)
    }
    PartsToast.show(context, context.getString(R.string.profile_toast_perf, label))
}

/**
 * Here the stored value "balanced" maps to the stock-mode title. "default" and any value not
 * listed fall to the GPU default label.
 */
private fun saveGpu(enabled: Boolean, preferences: SharedPreferences, packageName: String, context: Context, state: MutableState<String>, value: String) {
    if (!enabled) return
    state.value = value
    preferences.edit().putString("profile_${packageName}_gpu", value).apply()
    syncAppProfile(context)
    val label = when (value) {
        "balanced" -> context.getString(R.string.gpu_mode_stock_title)
        "extreme" -> context.getString(R.string.gpu_mode_extreme_title)
        "gaming" -> context.getString(R.string.gpu_mode_gaming_title)
        "battery" -> context.getString(R.string.gpu_mode_battery_title)
        else -> context.getString(R.string.profile_gpu_default)
    }
    PartsToast.show(context, context.getString(R.string.profile_toast_gpu, label))
}

/**
 * Puts the package back to having no stored profile at all and updates the screen's states to
 * match. The caller shows the toast and closes the dialog.
 */
private fun restoreProfileDefaults(
    preferences: SharedPreferences,
    packageName: String,
    enabledState: MutableState<Boolean>,
    touchState: MutableState<String>,
    refreshState: MutableState<String>,
    perfState: MutableState<String>,
    gpuState: MutableState<String>,
    context: Context,
) {
    // Keys are removed rather than written with default values, so later reads fall back to the
    // defaults passed to getBoolean and getString. A "_boost" key, which has no option on this
    // screen, is removed in the same edit.
    preferences.edit()
        .remove("profile_${packageName}_enabled")
        .remove("profile_${packageName}_touch")
        .remove("profile_${packageName}_refresh")
        .remove("profile_${packageName}_perf")
        .remove("profile_${packageName}_gpu")
        .remove("profile_${packageName}_boost")
        .apply()
    // The states are set to exactly what a fresh read would now return, so the screen matches
    // storage without reading it again. Setting enabled to false also disables the option rows and
    // the reset card.
    enabledState.value = false
    touchState.value = "default"
    refreshState.value = "default"
    perfState.value = "default"
    gpuState.value = "default"
    // The service is notified only after both storage and the on-screen states have been reset.
    syncAppProfile(context)
}
