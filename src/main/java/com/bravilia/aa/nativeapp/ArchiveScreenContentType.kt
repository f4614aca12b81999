/*
 * Turns a lazy list index into the content type of the store report group at that index.
 */
package com.bravilia.aa.nativeapp

internal class ArchiveScreenContentType(
    private val contentType: (Map.Entry<String, List<ArchivedReport>>) -> Any?,
    private val items: List<Map.Entry<String, List<ArchivedReport>>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
