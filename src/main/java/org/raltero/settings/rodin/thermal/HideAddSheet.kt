/*
 * Suspends while the sheet state hides the add sheet, so callers need a coroutine.
 */
package org.raltero.settings.rodin.thermal

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@ExperimentalMaterial3Api
internal suspend fun hideAddSheet(addSheetState: SheetState) {
    addSheetState.hide()
}
