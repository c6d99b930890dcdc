package org.raltero.settings.rodin.thermal

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/**
 * Suspends until the sheet's hide animation finishes, so call it from a coroutine.
 */
@ExperimentalMaterial3Api
private suspend fun hideAddSheet(addSheetState: SheetState) = addSheetState.hide()
