/*
 * Holds the fixed composable lambdas of the GPU profiles screen as values of one object, so each
 * lambda is created once and the same instance is handed over on every recomposition. The texts
 * and icons fill the restore button, the cancel button, the restore dialog's title and body, and
 * the top bar's title and back icon. The three restore card pieces are read by restoreCardContent,
 * which places them into a single ListItem. None of them keeps state; each reads its strings and
 * theme values from the current composition when it is invoked.
 */
package org.raltero.settings.rodin.gpu

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.RestartAlt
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
 * Stateless composable pieces shared by the GPU profiles screen.
 */
internal object ComposableSingletonsGpuProfilesScreen {

    /**
     * The RowScope receiver matches a button's content slot, so this value can be passed straight
     * in as a button's content.
     */
    internal val restoreButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.restore))
    }

    /**
     * The label comes from the platform's own string resources, not from the app's R class.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    internal val restoreDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.gpu_restore_title))
    }

    internal val restoreDialogText: @Composable () -> Unit = {
        Text(stringResource(R.string.gpu_restore_confirm))
    }

    /**
     * One line with an ellipsis keeps a long localized title from wrapping inside the top bar.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.gpu_title),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * The auto-mirrored arrow points the other way in right-to-left layouts, and the description
     * is what accessibility services announce for the button.
     */
    internal val navigateUpIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.navigate_up)
        )
    }

    // Check mark for the selected profile, an equally sized empty box otherwise.
    internal val selectionIndicator: @Composable AnimatedContentScope.(Boolean) -> Unit = { selected ->
        if (selected) {
            // With a null description the check mark is not announced on its own.
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        } else {
            // The box has the same 24dp size as the check mark, so the slot keeps its width and
            // the row's text does not move when the selection changes.
            Box(Modifier.size(24.dp))
        }
    }

    internal val restoreCardTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.gpu_restore_card_title),
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val restoreCardSummary: @Composable () -> Unit = {
        Text(
            stringResource(R.string.gpu_restore_card_summary),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val restoreCardIcon: @Composable () -> Unit = {
        IconTile(
            icon = Icons.Filled.RestartAlt,
            size = 36.dp,
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

    /**
     * A transparent container lets the surrounding card's color show through instead of the
     * ListItem's own background.
     */
    internal val restoreCardContent: @Composable ColumnScope.() -> Unit = {
        ListItem(
            headlineContent = restoreCardTitle,
            supportingContent = restoreCardSummary,
            leadingContent = restoreCardIcon,
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
    }
}
