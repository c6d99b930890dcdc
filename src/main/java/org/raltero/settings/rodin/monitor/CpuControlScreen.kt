/*
 * Renders a Compose screen that reads and changes CPU cluster frequency limits, cluster governors
 * and per-core online state through CpuController. All displayed values live in snapshot state
 * maps keyed by cluster index or core number. refreshState fills them, and a LaunchedEffect
 * repeats it every 1500 ms while the screen is composed. Three dialogs are driven by rangeSpec,
 * governorSpec and showRestore: a card row sets the state, the dialog appears on the next
 * recomposition, and Apply or Cancel clears it. Apply handlers call CpuController first, then
 * write the chosen values into the maps so the cards change before the next poll. Frequency
 * sliders move over indices into CLUSTER_STEPS, and indexOfNearest maps a MHz value back to an
 * index.
 */
package org.raltero.settings.rodin.monitor

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.PartsToast
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Allowed frequency steps per cluster, in MHz.
 */
private val CLUSTER_STEPS: Map<Int, List<Int>> = mapOf(
    0 to (300..2100 step 100).toList(),
    1 to (400..3000 step 100).toList(),
    2 to ((1000..3200 step 100).toList() + listOf(3250)),
)

/**
 * Returns the index of the element closest to value, so a frequency read from the system that is
 * not an allowed step still lands on a slider position.
 */
private fun List<Int>.indexOfNearest(value: Int): Int {
    // An empty list yields 0, not -1, so callers can use the result as a position without a check.
    if (isEmpty()) return 0
    // An exact match wins immediately and skips the scan.
    indexOf(value).takeIf { it >= 0 }?.let { return it }
    var bestIdx = 0
    var bestDelta = abs(this[0] - value)
    for (i in 1 until size) {
        val d = abs(this[i] - value)
        // Strict less-than keeps the earlier index on a tie. With [300, 400] and value 350 both
        // deltas are 50, so index 0 (300 MHz) is returned.
        if (d < bestDelta) {
            bestDelta = d
            bestIdx = i
        }
    }
    // For [300, 400, 500] and value 480, the deltas are 180, 80 and 20, so index 2 is returned.
    return bestIdx
}

