/*
 * Holds the zram manager screen's composable lambdas as fields of one object, so each lambda is
 * created once and callers can pass the same instance every time. Each field fills one slot: texts
 * and icons take no receiver, button texts take RowScope, card bodies take ColumnScope and the
 * toggle icons take AnimatedContentScope with a Boolean target state. restoreCardContent reads
 * three other fields of this object, and Kotlin initializes object properties in declaration
 * order, so those fields must stay declared above it. The lambdas read only string resources and
 * the current MaterialTheme; they hold no state of their own.
 */
package org.raltero.settings.rodin.zram

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.ui.IconTile

@Suppress("ktlint:standard:class-naming")
internal object ComposableSingletonsZramManagerScreen {
    // Texts for the restore confirmation
    @JvmField
    val restoreButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.restore)) }

    /**
     * Uses the platform's android.R.string.cancel rather than an app string, so its wording
     * follows the system translation.
     */
    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.cancel)) }

    @JvmField
    val restoreTitleText = @Composable { Text(stringResource(R.string.zram_restore_title)) }

    @JvmField
    val restoreConfirmText = @Composable { Text(stringResource(R.string.zram_restore_confirm)) }

    @JvmField
    val zramTitleText = @Composable {
        // Limited to one line with an ellipsis, so a long translated title is cut off instead of
        // wrapping to a second line.
        Text(
            text = stringResource(R.string.zram_title),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    @JvmField
    val navigateUpIcon = @Composable {
        // The AutoMirrored arrow flips in right-to-left layouts; the content description lets
        // screen readers announce the button.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.navigate_up),
        )
    }

    @JvmField
    val summaryCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The description is null because the text beside it carries the meaning. The 16 dp
            // end padding sets the gap before that text.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.padding(end = 16.dp).size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = stringResource(R.string.zram_summary),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Lambdas for AnimatedContent icons
    @JvmField
    val firstToggleIcon: @Composable AnimatedContentScope.(targetState: Boolean) -> Unit = { targetState ->
        if (targetState) {
            // The check is shown only when the target state is true.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        } else {
            // A blank 24 dp box keeps the same footprint as the check icon, so the row does not
            // shift width when the state flips to false.
            Box(Modifier.size(24.dp))
        }
    }

    @JvmField
    val secondToggleIcon: @Composable AnimatedContentScope.(targetState: Boolean) -> Unit = { targetState ->
        if (targetState) {
            // Same body as firstToggleIcon: true shows the primary-tinted check and false shows a
            // 24 dp blank.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        } else {
            Box(Modifier.size(24.dp))
        }
    }

    // Lambdas for the restore card
    @JvmField
    val restoreCardTitle = @Composable {
        Text(
            text = stringResource(R.string.zram_restore_card_title),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    @JvmField
    val restoreCardSummary = @Composable {
        Text(
            text = stringResource(R.string.zram_restore_card_summary),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    @JvmField
    val restoreCardIcon = @Composable {
        // primaryContainer and onPrimaryContainer are paired so the icon keeps contrast against
        // its tile.
        IconTile(
            icon = Icons.Filled.RestartAlt,
            size = 36.dp,
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }

    /**
     * Reads the three restoreCard fields above, which are already initialized because they are
     * declared earlier. The transparent ListItem container lets the enclosing card's colour show
     * through.
     */
    @JvmField
    val restoreCardContent: @Composable ColumnScope.() -> Unit = {
        ListItem(
            headlineContent = restoreCardTitle,
            supportingContent = restoreCardSummary,
            leadingContent = restoreCardIcon,
            colors = ListItemDefaults.colors(
                containerColor = Color.Transparent,
            ),
        )
    }
}
