/*
 * Maps a list index to the key of the store at that position, throwing if out of range.
 */
package com.bravilia.aa.nativeapp

private class WarehouseStoreKeyMapper(
    private val key: Function1<PickingStore, Any?>,
    private val items: List<PickingStore>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
