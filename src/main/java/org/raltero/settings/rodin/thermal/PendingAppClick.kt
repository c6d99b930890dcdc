/*
 * Builds a tap handler that marks the app pending; controlsEnabled is fixed when the handler is
 * built.
 */
package org.raltero.settings.rodin.thermal

import androidx.compose.runtime.MutableState

internal fun pendingAppClick(controlsEnabled: Boolean, app: AppThermalEntry, pendingApp: MutableState<AppThermalEntry?>): () -> Unit {
    return {
        if (controlsEnabled) {
            pendingApp.value = app
        }
    }
}
