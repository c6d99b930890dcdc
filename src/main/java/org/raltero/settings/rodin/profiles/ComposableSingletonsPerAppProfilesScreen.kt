/*
 * Holds the fixed pieces of the per-app profiles screen as composable lambdas stored in static
 * fields: the top bar title and back icon, the search field's hint, leading icon and clear icon,
 * an info summary card body and a trailing forward arrow. None of them reads a parameter or
 * outside state; they depend only on string resources and the current MaterialTheme. Each lambda
 * is created once when the object is initialized, so every caller passes the same instance.
 */
package org.raltero.settings.rodin.profiles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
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

internal object ComposableSingletonsPerAppProfilesScreen {
    /**
     * maxLines = 1 with Ellipsis keeps a long translated title on one line and cuts it with "…"
     * rather than wrapping.
     */
    @JvmField val topBarTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.per_app_title), overflow = TextOverflow.Ellipsis, maxLines = 1) }
    /**
     * Only this icon gets a contentDescription, so a screen reader announces it; the other icons
     * pass null and are treated as decorative.
     */
    @JvmField val navigateUpIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(id = R.string.navigate_up)) }
    @JvmField val searchHint: @Composable () -> Unit = { Text(text = stringResource(R.string.profile_search_hint), style = MaterialTheme.typography.bodyMedium) }
    @JvmField val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    /**
     * No tint is given, so Icon falls back to LocalContentColor, the color of whatever surrounds
     * it.
     */
    @JvmField val clearIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = null) }
    /**
     * The ColumnScope receiver means this can only go where a ColumnScope content slot is
     * expected, such as Material 3 Card content.
     */
    @JvmField val summaryCard: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 24dp icon, then a 16dp gap, inside 16dp padding. All of these are fixed sizes.
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.size(16.dp))
                // There is no maxLines, so a long summary wraps beside the icon.
                Text(
                    text = stringResource(R.string.per_app_summary),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    /**
     * The AutoMirrored arrow flips to point left in right-to-left layouts.
     */
    @JvmField val forwardIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}
