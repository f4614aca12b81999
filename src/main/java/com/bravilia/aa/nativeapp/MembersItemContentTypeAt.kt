/*
 * Looks up the member at an index, then returns its content type.
 */
package com.bravilia.aa.nativeapp

private class MembersItemContentTypeAt(private val contentType: (ChatMember) -> Any?, private val items: List<ChatMember>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
