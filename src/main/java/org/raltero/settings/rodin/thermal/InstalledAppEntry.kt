/*
 * Pairs a package name with a label; data-class equality compares both.
 */
package org.raltero.settings.rodin.thermal

data class InstalledAppEntry(
    val packageName: String,
    val label: String,
)
