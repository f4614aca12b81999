/*
 * Turns a list index into the content type of the item there.
 */
package com.bravilia.aa.nativeapp

private class ItemContentTypeAt3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
