/*
 * Turns a lazy list index into the item key of the store at that index.
 */
package com.bravilia.aa.nativeapp

internal class ArchiveFilterBarKey(
    private val key: (ArchiveStore) -> Any,
    private val items: List<ArchiveStore>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
