/*
 * Maps a list index to the content type of the item at that index; an index outside items throws.
 */
package com.bravilia.aa.nativeapp

private class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
