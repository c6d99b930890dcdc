/*
 * Draws one radio row of a thermal profile picker: the profile at the index shows as selected when
 * its id equals selectedId, and a tap anywhere on the row reports that id through onSelect.
 */
package org.raltero.settings.rodin.thermal

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.raltero.settings.rodin.thermal.ThermalUtils.ThermalState

@Composable
internal fun ProfilePickerItem(items: List<ThermalState>, index: Int, selectedId: Int, onSelect: (Int) -> Unit, context: Context) {
        val state = items[index]
        val isSelected = state.id == selectedId
        // Cached per callback and profile ordinal, so recomposition keeps the same click lambda.
        val onStateSelected = remember(onSelect, state.ordinal) {
            {
                onSelect(state.id)
            }
        }
        // The whole row carries the click and the radio-button role, so accessibility reads it as
        // one radio button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.RadioButton, onClick = onStateSelected)
                .padding(horizontal = 24.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null onClick leaves the button display-only, so taps reach only the row.
            RadioButton(selected = isSelected, onClick = null)
            // The label is a string resource id resolved through the passed context.
            Text(
                context.getString(state.label),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
