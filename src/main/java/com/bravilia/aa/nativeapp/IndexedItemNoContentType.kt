/*
 * Content-type lookup that always yields null, but still reads items so an out-of-range index
 * throws.
 */
package com.bravilia.aa.nativeapp

private class IndexedItemNoContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
