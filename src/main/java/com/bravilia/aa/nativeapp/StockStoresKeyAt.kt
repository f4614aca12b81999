/*
 * Maps a list index to the key of the store there; an index outside items throws.
 */
package com.bravilia.aa.nativeapp

class StockStoresKeyAt(
    private val key: Function1<StockActualizationStore, Any>,
    private val items: List<StockActualizationStore>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
