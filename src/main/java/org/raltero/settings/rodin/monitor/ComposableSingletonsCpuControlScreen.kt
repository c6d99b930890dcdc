/*
 * Holds the fixed pieces of a CPU control screen as composable lambdas: text for the restore,
 * governor and range dialogs, mode labels, the top bar title and back icon, row titles, icon tiles
 * and chevrons, and a ready-made restore card body. Each lambda reads its text through
 * stringResource at the moment it runs, so it follows the current locale. Callers pass these
 * properties into slots of screen components rather than building the same content inline. Only
 * restoreCardContent depends on other members, pulling in the restore card's title, summary and
 * icon.
 */
package org.raltero.settings.rodin.monitor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.ui.IconTile

/**
 * Each property is created once when the object initializes and shared by every caller until it is
 * reassigned. The properties are internal vars, so code in the same module can swap one.
 */
object ComposableSingletonsCpuControlScreen {
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so this can be
     * passed directly as a button's content.
     */
    internal var restoreButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.restore)) }
    /**
     * Cancel labels use the platform android.R string, while the other labels use the app's own R
     * resources.
     */
    internal var restoreCancelButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(android.R.string.cancel)) }
    /**
     * Title and body lambdas take no receiver, which matches the plain composable slots of a
     * dialog.
     */
    internal var restoreDialogTitle: @Composable () -> Unit = @Composable { Text(text = stringResource(R.string.cpu_restore_title)) }
    internal var restoreDialogText: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.cpu_restore_confirm))
        }
    /**
     * The governor dialog gets OK and Cancel button labels and a title here, but no body text.
     */
    internal var governorOkButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.ok)) }
    internal var governorCancelButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(android.R.string.cancel)) }
    internal var governorDialogTitle: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.cpu_governor_dialog_title))
        }
    /**
     * Button labels for the dialog that applies a requested frequency range.
     */
    internal var applyRangeButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cpu_apply_range)) }
    internal var rangeCancelButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(android.R.string.cancel)) }
    /**
     * The labels for the two range modes take no receiver, so any plain composable slot can host
     * them.
     */
    internal var dynamicRangeModeLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.cpu_mode_dynamic_range))
        }
    internal var exactLockModeLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.cpu_mode_exact_lock))
        }
    /**
     * maxLines = 1 with ellipsis overflow keeps the title on a single line, cutting off a long
     * translation with an ellipsis.
     */
    internal var topBarTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.cpu_title),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and the content description gives
     * screen readers a label for the back action.
     */
    internal var navigateUpIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.navigate_up)
            )
        }
    internal var requestedRangeTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.cpu_requested_range),
                style = MaterialTheme.typography.titleMedium
            )
        }
    /**
     * Every icon tile here uses the same 36.dp size and primaryContainer/onPrimaryContainer pair,
     * so the leading icons on the rows match one another.
     */
    internal var requestedRangeIcon: @Composable () -> Unit =
        @Composable {
            IconTile(
                icon = Icons.Filled.Tune,
                size = 36.dp,
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    /**
     * The null contentDescription marks the chevron as decorative, so accessibility services skip
     * it. Its 16.dp size keeps it smaller than the leading tiles.
     */
    internal var requestedRangeChevron: @Composable () -> Unit =
        @Composable {
            Icon(
                modifier = Modifier.size(16.dp),
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                contentDescription = null
            )
        }
    /**
     * Styled as titleMedium like the other row titles.
     */
    internal var effectiveRangeTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.cpu_effective_range),
                style = MaterialTheme.typography.titleMedium
            )
        }
    internal var governorTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.cpu_governor_title),
                style = MaterialTheme.typography.titleMedium
            )
        }
    internal var governorIcon: @Composable () -> Unit =
        @Composable {
            IconTile(
                icon = Icons.Filled.Speed,
                size = 36.dp,
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    internal var governorChevron: @Composable () -> Unit =
        @Composable {
            Icon(
                modifier = Modifier.size(16.dp),
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                contentDescription = null
            )
        }
    internal var coreIcon: @Composable () -> Unit =
        @Composable {
            IconTile(
                icon = Icons.Filled.Memory,
                size = 36.dp,
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    internal var restoreCardTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.cpu_restore_card_title),
                style = MaterialTheme.typography.titleMedium
            )
        }
    /**
     * onSurfaceVariant makes the summary secondary to the titleMedium headline above it.
     */
    internal var restoreCardSummary: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.cpu_restore_card_summary),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    internal var restoreCardIcon: @Composable () -> Unit =
        @Composable {
            IconTile(
                icon = Icons.Filled.RestartAlt,
                size = 36.dp,
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    /**
     * The ColumnScope receiver fits a column-style content slot such as a card's. The other
     * properties are read through the object each time this runs, so reassigning one of them
     * changes what the card shows. The transparent container color lets the surrounding background
     * show instead of ListItem's default fill.
     */
    internal var restoreCardContent: @Composable ColumnScope.() -> Unit =
        @Composable {
            ListItem(
                headlineContent = ComposableSingletonsCpuControlScreen.restoreCardTitle,
                supportingContent = ComposableSingletonsCpuControlScreen.restoreCardSummary,
                leadingContent = ComposableSingletonsCpuControlScreen.restoreCardIcon,
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }
}
