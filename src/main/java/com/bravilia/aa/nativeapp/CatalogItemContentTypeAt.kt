/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package com.bravilia.aa.nativeapp

internal class CatalogItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
