/*
 * Lists the resolutions of the default display, one row per distinct physical width and height,
 * and lets the user switch between them. The display manager, the display and the mode list are
 * each looked up once and kept across recompositions, so the list does not change while the screen
 * is shown. A tap moves the mark in local state first, then hands the tapped mode to
 * DisplayManager.setGlobalUserPreferredDisplayMode, then shows a toast with the new width and
 * height. Because rows are grouped by size only, the mode applied from a row carries the refresh
 * rate of the first supported mode of that size.
 */
package org.raltero.settings.rodin.display

import android.hardware.display.DisplayManager
import android.view.Display
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.PartsToast

/**
 * onBack is called only by the top bar's back arrow; leaving the screen does not undo a mode that
 * was already applied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenResolutionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The !! throws a NullPointerException if the service lookup returns null, and remember keeps
    // this single instance for every later recomposition.
    val displayManager = remember { context.getSystemService(DisplayManager::class.java)!! }
    // Only this display's supported modes are offered, and the same Display object is reused for
    // the list and for the starting mark.
    val display = remember { displayManager.getDisplay(Display.DEFAULT_DISPLAY) }
    // Modes that differ only in refresh rate share one row, which applies the first of them.
    val modes = remember { display.supportedModes.distinctBy { it.physicalWidth to it.physicalHeight } }
    // The mark starts on the mode in use and follows each tap, without waiting for the display to
    // switch.
    var current by remember { mutableStateOf(display.mode) }

    // innerPadding keeps the list clear of the top bar, and the extra 8dp above and 32dp below add
    // space at both ends of the scrolled list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_resolution_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // This is the only icon here with a description, so a screen reader can
                        // announce the back action.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.navigate_up))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    top = innerPadding.calculateTopPadding() + 8.dp,
                    bottom = innerPadding.calculateBottomPadding() + 32.dp
                )
        ) {
            // All rows share this one card, so they sit on one surfaceContainerHigh background
            // with extraLarge corners.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                // For example, if the display is running 1080 × 2400 at 120 Hz and this row holds
                // 1080 × 2400 at 60 Hz, the width and height match, so this row is marked; tapping
                // it then applies the 60 Hz mode.
                modes.forEach { mode ->
                    val isSelected = mode.physicalWidth == current.physicalWidth &&
                        mode.physicalHeight == current.physicalHeight
                    // The whole row is the click target; the RadioButton only shows the mark.
                    ListItem(
                        headlineContent = { Text("${mode.physicalWidth} × ${mode.physicalHeight}") },
                        leadingContent = { RadioButton(selected = isSelected, onClick = null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        modifier = Modifier.selectable(selected = isSelected, onClick = {
                            current = mode
                            displayManager.setGlobalUserPreferredDisplayMode(mode)
                            PartsToast.show(
                                context,
                                context.getString(R.string.screen_resolution_applied_toast, mode.physicalWidth, mode.physicalHeight)
                            )
                        })
                    )
                }
            }
        }
    }
}
