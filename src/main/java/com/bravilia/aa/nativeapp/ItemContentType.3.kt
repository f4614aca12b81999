/*
 * Returns null as every item's content type, after indexing the list.
 */
package com.bravilia.aa.nativeapp

private class ItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
