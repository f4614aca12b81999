/*
 * Turns an item-based content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.bravilia.aa.nativeapp

class MessengerItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
