package com.bravilia.aa.nativeapp

/** Maps a list index to the content type of the item at that index. */
private class CatalogSubgroupItemsContentType(
    private val contentType: (CatalogSubgroupItem) -> Any?,
    private val items: List<CatalogSubgroupItem>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within items, so items must match the lazy
     * list's items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
