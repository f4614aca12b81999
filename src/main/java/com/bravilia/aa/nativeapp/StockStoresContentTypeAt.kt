/*
 * Maps a list index to the content type of the store there; the index must be within items.
 */
package com.bravilia.aa.nativeapp

class StockStoresContentTypeAt(
    private val contentType: Function1<StockActualizationStore, Any?>,
    private val items: List<StockActualizationStore>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
