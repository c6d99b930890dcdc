/*
 * Builds the per-app thermal settings screen: a switch that turns the feature on or off, a list of
 * apps that have a stored profile, a sheet for adding a launchable app, and a card that clears
 * every profile. All stored state lives in the ThermalUtils store. The composable keeps Compose
 * copies of it (the switch value and the app list), and each action refreshes them by hand after
 * it writes. Three overlays hang off local flags: the profile picker while pendingApp is set, the
 * reset dialog, and the add sheet, which hands off to the picker once an app is added. The helpers
 * at the end draw the app rows and their grouped card shapes.
 */
package org.raltero.settings.rodin.thermal

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.raltero.settings.rodin.thermal.ThermalUtils.ThermalState
import org.raltero.settings.rodin.thermal.ComposableSingletonsThermalManagementScreen as Singletons

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThermalManagementScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so that recompositions reuse one handle; getInstance ties its single instance to
    // the application context, so this screen and ThermalService read the same store.
    val thermalUtils = remember { ThermalUtils.getInstance(context) }
    val horizontalGutter = 16.dp

    // Read from storage once; after that the switch writes both this copy and
    // thermalUtils.enabled, whose setter also starts or stops ThermalService.
    var enabled by remember { mutableStateOf(thermalUtils.enabled) }
    // A snapshot, not a live view of storage: every path that changes profiles (apply, reset, add)
    // reloads it so the list redraws.
    val appList = remember { mutableStateOf(loadAppList(context)) }
    // The app whose profile picker is open, or null when none is.
    val pendingApp = remember { mutableStateOf<AppThermalEntry?>(null) }
    // Starts false and is handed to the receiver registered below; while it is true a charging
    // banner heads the list.
    val isCharging = remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    var showAddSheet by remember { mutableStateOf(false) }
    // Skipping the half-open state makes the sheet open straight to full height and hide in one
    // step.
    val addSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Runs the sheet's suspending hide from the add sheet's click handler.
    val scope = rememberCoroutineScope()

    // Battery-changed is sticky, so the receiver hears the current plug state on registering.
    DisposableEffect(context) {
        val receiver = ThermalPluggedReceiver(isCharging)
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The effect's result gets the context and the receiver; Compose disposes it when the
        // context changes or the screen leaves composition.
        ReceiverDisposable(context, receiver)
    }

    // The picker shows while pendingApp is non-null; adding an app in the sheet sets it, and every
    // button and dismissal clears it.
    pendingApp.value?.let { app ->
        // The selection is applied only on apply; cancel and an outside tap keep the stored one.
        var selectedId by remember(app) { mutableIntStateOf(app.profileId) }
        // Every ThermalState is offered, so the picker has two rows: DEFAULT (id 0) and
        // PERFORMANCE (id 6).
        val states = ThermalState.entries
        AlertDialog(
            onDismissRequest = { pendingApp.value = null },
            title = { Text(app.label) },
            text = {
                LazyColumn {
                    // Rows are keyed through each state's id; a row reports a tap by calling the
                    // lambda that updates selectedId, so nothing is stored until apply.
                    items(
                        count = states.size,
                        key = profilePickerItemKey({ it.id }, states),
                        contentType = profilePickerItemContentType(ProfilePickerNoContentType, states),
                    ) { ProfilePickerItem(states, it, selectedId, { id -> selectedId = id }, context) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The default profile is what an app without one gets, so choosing it removes the app's.
                        if (selectedId == ThermalState.DEFAULT.id) {
                            // With the key gone, appProfiles no longer holds the app and
                            // ThermalService falls back to DEFAULT; picking PERFORMANCE instead
                            // stores 6 under the package name.
                            thermalUtils.removeProfile(app.packageName)
                        } else {
                            thermalUtils.setProfile(app.packageName, selectedId)
                        }
                        appList.value = loadAppList(context)
                        pendingApp.value = null
                    },
                    content = Singletons.profileApplyButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingApp.value = null }, content = Singletons.profileCancelButtonText)
            },
        )
    }

    // Reset clears only the per-app profile file; the enabled flag lives in a separate preferences
    // file and stays as it was.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        thermalUtils.resetProfiles()
                        appList.value = loadAppList(context)
                        showResetDialog = false
                    },
                    content = Singletons.resetConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }, content = Singletons.resetCancelButtonText)
            },
            icon = Singletons.resetDialogIcon,
            title = Singletons.resetDialogTitle,
            text = Singletons.resetDialogText,
        )
    }

    if (showAddSheet) {
        ModalBottomSheet(onDismissRequest = { showAddSheet = false }, sheetState = addSheetState) {
            // Remembered inside the sheet content, so the launcher query runs again each time the
            // sheet opens, not on every keystroke.
            val installedApps = remember { loadInstalledApps(context) }
            var query by remember { mutableStateOf("") }
            // Matches the label or the package name, ignoring case.
            val filtered = remember(query) {
                // An empty query matches every app, since every string contains the empty string;
                // typing "MAPS" matches a label "Maps" or a package ending in ".maps".
                installedApps.filter { it.label.contains(query, true) || it.packageName.contains(query, true) }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalGutter),
                placeholder = Singletons.searchPlaceholder,
                leadingIcon = Singletons.searchIcon,
                singleLine = true,
            )
            LazyColumn {
                items(filtered.size) { index ->
                    AppPickerItem(filtered, index) { entry ->
                        // Adding keeps a profile the app already has, then asks for its profile.
                        val id = thermalUtils.appProfiles[entry.packageName] ?: ThermalState.DEFAULT.id
                        // Storing the id at once makes the app appear in the list even if the
                        // picker is then cancelled; a new app is stored with 0 explicitly, and
                        // only applying DEFAULT in the picker removes that key again.
                        thermalUtils.setProfile(entry.packageName, id)
                        appList.value = loadAppList(context)
                        pendingApp.value = AppThermalEntry(entry.packageName, entry.label, id)
                        // The sheet leaves composition only after the hiding job ends, whether it
                        // completes or is cancelled, so it animates out instead of vanishing; the
                        // picker for the added app is already pending by then.
                        scope.launch { hideAddSheet(addSheetState) }.invokeOnCompletion { showAddSheet = false }
                    }
                }
            }
        }
    }

    // The add button works only while the feature is on, like the app cards, which the same
    // enabled flag disables.
    Scaffold(
        topBar = {
            TopAppBar(
                title = Singletons.topBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = Singletons.navigateUpIcon) },
                actions = {
                    IconButton(
                        onClick = { showAddSheet = true },
                        enabled = enabled,
                        content = Singletons.addAppIcon,
                    )
                },
            )
        }
    ) { innerPadding ->
        val sortedApps = appList.value.sortedWith(LabelComparator())
        // Sorted with LabelComparator on each recomposition, so a reloaded appList always shows in
        // the comparator's order.
        LazyColumn(contentPadding = innerPadding) {
            if (isCharging.value) {
                item {
                    // Shown only while isCharging is true, above every other item.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = horizontalGutter, vertical = 8.dp),
                        content = Singletons.chargingBannerContent,
                    )
                }
            }
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalGutter, vertical = 8.dp),
                ) {
                    // The switch updates local state first so the row redraws at once, then
                    // persists the value and starts or stops ThermalService through the setter.
                    ListItem(
                        headlineContent = Singletons.enableTitle,
                        leadingContent = Singletons.enableIcon,
                        trailingContent = {
                            Switch(
                                checked = enabled,
                                onCheckedChange = {
                                    enabled = it
                                    thermalUtils.enabled = it
                                },
                            )
                        },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
            item(content = Singletons.perAppCategory)
            // With no apps in the list, a single placeholder row takes its place.
            if (sortedApps.isEmpty()) {
                item(content = Singletons.noAppsText)
            } else {
                // Keyed by package name, so a row keeps its identity when re-sorting moves it.
                items(
                    count = sortedApps.size,
                    key = IndexedItemKey({ _, app -> app.packageName }, sortedApps),
                    contentType = IndexedItemType(sortedApps),
                ) { IndexedItemContent(it, sortedApps, enabled, horizontalGutter, appList, pendingApp) }
            }
            item {
                // Tapping the card only opens the confirmation; its confirm button is what clears
                // the profiles.
                Card(
                    onClick = { showResetDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalGutter, vertical = 16.dp),
                ) {
                    ListItem(
                        headlineContent = Singletons.resetCardTitle,
                        supportingContent = Singletons.resetCardSummary,
                        leadingContent = Singletons.resetCardIcon,
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }
    }
}

// The launchable apps, one entry per package, sorted by label.
private fun loadInstalledApps(context: Context): List<InstalledAppEntry> {
    val pm = context.packageManager
    // Only activities in the launcher category are queried, so apps without a launcher entry can't
    // be added.
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // A package with several launcher activities yields several results; distinctBy keeps the
    // first of them, and sorting on the lowercased label puts "apple" before "Banana".
    return pm.queryIntentActivities(intent, 0)
        .map { InstalledAppEntry(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
}

// The package's icon, loaded once per package name.
@Composable
internal fun appIcon(packageName: String): ImageBitmap? {
    val context = LocalContext.current
    // Keyed on the package name, so a row that now shows another app loads that app's icon, while
    // recompositions of the same row reuse the loaded one; a null result shows the fallback icon.
    return remember(packageName) { loadAppIcon(context, packageName) }
}

// An app with no icon shows the generic apps icon.
@Composable
internal fun AppPickerLeading(icon: ImageBitmap?) {
    // Both branches are 40dp, so rows line up whether or not an icon loaded.
    if (icon != null) {
        Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(40.dp))
    } else {
        Icon(
            Icons.Filled.Apps,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun AppPickerHeadline(entry: InstalledAppEntry) {
    Text(entry.label)
}

@Composable
internal fun AppPickerSupporting(entry: InstalledAppEntry) {
    Text(entry.packageName, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

// Cards of one group: the first has large top corners and the last large bottom corners.
internal fun groupedShape(index: Int, count: Int): Shape {
    // Example for three cards: index 0 gets a 24dp top and a 4dp bottom, index 1 gets 4dp on all
    // corners, and index 2 gets a 4dp top and a 24dp bottom; a single card (count 1) is 24dp all
    // round.
    val top = if (index == 0) 24.dp else 4.dp
    val bottom = if (index == count - 1) 24.dp else 4.dp
    return RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom)
}

// One app and its profile; a tap calls onClick.
@Composable
internal fun AppThermalCard(
    app: AppThermalEntry,
    enabled: Boolean,
    shape: Shape,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Null when the stored id matches no ThermalState, for example 3; the card then shows no
    // profile line.
    val state = ThermalState.entries.find { it.id == app.profileId }
    // With enabled false the card ignores taps, so profiles can't be changed while the feature is
    // off.
    Card(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        ListItem(
            leadingContent = { AppPickerLeading(appIcon(app.packageName)) },
            headlineContent = { Text(app.label) },
            supportingContent = { state?.let { Text(stringResource(it.label)) } },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

@Composable
internal fun PartsCategory(title: String) {
    // The 32dp start padding sets the title in from the 16dp gutter the cards use.
    Text(
        text = title,
        modifier = Modifier.padding(start = 32.dp, top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}
