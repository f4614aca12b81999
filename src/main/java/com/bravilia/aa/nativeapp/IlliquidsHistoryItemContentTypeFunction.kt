/*
 * Maps a list index to the content type the supplied function gives for that item.
 */
package com.bravilia.aa.nativeapp

class IlliquidsHistoryItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Pair<IlliquidsHistoryTimeline, Double?>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
