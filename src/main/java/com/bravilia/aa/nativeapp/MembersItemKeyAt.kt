/*
 * Returns the key function's result for the member at an index.
 */
package com.bravilia.aa.nativeapp

private class MembersItemKeyAt(private val key: (ChatMember) -> Any, private val items: List<ChatMember>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
