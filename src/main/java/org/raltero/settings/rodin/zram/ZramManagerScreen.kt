/*
 * Shows a Compose settings screen where the user picks a zram preset and a compression algorithm,
 * sets swappiness, and can restore defaults. The screen reads all values once from ZramController
 * into local Compose state. Each user action updates that state first, so the UI changes right
 * away, and then passes the new value to the matching ZramController setter. Preset and algorithm
 * clicks also show a toast. The slider is the exception: it changes only local state while
 * dragging and saves once the drag ends. Restoring defaults goes through a confirmation dialog,
 * which a boolean state flag shows and hides.
 */
package org.raltero.settings.rodin.zram

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.ui.Motion
import org.raltero.settings.rodin.utils.PartsToast
import kotlin.math.roundToInt

/**
 * Builds the whole page from one composable; onBack is only wired to the top bar's back arrow, so
 * the caller decides what leaving the screen means.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZramManagerScreen(onBack: () -> Unit) {
    // The context is captured by every click lambda below, both for the ZramController reads and
    // writes and for formatting toast text with getString.
    val context = LocalContext.current
    // Cards use this inset on both sides, and category labels start at 16.dp plus this value (32dp
    // in total), so all sections share one left edge.
    val horizontalPadding = 16.dp

    // remember has no keys, so these reads run only when the screen first enters composition;
    // values changed elsewhere while it stays composed are not picked up.
    var selectedPreset by remember { mutableStateOf(ZramController.getSelectedPreset(context)) }
    var selectedAlgorithm by remember { mutableStateOf(ZramController.getSelectedAlgorithm(context)) }
    // Kept as a Float because Slider works in Float; the stored value is an Int, converted here
    // and rounded back with roundToInt when saved.
    var swappiness by remember { mutableFloatStateOf(ZramController.getSwappiness(context).toFloat()) }
    // Drives the if-block below: true composes the AlertDialog, and false removes it on the next
    // recomposition.
    var showRestoreDialog by remember { mutableStateOf(false) }

    if (showRestoreDialog) {
        // Confirm sets the local state by hand to SIZE_8GB, LZO_RLE and DEFAULT_SWAPPINESS rather
        // than reading them back from the controller. These values must stay in step with whatever
        // restoreDefaults stores, or the screen shows values other than the saved ones until it is
        // reopened.
        AlertDialog(
            onDismissRequest = { showRestoreDialog = false },
            icon = null,
            title = { Text(stringResource(R.string.zram_restore_title)) },
            text = { Text(stringResource(R.string.zram_restore_summary)) },
            confirmButton = {
                TextButton(onClick = {
                    ZramController.restoreDefaults(context)
                    selectedPreset = ZramController.ZramPreset.SIZE_8GB
                    selectedAlgorithm = ZramController.CompAlgorithm.LZO_RLE
                    swappiness = ZramController.DEFAULT_SWAPPINESS.toFloat()
                    showRestoreDialog = false
                    PartsToast.show(context, R.string.zram_restore_toast)
                }) {
                    Text(stringResource(R.string.common_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRestoreDialog = false }) {
                    // Cancel and an outside tap (onDismissRequest) both only clear the flag;
                    // neither calls ZramController, so nothing is saved or changed.
                    Text(stringResource(R.string.common_cancel))
                }
            }
        )
    }

    // The content Column adds the Scaffold's innerPadding to its own top (8dp) and bottom (32dp)
    // margins, so the scrolling list starts below the TopAppBar and ends with extra room.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.zram_page_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    top = innerPadding.calculateTopPadding() + 8.dp,
                    bottom = innerPadding.calculateBottomPadding() + 32.dp
                )
        ) {
            // Header
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .padding(bottom = 12.dp),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                // The header card gets a title, a summary and a help slot; the help slot holds
                // four blocks (intro, recommendation, compression, swappiness), separated by
                // SettingsSpacing.cardInnerSpacing spacers, with each block after the intro having
                // a bold title.
                SettingDialogHeader(
                    title = stringResource(R.string.zram_title),
                    summary = stringResource(R.string.zram_summary),
                    helpContent = {
                        Text(text = stringResource(R.string.zram_help_intro))
                        Spacer(modifier = Modifier.height(SettingsSpacing.cardInnerSpacing))
                        Text(text = stringResource(R.string.zram_help_rec_title), fontWeight = FontWeight.Bold)
                        Text(text = stringResource(R.string.zram_help_rec_content))
                        Spacer(modifier = Modifier.height(SettingsSpacing.cardInnerSpacing))
                        Text(text = stringResource(R.string.zram_help_comp_title), fontWeight = FontWeight.Bold)
                        Text(text = stringResource(R.string.zram_help_comp_content))
                        Spacer(modifier = Modifier.height(SettingsSpacing.cardInnerSpacing))
                        Text(text = stringResource(R.string.zram_help_swap_title), fontWeight = FontWeight.Bold)
                        Text(text = stringResource(R.string.zram_help_swap_content))
                    }
                )
            }

            // Presets Category
            Text(
                text = stringResource(R.string.zram_presets_category),
                modifier = Modifier.padding(start = 16.dp + horizontalPadding, top = 4.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            // The outer card gives the preset group its rounded extraLarge shape and background;
            // the row cards inside use RectangleShape, so only the group's outer corners are
            // rounded.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                // Rows follow the enum's declaration order, so adding a ZramPreset entry adds a
                // row here with no other change, provided the entry has titleRes and summaryRes.
                ZramController.ZramPreset.entries.forEachIndexed { index, preset ->
                    val isSelected = selectedPreset == preset
                    // Decides whether to draw a divider; with three entries, for example, indices
                    // 0 and 1 get a divider below them and index 2, the last, does not.
                    val isLast = index == ZramController.ZramPreset.entries.lastIndex

                    // The click sets local state, then saves through ZramController, then toasts
                    // with the preset's title in the applied message; clicking the already
                    // selected row saves and toasts again.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RectangleShape,
                        onClick = {
                            selectedPreset = preset
                            ZramController.setSelectedPreset(context, preset)
                            PartsToast.show(context, context.getString(R.string.zram_applied_toast, context.getString(preset.titleRes)))
                        },
                        colors = CardDefaults.cardColors(
                            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
                        )
                    ) {
                        // The ListItem is transparent so the row card's colour shows through:
                        // secondaryContainer when selected, transparent otherwise. The RadioButton
                        // has a null onClick, so taps fall through to the card. The trailing check
                        // fades in or out through AnimatedContent, which is keyed on isSelected
                        // and labelled with the enum name.
                        ListItem(
                            headlineContent = {
                                Text(stringResource(preset.titleRes), style = MaterialTheme.typography.titleMedium)
                            },
                            supportingContent = {
                                Text(
                                    text = stringResource(preset.summaryRes),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            leadingContent = {
                                RadioButton(selected = isSelected, onClick = null)
                            },
                            trailingContent = {
                                AnimatedContent(
                                    targetState = isSelected,
                                    transitionSpec = {
                                        fadeIn(Motion.checkFadeInSpec()) togetherWith
                                            fadeOut(Motion.checkFadeOutSpec())
                                    },
                                    label = "check_${preset.name}"
                                ) { selected ->
                                    SettingCheckIcon(visible = selected)
                                }
                            }
                        )
                    }
                    // Dividers go only between rows, and 0.4 alpha softens outlineVariant against
                    // the card's surfaceContainerHigh background.
                    if (!isLast) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }

            // Gap between the preset group and the compression group.
            Spacer(modifier = Modifier.height(16.dp))

            // Compression Algorithms Category
            Text(
                text = stringResource(R.string.zram_comp_category),
                modifier = Modifier.padding(start = 16.dp + horizontalPadding, top = 4.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            // The algorithm group uses the same layout as the preset group: a rounded outer card
            // holding rectangular, clickable row cards.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                // One row per CompAlgorithm entry in declaration order; each entry needs titleRes
                // and summaryRes for the headline, supporting text and toast.
                ZramController.CompAlgorithm.entries.forEachIndexed { index, algo ->
                    val isSelected = selectedAlgorithm == algo
                    // Same last-index test as for presets, so no divider follows the final
                    // algorithm row.
                    val isLast = index == ZramController.CompAlgorithm.entries.lastIndex

                    // Same order as for presets: local state, then
                    // ZramController.setSelectedAlgorithm, then a toast naming the algorithm;
                    // choosing one algorithm leaves the selected preset unchanged.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RectangleShape,
                        onClick = {
                            selectedAlgorithm = algo
                            ZramController.setSelectedAlgorithm(context, algo)
                            PartsToast.show(context, context.getString(R.string.zram_applied_toast, context.getString(algo.titleRes)))
                        },
                        colors = CardDefaults.cardColors(
                            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
                        )
                    ) {
                        // Transparent item colours let the selection background show; the null
                        // RadioButton onClick keeps the whole card as the only click target.
                        ListItem(
                            headlineContent = {
                                Text(stringResource(algo.titleRes), style = MaterialTheme.typography.titleMedium)
                            },
                            supportingContent = {
                                Text(
                                    text = stringResource(algo.summaryRes),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            leadingContent = {
                                RadioButton(selected = isSelected, onClick = null)
                            },
                            trailingContent = {
                                AnimatedContent(
                                    targetState = isSelected,
                                    transitionSpec = {
                                        fadeIn(Motion.checkFadeInSpec()) togetherWith
                                            fadeOut(Motion.checkFadeOutSpec())
                                    },
                                    label = "check_${algo.name}"
                                ) { selected ->
                                    SettingCheckIcon(visible = selected)
                                }
                            }
                        )
                    }
                    // Divider between algorithm rows, skipped after the last one.
                    if (!isLast) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }

            // Gap between the compression group and the swappiness card.
            Spacer(modifier = Modifier.height(16.dp))

            // Swappiness Category
            Text(
                text = stringResource(R.string.zram_swappiness_title),
                modifier = Modifier.padding(start = 16.dp + horizontalPadding, top = 4.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            // The swappiness card is not built from list rows; its Column has a 16dp inner
            // padding, which lines its contents up with the ListItem rows above.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // SpaceBetween puts the title at the left and the current value at the right,
                    // on one vertically centred line.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(stringResource(R.string.zram_swappiness_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        // Shows the rounded slider value as the user drags, before anything is
                        // saved; a raw 59.6, for example, shows as 60.
                        Text("${swappiness.roundToInt()}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                    // Small gap between the title row and its description.
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.zram_swappiness_summary),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Space between the description text and the slider.
                    Spacer(modifier = Modifier.height(12.dp))
                    // The range 0..200 with 199 steps gives 201 positions, one for each whole
                    // number from 0 to 200, so the thumb snaps to integers. onValueChange only
                    // moves local state. The value is saved once, in onValueChangeFinished,
                    // rounded with roundToInt (for example 73.0 becomes 73), so a drag does not
                    // write on every frame.
                    Slider(
                        value = swappiness,
                        onValueChange = { swappiness = it },
                        onValueChangeFinished = {
                            ZramController.setSwappiness(context, swappiness.roundToInt())
                        },
                        valueRange = 0f..200f,
                        steps = 199,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Gap before the restore action card.
            Spacer(modifier = Modifier.height(16.dp))

            // Reset Action
            Card(
                onClick = { showRestoreDialog = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                // Tapping this card only sets showRestoreDialog; defaults are stored only when the
                // dialog's confirm button is pressed.
                SettingActionItem(
                    headline = stringResource(R.string.zram_restore_title),
                    supporting = stringResource(R.string.zram_restore_short_summary)
                )
            }
        }
    }
}
