/*
 * Pairs an app's package name and label with an integer profile id.
 */
package org.raltero.settings.rodin.thermal

data class AppThermalEntry(
    val packageName: String,
    val label: String,
    val profileId: Int,
)
