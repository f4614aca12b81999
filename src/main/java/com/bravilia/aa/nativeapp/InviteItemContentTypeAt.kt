/*
 * Looks up the contact at an index, then returns its content type.
 */
package com.bravilia.aa.nativeapp

private class InviteItemContentTypeAt(private val contentType: (ChatContact) -> Any?, private val items: List<ChatContact>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
