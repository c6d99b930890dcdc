/*
 * Adapts a key function of index and entry into an index-only lookup.
 */
package org.raltero.settings.rodin.thermal

internal class IndexedItemKey(
    private val key: (Int, AppThermalEntry) -> Any,
    private val items: List<AppThermalEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
