/*
 * Shows each GpuController.GpuMode as a selectable row inside one card, with a separate
 * restore-defaults card below. The selected mode is read from GpuController once, when the screen
 * enters composition. After that, only this screen's own handlers update it: a row tap sets the
 * local state, then calls GpuController.setSelectedMode, then shows a toast. The restore card only
 * opens a confirmation dialog. Confirming that dialog calls GpuController.restoreDefaults and sets
 * the mark to STOCK_BALANCED directly, without reading the stored mode again. The fixed titles,
 * icons and button labels are lambdas taken from ComposableSingletonsGpuProfilesScreen, and only
 * the per-mode text and colors are built here.
 */
package org.raltero.settings.rodin.gpu

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.ui.Motion
import org.raltero.settings.rodin.utils.PartsToast

/**
 * GPU profiles screen: one row per [GpuController.GpuMode], the selected one marked, and a
 * restore-defaults card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GpuProfilesScreen(onBack: () -> Unit) {
    // The same context is used for the GpuController calls and for building the toast strings.
    val context = LocalContext.current
    // Both outer cards use this inset, so the mode list and the restore card stay aligned at the
    // edges.
    val horizontalPadding = 16.dp

    // remember runs getSelectedMode only on the first composition. A stored mode changed elsewhere
    // while the screen is open is not reflected until the screen is composed again.
    var selectedMode by remember { mutableStateOf(GpuController.getSelectedMode(context)) }
    // The restore card sets this flag to true. The dialog's dismiss request, its cancel button and
    // its confirm button each set it back to false.
    var showRestoreDialog by remember { mutableStateOf(false) }

    // Nothing is restored until the dialog is confirmed.
    if (showRestoreDialog) {
        // On confirm, restoreDefaults runs first, then the mark is moved to STOCK_BALANCED, then
        // the dialog closes. The mark is set from a constant rather than read back from
        // GpuController.
        AlertDialog(
            onDismissRequest = { showRestoreDialog = false },
            title = ComposableSingletonsGpuProfilesScreen.restoreDialogTitle,
            text = ComposableSingletonsGpuProfilesScreen.restoreDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        GpuController.restoreDefaults(context)
                        selectedMode = GpuController.GpuMode.STOCK_BALANCED
                        showRestoreDialog = false
                    },
                    content = ComposableSingletonsGpuProfilesScreen.restoreButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showRestoreDialog = false },
                    content = ComposableSingletonsGpuProfilesScreen.cancelButtonText
                )
            }
        )
    }

    // innerPadding keeps the content below the top bar, and the extra 8dp at the top and 32dp at
    // the bottom add space at both ends of the scrolled column.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsGpuProfilesScreen.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsGpuProfilesScreen.navigateUpIcon)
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
            // The outer card draws the rounded extraLarge shape once. The rows inside are
            // rectangular, so each row's highlight fills the full width edge to edge within that
            // shape.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                // A tap moves the selection at once, then saves and applies the mode.
                GpuController.GpuMode.entries.forEachIndexed { index, mode ->
                    val isSelected = selectedMode == mode
                    // The whole row card is the click target. The selected row gets
                    // secondaryContainer as its background, and the others stay transparent so the
                    // outer card's color shows through. For example, if mode.titleRes resolves to
                    // a title T, the toast is profile_toast_gpu formatted with T.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RectangleShape,
                        onClick = {
                            selectedMode = mode
                            GpuController.setSelectedMode(context, mode)
                            PartsToast.show(context, context.getString(R.string.profile_toast_gpu, context.getString(mode.titleRes)))
                        },
                        colors = CardDefaults.cardColors(
                            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
                        )
                    ) {
                        // The RadioButton's onClick is null, so it only shows the mark and the tap
                        // goes to the card. AnimatedContent fades selectionIndicator in or out
                        // whenever isSelected changes, and its label includes the mode name so
                        // that each row's animation is distinct.
                        ListItem(
                            headlineContent = {
                                Text(stringResource(mode.titleRes), style = MaterialTheme.typography.titleMedium)
                            },
                            supportingContent = {
                                Text(
                                    text = stringResource(mode.summaryRes),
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
                                    label = "check_${mode.name}",
                                    content = ComposableSingletonsGpuProfilesScreen.selectionIndicator
                                )
                            }
                        )
                    }
                    // A divider follows every row except the last. For example, with three modes,
                    // dividers come after index 0 and index 1 only, since lastIndex is 2.
                    if (index < GpuController.GpuMode.entries.lastIndex) {
                        // The 0.4 alpha makes outlineVariant fainter, so the divider separates the
                        // rows without drawing a strong line.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }

            // This 16dp gap sets the restore card apart from the mode list.
            Spacer(modifier = Modifier.height(16.dp))

            // This card's only action is to show the dialog. Its text comes entirely from
            // restoreCardContent.
            Card(
                onClick = { showRestoreDialog = true },
                modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                ),
                content = ComposableSingletonsGpuProfilesScreen.restoreCardContent
            )
        }
    }
}
