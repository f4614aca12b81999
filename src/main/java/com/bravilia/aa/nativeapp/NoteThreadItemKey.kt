/*
 * Maps a row index to its comment's key through the captured list.
 */
package com.bravilia.aa.nativeapp

class NoteThreadItemKey(val key: (Any) -> Any, val items: List<NoteComment>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
