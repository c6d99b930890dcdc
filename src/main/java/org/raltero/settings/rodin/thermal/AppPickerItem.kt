/*
 * Draws one row of an app picker: the entry at the index shows its package icon, headline and
 * supporting text, and a tap passes that entry to onAppSelected.
 */
package org.raltero.settings.rodin.thermal

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun AppPickerItem(items: List<InstalledAppEntry>, index: Int, onAppSelected: (InstalledAppEntry) -> Unit) {
        val entry = items[index]
        val icon = appIcon(entry.packageName)
        ListItem(
            leadingContent = { AppPickerLeading(icon) },
            headlineContent = { AppPickerHeadline(entry) },
            supportingContent = { AppPickerSupporting(entry) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable(onClick = remember(onAppSelected, entry) { { onAppSelected(entry) } })
        )
    }
