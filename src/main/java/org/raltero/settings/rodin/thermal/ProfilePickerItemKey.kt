package org.raltero.settings.rodin.thermal

import org.raltero.settings.rodin.thermal.ThermalUtils.ThermalState

// Maps a list index to the key of the profile at that index.
internal fun profilePickerItemKey(key: (ThermalState) -> Any, keyItems: List<ThermalState>): (Int) -> Any {
        // Indexes into the captured list, so the index must lie within it.
        return { index -> key(keyItems[index]) }
    }
