/*
 * Holds the fixed pieces of the profile editor screen as composable lambdas stored in static
 * fields: reset and cancel button labels, the reset dialog title, the back icon, the enable row's
 * title and summary, and a reset card. The card is put together from three of the other fields:
 * its title, its summary and its icon tile. Everything comes from string resources and the current
 * MaterialTheme, so each instance can be built once and reused.
 */
package org.raltero.settings.rodin.profiles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.ui.IconTile

internal object ComposableSingletonsProfileEditorScreen {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these two fit as
     * button labels.
     */
    @JvmField val resetButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.profile_reset_button)) }
    /**
     * This uses the platform's android.R.string.cancel, so its translation comes from the system
     * rather than the app's own resources.
     */
    @JvmField val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(android.R.string.cancel)) }
    @JvmField val resetDialogTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.profile_reset_dialog_title)) }
    @JvmField val navigateUpIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(id = R.string.navigate_up)) }
    @JvmField val enableTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.profile_enable_title), style = MaterialTheme.typography.titleMedium) }
    @JvmField val enableSummary: @Composable () -> Unit = { Text(text = stringResource(R.string.profile_enable_summary), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    @JvmField val resetCardTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.profile_reset_card_title), style = MaterialTheme.typography.titleMedium) }
    @JvmField val resetCardSummary: @Composable () -> Unit = { Text(text = stringResource(R.string.profile_reset_card_summary), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    /**
     * The primaryContainer and onPrimaryContainer colors are a Material 3 pairing meant to give
     * contrast. The tile size is fixed at 36dp.
     */
    @JvmField val resetIcon: @Composable () -> Unit = { IconTile(icon = Icons.Filled.RestartAlt, size = 36.dp, containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.onPrimaryContainer) }
    /**
     * The title, summary and icon fields are read only when this lambda runs, after the object has
     * been fully initialized, so declaration order does not matter here. A Transparent container
     * lets the enclosing card's color show through instead of ListItem's own surface color.
     */
    @JvmField val resetCard: @Composable ColumnScope.() -> Unit = {
            ListItem(
                headlineContent = resetCardTitle,
                supportingContent = resetCardSummary,
                leadingContent = resetIcon,
                colors = androidx.compose.material3.ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent)
            )
        }
}
