/*
 * Holds the fixed pieces of a thermal settings screen as composable lambdas stored in the vals of
 * one object, so each lambda is created once and the same instance can be passed into any slot
 * that needs a title, icon, button label or list item. None of them take arguments. Their output
 * depends only on string resources and the current MaterialTheme. Each receiver type decides where
 * a lambda can go: ColumnScope inside a Column-scoped container, RowScope as button content,
 * LazyItemScope as a lazy list item, and no receiver for a plain slot.
 */
package org.raltero.settings.rodin.thermal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.raltero.settings.rodin.R

internal object ComposableSingletonsThermalManagementScreen {
    /**
     * With maxLines = 1 and Ellipsis, a long translated title stays on one line and is cut with an
     * ellipsis instead of wrapping.
     */
    internal val topBarTitle: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.thermal_title),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts. Unlike the decorative icons below, it
     * passes a spoken description.
     */
    internal val navigateUpIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.navigate_up),
        )
    }

    internal val addAppIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.Add,
            contentDescription = stringResource(R.string.thermal_add_app),
        )
    }

    /**
     * The ColumnScope receiver means this content can only be placed inside a Column-scoped
     * container. It fills the full width with 16dp padding and spaces the icon 16dp from the text.
     */
    internal val chargingBannerContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription makes screen readers skip this icon. The two texts beside
            // it carry the meaning.
            Icon(
                Icons.Filled.BatteryChargingFull,
                modifier = Modifier.size(24.dp),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // Stacks a title line over a body line, 4dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(R.string.thermal_charging_toast_connected),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.thermal_charging_banner_body),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    internal val enableTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.thermal_enable_title),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val enableIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Info,
            modifier = Modifier.size(20.dp),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The error colour here and on resetCardIcon marks reset as a destructive action.
     * resetDialogTitle shows the same string with headlineSmall instead.
     */
    internal val resetCardTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.thermal_reset_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val resetCardSummary: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.thermal_reset_summary),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Uses the same RestartAlt image as resetDialogIcon, but with a fixed 24dp size and the error
     * tint.
     */
    internal val resetCardIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.RestartAlt,
            modifier = Modifier.size(24.dp),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Passes the localized per-app label to PartsCategory as its only argument.
     */
    internal val perAppCategory: @Composable LazyItemScope.() -> Unit = {
        PartsCategory(
            stringResource(R.string.thermal_per_app_label),
        )
    }

    /**
     * The LazyItemScope receiver lets this be emitted as an item in a lazy list. It uses the muted
     * onSurfaceVariant colour and extra horizontal padding.
     */
    internal val noAppsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.thermal_no_apps),
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The RowScope receiver matches the content lambda of Material buttons.
     */
    internal val resetConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.thermal_reset_confirm))
    }

    /**
     * Takes the label from the platform's android.R.string.cancel rather than the app's resources,
     * so it follows the system translation.
     */
    internal val resetCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    internal val resetDialogIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.RestartAlt, contentDescription = null)
    }

    internal val resetDialogTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.thermal_reset_title),
            style = MaterialTheme.typography.headlineSmall,
        )
    }

    internal val resetDialogText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.thermal_reset_confirm_body),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.thermal_search_apps))
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    /**
     * Same content as resetCancelButtonText, kept as its own val.
     */
    internal val profileCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    internal val profileApplyButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.thermal_apply))
    }
}
