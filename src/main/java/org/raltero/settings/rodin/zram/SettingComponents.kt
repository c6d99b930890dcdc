package org.raltero.settings.rodin.zram

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.R

object SettingsSpacing {
    // Gap between the blocks inside a card, such as the help's title and body pairs.
    val cardInnerSpacing = 12.dp
}

/**
 * Title and summary with an info icon beside the summary. A tap opens [helpContent] in a dialog
 * under the same title.
 */
@Composable
fun SettingDialogHeader(title: String, summary: String, helpContent: @Composable () -> Unit) {
    var showHelp by remember { mutableStateOf(false) }

    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            title = { Text(title) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { helpContent() } },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) { Text(stringResource(R.string.ok)) }
            }
        )
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clickable { showHelp = true }
            .padding(16.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(SettingsSpacing.cardInnerSpacing))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // No content description: the summary beside it carries the meaning.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.padding(end = 16.dp).size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The 24 dp check mark, or an empty box of the same size, for the content of an AnimatedContent.
 */
@Composable
fun AnimatedContentScope.SettingCheckIcon(visible: Boolean) =
    ComposableSingletonsZramManagerScreen.firstToggleIcon(this, visible)

/** A restore row: the restore icon tile, a headline and a supporting line. */
@Composable
fun SettingActionItem(headline: String, supporting: String) {
    ListItem(
        headlineContent = { Text(headline, style = MaterialTheme.typography.titleMedium) },
        supportingContent = {
            Text(
                text = supporting,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        leadingContent = ComposableSingletonsZramManagerScreen.restoreCardIcon,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
