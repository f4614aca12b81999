/*
 * Maps a list index to the content type of the item there; the index must be within items.
 */
package com.bravilia.aa.nativeapp

class StockItemsContentTypeAt(
    private val contentType: Function1<StockActualizationItem, Any?>,
    private val items: List<StockActualizationItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
