/*
 * Maps a list index to the content type of the store snapshot at that index.
 */
package com.bravilia.aa.nativeapp

private class StoreItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<StoreSnapshot>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
