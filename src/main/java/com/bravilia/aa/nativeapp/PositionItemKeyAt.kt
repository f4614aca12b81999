/*
 * Maps a list index to the key of the position at that index.
 */
package com.bravilia.aa.nativeapp

private class PositionItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<IlliquidsPosition>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
