package org.raltero.settings.rodin.thermal

/**
 * Used as a lazy list's contentType lambda, where every row shares null.
 */
internal class IndexedItemType(
    private val items: List<AppThermalEntry>,
) : (Int) -> Any? {
    // No content type is used; the item is still looked up so the index is checked.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
