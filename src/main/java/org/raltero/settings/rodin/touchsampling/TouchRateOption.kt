/*
 * Describes one touch rate choice: a profile number, title and description resource ids, and a
 * label.
 */
package org.raltero.settings.rodin.touchsampling

data class TouchRateOption(val profile: Int, val titleRes: Int, val descRes: Int, val label: String)
