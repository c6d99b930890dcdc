/*
 * Orders entries alphabetically by label, ignoring case, by comparing both labels lowercased.
 */
package org.raltero.settings.rodin.thermal

internal class LabelComparator : Comparator<AppThermalEntry> {
    override fun compare(o1: AppThermalEntry, o2: AppThermalEntry): Int =
        compareValues(
            o1.label.lowercase(),
            o2.label.lowercase(),
        )
}
