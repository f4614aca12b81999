/*
 * Maps a list index to the content type of the store at that position, throwing if out of range.
 */
package com.bravilia.aa.nativeapp

private class WarehouseStoreContentTypeMapper(
    private val contentType: Function1<PickingStore, Any?>,
    private val items: List<PickingStore>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
