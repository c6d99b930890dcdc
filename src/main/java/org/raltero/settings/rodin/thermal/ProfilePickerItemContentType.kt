package org.raltero.settings.rodin.thermal

import org.raltero.settings.rodin.thermal.ThermalUtils.ThermalState

// Maps a list index to the content type of the profile at that index.
internal fun profilePickerItemContentType(contentType: (ThermalState) -> Any?, contentTypeItems: List<ThermalState>): (Int) -> Any? {
        // Indexes into the captured list, so callers must pass an index within it.
        return { index -> contentType(contentTypeItems[index]) }
    }
