package com.bravilia.aa.nativeapp

/** Maps a list index to the key of the item at that index. */
private class CatalogSubgroupItemsKey(
    private val key: (CatalogSubgroupItem) -> Any,
    private val items: List<CatalogSubgroupItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException unless index is within items, so items must match the list
     * handed to the lazy list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