/**
 * CPU Control detail screen: per-cluster frequency range and governor,
 * per-core online toggles and a restore-defaults entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CpuControlScreen(onBack: () -> Unit) {
    // Context is captured once here and passed into CpuController writes and toasts from click
    // lambdas, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Horizontal inset shared by the section headers and cards. The headers add another 16.dp on
    // top of it so their text lines up with the list item content.
    val outerPadding = 16.dp

    // Live core state. Re-polled every 1500 ms below.
    val coreStates = remember { mutableStateMapOf<Int, Boolean>() }
    // Requested minimum and maximum MHz per cluster index. These hold what was read back or last
    // applied, not the running frequency. When an entry is missing, readers fall back to the
    // ClusterSpec defaults.
    val clusterRequestedMin = remember { mutableStateMapOf<Int, Int>() }
    val clusterRequestedMax = remember { mutableStateMapOf<Int, Int>() }
    // Governor name per cluster index, as reported by CpuController or as just chosen in the
    // governor dialog.
    val clusterGovernors = remember { mutableStateMapOf<Int, String>() }
    // Running frequency in MHz of each cluster's first online core.
    val clusterCurrentFreq = remember { mutableStateMapOf<Int, Long>() }

    // Dialog state.
    var rangeSpec by remember {
        // Non-null while the frequency range dialog is open, and names the cluster being edited.
        mutableStateOf<CpuController.ClusterSpec?>(null)
    }
    // Non-null while the governor dialog is open, for the cluster it names.
    var governorSpec by remember {
        mutableStateOf<CpuController.ClusterSpec?>(null)
    }
    // True while the restore-defaults confirmation dialog is shown.
    var showRestore by remember { mutableStateOf(false) }

    // Re-reads everything the screen shows from CpuController into the state maps. Writing to
    // these snapshot maps triggers recomposition of every reader.
    fun refreshState() {
        // Core numbers 0 to 7 are polled here, matching the eight rows of the core toggles
        // section.
        for (i in 0 until 8) {
            coreStates[i] = CpuController.isCoreOnline(i)
        }
        // Cores are read first so the loop below can choose a core that is currently online.
        for (spec in CpuController.CLUSTERS) {
            // The spec's min and max are passed as defaults to the getters.
            clusterRequestedMin[spec.index] =
                CpuController.getClusterMinFreq(spec.policy, spec.minFreqMhz)
            clusterRequestedMax[spec.index] =
                CpuController.getClusterMaxFreq(spec.policy, spec.maxFreqMhz)
            clusterGovernors[spec.index] =
                CpuController.getClusterGovernor(spec.policy)
            // Reads the first core of the cluster that coreStates marks online, or spec.policy
            // when none is. The getter's kHz value is divided by 1000 to MHz, so 1804800 kHz is
            // stored as 1804 MHz.
            clusterCurrentFreq[spec.index] = CpuController.getCoreFreqKhz(
                spec.cores.firstOrNull { coreStates[it] == true } ?: spec.policy,
            ) / 1000
        }
    }

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. Cancellation ends delay and turns isActive false.
    LaunchedEffect(Unit) {
        refreshState()
        while (isActive) {
            refreshState()
            // The 1500 ms pause sets how stale the running frequency and core states can be.
            delay(1500)
        }
    }

    // Confirmation for restoring defaults. Nothing changes unless the confirm button is pressed.
    if (showRestore) {
        // The confirm button calls refreshState right after restoreDefaults, so the cards show the
        // read-back values at once instead of waiting up to 1500 ms for the next poll.
        AlertDialog(
            onDismissRequest = { showRestore = false },
            title = { Text(stringResource(R.string.cpu_restore_title)) },
            text = { Text(stringResource(R.string.cpu_restore_message)) },
            confirmButton = {
                TextButton(onClick = {
                    CpuController.restoreDefaults(ctx)
                    showRestore = false
                    refreshState()
                    PartsToast.show(ctx, R.string.cpu_restore_toast)
                }) { Text(stringResource(R.string.btn_restore)) }
            },
            dismissButton = {
                TextButton(onClick = { showRestore = false }) {
                    // Cancel and outside taps only close the dialog.
                    Text(stringResource(R.string.btn_cancel))
                }
            },
        )
    }

    // Governor selection dialog; the currently-applied governor is
    // pre-selected.
    governorSpec?.let { spec ->
        var selectedGov by remember(spec.index) {
            // Keyed on spec.index and scoped to this let block. Closing the dialog drops the
            // selection, and each opening seeds it again from the applied governor, or from the
            // spec default if none has been read yet.
            mutableStateOf(clusterGovernors[spec.index] ?: spec.defaultGovernor)
        }
        // Apply writes through CpuController, then updates clusterGovernors directly so the card
        // shows the choice before the next poll.
        AlertDialog(
            onDismissRequest = { governorSpec = null },
            title = { Text(stringResource(R.string.cpu_governor_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The dialog lists only the names in AVAILABLE_GOVERNORS. A current governor
                    // outside that list pre-selects no radio button.
                    for (g in CpuController.AVAILABLE_GOVERNORS) {
                        // The whole row is clickable, not only the radio button, and both set the
                        // same selection.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedGov = g }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = (selectedGov == g),
                                onClick = { selectedGov = g },
                            )
                            // Gap between the radio button and the governor name.
                            Spacer(Modifier.size(12.dp))
                            Text(text = g, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            },
            confirmButton = {
                FilledTonalButton(onClick = {
                    CpuController.setClusterGovernor(ctx, spec.policy, selectedGov)
                    clusterGovernors[spec.index] = selectedGov
                    governorSpec = null
                }) { Text(stringResource(R.string.btn_apply)) }
            },
            dismissButton = {
                TextButton(onClick = { governorSpec = null }) {
                    // Cancel leaves both the system and clusterGovernors unchanged.
                    Text(stringResource(R.string.btn_cancel))
                }
            },
        )
    }

    // Frequency range picker: a two-handle RangeSlider for a range, or a
    // one-handle Slider when the cluster is locked to a single frequency.
    rangeSpec?.let { spec ->
        val steps = CLUSTER_STEPS[spec.index] ?: listOf(spec.minFreqMhz, spec.maxFreqMhz)
        // The dialog opens at the last requested limits, or at the spec limits before the first
        // poll has filled the maps.
        val initialMin = clusterRequestedMin[spec.index] ?: spec.minFreqMhz
        val initialMax = clusterRequestedMax[spec.index] ?: spec.maxFreqMhz

        // The sliders work on float indices into steps, not on MHz, so each stop is one allowed
        // frequency even where gaps are uneven, such as 3200 to 3250 in cluster 2.
        val initialStartIdx = steps.indexOfNearest(initialMin).toFloat()
        val initialEndIdx = steps.indexOfNearest(initialMax).toFloat()

        // Lock mode starts on when the requested min equals max, or when CpuController reports the
        // cluster as locked.
        var locked by remember(spec.index) {
            mutableStateOf(
                initialMin == initialMax ||
                    CpuController.isClusterLocked(ctx, spec.policy)
            )
        }
        // Range and single positions are remembered per cluster. Each opening starts them again
        // from the current limits.
        var rangeIdx by remember(spec.index) {
            mutableStateOf(initialStartIdx..initialEndIdx)
        }
        // The single-value slider starts at the current maximum, so switching to lock mode first
        // offers the top of the existing range.
        var singleIdx by remember(spec.index) { mutableStateOf(initialEndIdx) }

        // Slider values are continuous floats. Rounding and clamping turns them into valid list
        // indices, for example 4.6 becomes 5.
        val safeStartIdx = rangeIdx.start.roundToInt()
            .coerceIn(0, steps.lastIndex)
        val safeEndIdx = rangeIdx.endInclusive.roundToInt()
            .coerceIn(0, steps.lastIndex)
        // The getOrNull fallbacks only apply when the index lies outside steps.
        val startMhz = steps.getOrNull(safeStartIdx) ?: spec.minFreqMhz
        val endMhz = steps.getOrNull(safeEndIdx) ?: spec.maxFreqMhz
        val safeSingleIdx = singleIdx.roundToInt()
            .coerceIn(0, steps.lastIndex)
        // This is the frequency the locked mode will apply, and it is also shown in the title and
        // passed to getRecommendedGovernor.
        val singleMhz = steps.getOrNull(safeSingleIdx) ?: endMhz

        // The title shows the values the sliders currently select, so it updates live while
        // dragging and before anything is applied.
        AlertDialog(
            onDismissRequest = { rangeSpec = null },
            title = {
                Column {
                    // Labels are tied to cluster index: 0 covers CPU 0 to 3, 1 covers CPU 4 to 6,
                    // and any other index is shown as CPU 7.
                    val clusterLabel = when (spec.index) {
                        0 -> "CPU 0\u20133"
                        1 -> "CPU 4\u20136"
                        else -> "CPU 7"
                    }
                    Text(
                        text = clusterLabel,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Locked mode shows one frequency with the locked tag. Range mode shows start
                    // and end.
                    Text(
                        text = if (locked) {
                            "$singleMhz MHz \u00b7 " +
                                stringResource(R.string.cpu_locked_tag)
                        } else {
                            "$startMhz MHz \u2013 $endMhz MHz"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Two chips act as a mode switch. Exactly one is selected, because both read
                    // the same locked flag.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Switching modes keeps both slider positions, so toggling back and forth
                        // loses no selection.
                        FilterChip(
                            selected = !locked,
                            onClick = { locked = false },
                            label = { Text(stringResource(R.string.cpu_mode_range)) },
                            modifier = Modifier.weight(1f),
                        )
                        FilterChip(
                            selected = locked,
                            onClick = { locked = true },
                            label = { Text(stringResource(R.string.cpu_range_lock)) },
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // Space between the mode chips and the slider.
                    Spacer(Modifier.height(16.dp))

                    // Only the slider for the active mode is composed.
                    if (locked) {
                        // Hints at the governor expected for the locked frequency. Any answer
                        // other than performance or powersave shows the schedutil text.
                        val autoGovernorText =
                            when (CpuController.getRecommendedGovernor(spec, singleMhz)) {
                                "performance" -> stringResource(R.string.cpu_gov_auto_perf)
                                "powersave" -> stringResource(R.string.cpu_gov_auto_powersave)
                                else -> stringResource(R.string.cpu_gov_auto_schedutil)
                            }
                        // The hint follows singleMhz, so it updates while the slider is dragged.
                        Text(
                            text = autoGovernorText,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        // For n allowed values the slider spans 0 to n-1 with n-2 intermediate
                        // stops, so each stop is one index. Cluster 0 has 19 values (300 to 2100
                        // by 100), giving range 0 to 18 with 17 steps.
                        Slider(
                            value = singleIdx,
                            onValueChange = { singleIdx = it },
                            valueRange = 0f..steps.lastIndex.toFloat(),
                            steps = steps.size - 2,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // Same index mapping as the single slider. The two handles give the start
                        // and end indices.
                        RangeSlider(
                            value = rangeIdx,
                            onValueChange = { rangeIdx = it },
                            valueRange = 0f..steps.lastIndex.toFloat(),
                            steps = steps.size - 2,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
            confirmButton = {
                FilledTonalButton(onClick = {
                    val cpuLabel = when (spec.index) {
                        // Short core range used inside the toast text, without the CPU prefix used
                        // in the titles.
                        0 -> "0\u20133"
                        1 -> "4\u20136"
                        else -> "7"
                    }
                    if (locked) {
                        // Locking passes the same value as min and max together with a true flag.
                        CpuController.setClusterRange(
                            ctx, spec.policy, singleMhz, singleMhz, true,
                        )
                        // The local maps are updated right away so the cluster card shows the new
                        // limits without waiting for a poll.
                        clusterRequestedMin[spec.index] = singleMhz
                        clusterRequestedMax[spec.index] = singleMhz
                        // The governor is read back rather than left unchanged, so the card shows
                        // what CpuController reports after the range change.
                        clusterGovernors[spec.index] =
                            CpuController.getClusterGovernor(spec.policy)
                        // The toast string is formatted with the core range and the locked MHz.
                        val msg = ctx.getString(R.string.cpu_toast_locked, cpuLabel, singleMhz)
                        PartsToast.show(ctx, msg)
                    } else {
                        // Range mode applies the handle values with the flag set to false.
                        CpuController.setClusterRange(
                            ctx, spec.policy, startMhz, endMhz, false,
                        )
                        // Same immediate map update as in lock mode, with the two handle values.
                        clusterRequestedMin[spec.index] = startMhz
                        clusterRequestedMax[spec.index] = endMhz
                        clusterGovernors[spec.index] =
                            CpuController.getClusterGovernor(spec.policy)
                        // The toast string is formatted with the core range, start MHz and end
                        // MHz.
                        val msg = ctx.getString(
                            R.string.cpu_toast_range_applied,
                            cpuLabel,
                            startMhz,
                            endMhz,
                        )
                        // After either branch the dialog closes by clearing rangeSpec.
                        PartsToast.show(ctx, msg)
                    }
                    rangeSpec = null
                }) { Text(stringResource(R.string.btn_apply)) }
            },
            dismissButton = {
                TextButton(onClick = { rangeSpec = null }) {
                    // Cancel discards slider changes. The remembered positions are dropped
                    // together with the dialog.
                    Text(stringResource(R.string.btn_cancel))
                }
            },
        )
    }

    // The main screen is composed after the dialog blocks. Dialogs render in their own window, so
    // the order here does not hide them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.cpu_page_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow has no content description, and tapping it calls onBack.
                        Icon(
                            imageVector = Icons.Default.ChevronLeft,
                            contentDescription = null,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    top = padding.calculateTopPadding() + 8.dp,
                    bottom = padding.calculateBottomPadding() + 32.dp,
                ),
            verticalArrangement = Arrangement.Top,
        ) {
            // ---- Clusters section -------------------------------------
            CpuController.CLUSTERS.forEach { spec ->
                val label = when (spec.index) {
                    // Same index-to-label mapping as in the range dialog title.
                    0 -> "CPU 0\u20133"
                    1 -> "CPU 4\u20136"
                    else -> "CPU 7"
                }
                // Values come from the polled or just-applied maps, with spec defaults shown until
                // the first refresh completes.
                val currentMin = clusterRequestedMin[spec.index] ?: spec.minFreqMhz
                val currentMax = clusterRequestedMax[spec.index] ?: spec.maxFreqMhz
                val governor = clusterGovernors[spec.index] ?: spec.defaultGovernor

                // Section header above each cluster card.
                Text(
                    text = label,
                    modifier = Modifier.padding(
                        start = outerPadding + 16.dp,
                        top = 8.dp,
                        bottom = 6.dp,
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )

                // Each cluster card has three rows: requested range (opens the range dialog),
                // running frequency (read-only) and governor (opens the governor dialog).
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = outerPadding, vertical = 2.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ),
                ) {
                    // A range whose min equals max is shown as locked here, without asking
                    // CpuController, unlike the dialog's first lock state.
                    ListItem(
                        headlineContent = {
                            Text(
                                stringResource(R.string.cpu_freq_title),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        },
                        supportingContent = {
                            val locked = currentMin == currentMax
                            Text(
                                if (locked) {
                                    "$currentMin MHz \u00b7 " +
                                        stringResource(R.string.cpu_locked_tag)
                                } else {
                                    "$currentMin MHz \u2013 $currentMax MHz"
                                },
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        leadingContent = {
                            Icon(
                                imageVector = Icons.Default.Speed,
                                contentDescription = null,
                            )
                        },
                        trailingContent = {
                            Icon(
                                imageVector = Icons.Default.Tune,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent,
                        ),
                        modifier = Modifier.clickable { rangeSpec = spec },
                    )
                    // Dividers sit only between the three rows of the card.
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme
                            .outlineVariant.copy(alpha = 0.4f),
                    )
                    // Shows the polled running MHz, or 0 before the first poll. It has no click
                    // handler and is tagged locked by the same min == max test.
                    ListItem(
                        headlineContent = {
                            Text(
                                stringResource(R.string.cpu_current_freq_title),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        },
                        supportingContent = {
                            val locked = currentMin == currentMax
                            val runningMhz = clusterCurrentFreq[spec.index] ?: 0L
                            Text(
                                if (locked) {
                                    "$runningMhz MHz \u00b7 " +
                                        stringResource(R.string.cpu_locked_tag)
                                } else {
                                    "$runningMhz MHz"
                                },
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent,
                        ),
                    )
                    // Divider between the running frequency row and the governor row.
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme
                            .outlineVariant.copy(alpha = 0.4f),
                    )
                    // Tapping this row sets governorSpec, which opens the governor dialog for this
                    // cluster.
                    ListItem(
                        headlineContent = {
                            Text(
                                stringResource(R.string.cpu_governor_title),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        },
                        supportingContent = {
                            Text(
                                governor,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        leadingContent = {
                            Icon(
                                imageVector = Icons.Default.Settings,
                                contentDescription = null,
                            )
                        },
                        trailingContent = {
                            Icon(
                                imageVector = Icons.Default.Tune,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent,
                        ),
                        modifier = Modifier.clickable { governorSpec = spec },
                    )
                }
                // Space between consecutive cluster cards.
                Spacer(Modifier.height(12.dp))
            }

            // ---- Core toggles section ---------------------------------
            Text(
                text = stringResource(R.string.cpu_cores_status),
                modifier = Modifier.padding(
                    start = outerPadding + 16.dp,
                    top = 8.dp,
                    bottom = 6.dp,
                ),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
            )

            // One card holds a row for each of the eight cores polled in refreshState.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = outerPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                ),
            ) {
                for (i in 0 until 8) {
                    // A core with no polled state yet is shown as online.
                    val online = coreStates[i] ?: true
                    // CPU 0 is always online and cannot be toggled.
                    val isBootCore = i == 0
                    // Core 0 gets a fixed summary and a switch that is always on and disabled.
                    // Every other core shows its online state and can be toggled.
                    ListItem(
                        headlineContent = {
                            Text(
                                "CPU $i",
                                style = MaterialTheme.typography.titleMedium,
                            )
                        },
                        supportingContent = {
                            val detail = when (i) {
                                // Core 0's text comes from its own resource, whatever its polled
                                // state.
                                0 -> stringResource(R.string.core_0_summary)
                                else ->
                                    if (online) {
                                        stringResource(R.string.core_online)
                                    } else {
                                        stringResource(R.string.core_offline)
                                    }
                            }
                            Text(
                                detail,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        leadingContent = {
                            Icon(
                                imageVector = Icons.Default.Memory,
                                contentDescription = null,
                            )
                        },
                        trailingContent = {
                            Switch(
                                checked = if (isBootCore) true else online,
                                onCheckedChange = { enabled ->
                                    if (!isBootCore) {
                                        // The isBootCore check repeats the disabled switch, so
                                        // core 0 is never sent to setCoreOnline.
                                        CpuController.setCoreOnline(ctx, i, enabled)
                                        // This optimistic update shows the new position at once.
                                        // The next poll overwrites it with what isCoreOnline
                                        // reports.
                                        coreStates[i] = enabled
                                    }
                                },
                                enabled = !isBootCore,
                            )
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent,
                        ),
                    )
                    // No divider is drawn after the last core row.
                    if (i < 7) {
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme
                                .outlineVariant.copy(alpha = 0.4f),
                        )
                    }
                }
            }

            // Space between the core toggles card and the restore card.
            Spacer(Modifier.height(16.dp))

            // ---- Restore defaults -------------------------------------
            Card(
                onClick = { showRestore = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = outerPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                ),
            ) {
                // The restore row is styled in the error colour. Tapping the card only opens the
                // confirmation dialog, and nothing is reset until it is confirmed.
                ListItem(
                    headlineContent = {
                        Text(
                            stringResource(R.string.cpu_restore_btn),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    },
                    supportingContent = null,
                    trailingContent = {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
