/*
 * Maps a list index to the content type of the position at that index.
 */
package com.bravilia.aa.nativeapp

private class PositionItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<IlliquidsPosition>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
