/*
 * Adapts a per-item content-type function to an index-based lookup over a list.
 */
package com.bravilia.aa.nativeapp

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
