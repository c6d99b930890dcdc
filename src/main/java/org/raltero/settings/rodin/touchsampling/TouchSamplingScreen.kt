/*
 * Shows the touch sampling options as radio rows in one card and applies a new one only after
 * confirmation. A tap on an unselected row sets pending, which opens the dialog. Confirming stores
 * and writes the rate through TouchSampling.setStoredRate, moves the selection and shows a toast,
 * while cancel or dismissal only clears pending. Selection is tracked by the option's label
 * string, the same value TouchSampling stores.
 */
package org.raltero.settings.rodin.touchsampling

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.R
import org.raltero.settings.rodin.utils.PartsToast

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TouchSamplingScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Seeded from storage when the screen enters composition; it is "default" when nothing is
    // stored, which selects the first option.
    var selected by remember { mutableStateOf(TouchSampling.getStoredRate(context)) }
    // The option waiting for confirmation; the dialog shows while it is set.
    var pending by remember { mutableStateOf<TouchRateOption?>(null) }

    // Confirm writes to storage and to the panel before it updates selected; cancel and an outside
    // tap leave both storage and the selection as they were.
    pending?.let { option ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = ComposableSingletonsTouchSamplingScreen.confirmDialogTitle,
            text = { Text(stringResource(option.titleRes)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        TouchSampling.setStoredRate(context, option)
                        selected = option.label
                        pending = null
                        PartsToast.show(context, context.getString(R.string.profile_toast_touch, context.getString(option.titleRes)))
                    },
                    content = ComposableSingletonsTouchSamplingScreen.confirmApplyButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { pending = null }, content = ComposableSingletonsTouchSamplingScreen.cancelButtonContent)
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsTouchSamplingScreen.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsTouchSamplingScreen.navigationIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = innerPadding.calculateTopPadding() + 8.dp, bottom = innerPadding.calculateBottomPadding() + 32.dp)
        ) {
            // The Column above applies only the top and bottom of innerPadding, plus 8dp and 32dp;
            // this card's own 16dp padding gives the side margins.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
            ) {
                // Rows are square-cornered cards inside the rounded outer card; the selected row
                // is tinted secondaryContainer and the rest are transparent.
                TouchSampling.OPTIONS.forEachIndexed { index, option ->
                    val isSelected = selected == option.label
                    // Choosing the stored rate again asks nothing.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RectangleShape,
                        onClick = { if (!isSelected) pending = option },
                        colors = CardDefaults.cardColors(
                            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
                        )
                    ) {
                        // RadioButton gets no click handler, so the whole row card takes the tap
                        // and the button only shows the state.
                        ListItem(
                            headlineContent = { Text(stringResource(option.titleRes)) },
                            supportingContent = { Text(stringResource(option.descRes)) },
                            trailingContent = { RadioButton(selected = isSelected, onClick = null) },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                        )
                    }
                    // Dividers go only between rows: four options give three dividers, none after
                    // the last.
                    if (index < TouchSampling.OPTIONS.lastIndex) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }
        }
    }
}
