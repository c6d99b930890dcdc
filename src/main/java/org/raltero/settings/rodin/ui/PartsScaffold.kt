/*
 * Supplies shared layout pieces for the settings screens: a scaffold with a collapsing large top
 * bar, a titled card that groups rows, a clickable row, and the rounded icon tile those rows show.
 * PartsPreference draws its leading icon with IconTile at 40dp on the primary container colours.
 * IconTile takes its corner radius and icon size from the one size it is given.
 */
package org.raltero.settings.rodin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A screen under a large top bar that collapses as the content scrolls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartsScaffold(
    title: String,
    expandedHeight: Dp,
    content: @Composable (PaddingValues) -> Unit,
) {
    // With exit-until-collapsed, scrolling the content up shrinks the bar to its collapsed height,
    // and the bar grows back only when the content returns to the top.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // The nested scroll connection on the Scaffold feeds the content's scroll events to the
    // behavior; without it the bar would never collapse. The content receives the padding values
    // and has to apply them itself to stay clear of the bar.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = { Text(title) },
                expandedHeight = expandedHeight,
                scrollBehavior = scrollBehavior,
            )
        },
        content = content,
    )
}

/** A titled card that holds a group of preference rows. */
@Composable
fun PartsPreferenceGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The group title gets another 16dp of start padding, so it sits further in than the card's
    // edge.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
        )
        Card(content = content)
    }
}

/** One row of a group: an icon tile, a title and a summary; a tap calls [onClick]. */
@Composable
fun PartsPreference(title: String, summary: String, icon: ImageVector, onClick: () -> Unit) {
    // Putting clickable on the row's modifier makes the whole row respond to taps, not just the
    // icon.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(summary) },
        leadingContent = {
            IconTile(
                icon = icon,
                size = 40.dp,
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** An icon centred on a rounded square of [containerColor]. */
@Composable
fun IconTile(icon: ImageVector, size: Dp, containerColor: Color, contentColor: Color) {
    // Example at size 40dp: the corners are about 13.3dp (a third of the size) and the icon is
    // 24dp (0.6 of the size).
    Box(
        modifier = Modifier
            .size(size)
            .background(containerColor, RoundedCornerShape(size / 3)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(size * 0.6f))
    }
}
