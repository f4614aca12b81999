/*
 * Maps a list index to the key of the picking item at that position, throwing if out of range.
 */
package com.bravilia.aa.nativeapp

private class PickingItemKeyMapper(
    private val key: Function1<PickingItem, Any?>,
    private val items: List<PickingItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
