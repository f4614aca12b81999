/*
 * Maps a list index to that item's content type; out-of-range indexes throw.
 */
package com.bravilia.aa.nativeapp

private class NoSalesDailySalesTableItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
