/*
 * Renders one lazy-list row as an AppThermalCard. The card gets a grouped shape and bottom spacing
 * based on the row's position. When controls are enabled, a click stores the row's app in
 * pendingApp.
 */
package org.raltero.settings.rodin.thermal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.IndexedItemContent(
    index: Int,
    items: List<AppThermalEntry>,
    controlsEnabled: Boolean,
    horizontalGutter: Dp,
    appList: MutableState<List<AppThermalEntry>>,
    pendingApp: MutableState<AppThermalEntry?>,
) {
    val app = items[index]
    // Position comes from appList's size rather than items; with 3 rows, index 2 is the last and
    // gets 0.dp bottom padding, while the others get 2.dp.
    val shape = groupedShape(index, appList.value.size)
    AppThermalCard(
        app = app,
        enabled = controlsEnabled,
        shape = shape,
        modifier = Modifier
            .padding(horizontal = horizontalGutter)
            .padding(bottom = if (index == appList.value.lastIndex) 0.dp else 2.dp),
        // Keyed on (controlsEnabled, app) so the click lambda always matches
        // the row's current app and enabled state.
        onClick = remember(controlsEnabled, app) {
            {
                // With controls disabled, the click does nothing and pendingApp keeps its value.
                if (controlsEnabled) {
                    pendingApp.value = app
                }
            }
        },
    )
}
