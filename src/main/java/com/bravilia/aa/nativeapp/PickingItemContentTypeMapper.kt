/*
 * Maps a list index to the content type of the picking item at that position, throwing if out of
 * range.
 */
package com.bravilia.aa.nativeapp

private class PickingItemContentTypeMapper(
    private val contentType: Function1<PickingItem, Any?>,
    private val items: List<PickingItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
