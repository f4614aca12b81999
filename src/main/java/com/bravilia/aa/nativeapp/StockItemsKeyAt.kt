/*
 * Maps a list index to the key of the item there; an index outside items throws.
 */
package com.bravilia.aa.nativeapp

class StockItemsKeyAt(
    private val key: Function1<StockActualizationItem, Any>,
    private val items: List<StockActualizationItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
