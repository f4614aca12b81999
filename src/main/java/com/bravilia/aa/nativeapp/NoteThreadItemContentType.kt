/*
 * Maps a row index to its comment's content type through the captured list.
 */
package com.bravilia.aa.nativeapp

class NoteThreadItemContentType(val contentType: (Any) -> Any?, val items: List<NoteComment>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
