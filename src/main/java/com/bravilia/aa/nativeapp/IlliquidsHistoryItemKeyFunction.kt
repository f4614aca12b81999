/*
 * Maps a list index to the key the supplied function gives that item.
 */
package com.bravilia.aa.nativeapp

class IlliquidsHistoryItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Pair<IlliquidsHistoryTimeline, Double?>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
