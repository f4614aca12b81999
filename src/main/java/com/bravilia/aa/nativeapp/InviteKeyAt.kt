/*
 * Turns a per-item key function into an index-based one by applying it to items[i].
 */
package com.bravilia.aa.nativeapp

private class InviteKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
