/*
 * Returns the key function's result for the contact at an index.
 */
package com.bravilia.aa.nativeapp

private class InviteItemKeyAt(private val key: (ChatContact) -> Any, private val items: List<ChatContact>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
