package org.raltero.settings.rodin.thermal

import androidx.compose.material3.SheetState

internal suspend fun hideAddSheet(addSheetState: SheetState) {
    // Suspends until the sheet finishes hiding, so callers continue only once it is closed.
    addSheetState.hide()
}
