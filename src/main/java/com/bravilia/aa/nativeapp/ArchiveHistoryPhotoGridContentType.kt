/*
 * Maps a grid index to the content type of the item there.
 */
package com.bravilia.aa.nativeapp

internal class ArchiveHistoryPhotoGridContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
