package com.bravilia.aa.nativeapp

/** Maps a grid index to the key of the item at that index. */
internal class ArchiveHistoryPhotoGridKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of yielding a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
