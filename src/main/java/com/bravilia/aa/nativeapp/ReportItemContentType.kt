/*
 * Gives the content type for a list index by applying the function to the item at that index.
 */
package com.bravilia.aa.nativeapp

class ReportItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
