/*
 * Fetches the thermal app list, falling back to an empty list whenever anything is thrown.
 */
package org.raltero.settings.rodin.thermal

import android.content.Context

internal fun loadAppList(context: Context): List<AppThermalEntry> {
    return try { ThermalService.getAppList(context) } catch (e: Throwable) { emptyList() }
}
