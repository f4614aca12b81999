/*
 * Turns a lazy list index into the content type of the store at that index.
 */
package com.bravilia.aa.nativeapp

internal class ArchiveFilterBarContentType(
    private val contentType: (ArchiveStore) -> Any?,
    private val items: List<ArchiveStore>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
