/*
 * Maps a list index to the content type of the item there.
 */
package com.bravilia.aa.nativeapp

private class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
