/*
 * Maps a list index to the content type of the report at that index.
 */
package com.bravilia.aa.nativeapp

private class StorefrontContentTypeLookup(
    private val contentType: (StorefrontReport) -> Any?,
    private val items: List<StorefrontReport>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
