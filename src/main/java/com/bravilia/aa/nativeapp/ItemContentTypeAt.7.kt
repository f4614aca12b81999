/*
 * Adapts a per-item content-type function into a lookup by list index; the index must be within
 * the items list.
 */
package com.bravilia.aa.nativeapp

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
