/*
 * Turns a lazy list index into the key of the store report group at that index.
 */
package com.bravilia.aa.nativeapp

internal class ArchiveScreenKey(
    private val key: (Map.Entry<String, List<ArchivedReport>>) -> Any,
    private val items: List<Map.Entry<String, List<ArchivedReport>>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
