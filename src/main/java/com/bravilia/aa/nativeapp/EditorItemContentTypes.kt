/*
 * Maps a list index to the content type of the item at that index.
 */
package com.bravilia.aa.nativeapp

class EditorItemContentTypes(
    private val contentType: (StorefrontItem) -> Any?,
    private val items: List<StorefrontItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
