/*
 * Turns a per-member key function into one taking an index into items.
 */
package com.bravilia.aa.nativeapp

private class CallPeopleItemKey(
  private val key: (Any?) -> (Any?),
  private val items: List<ChatCallMember>,
) : (Int) -> (Any?) {
  override fun invoke(i: Int): Any? = key(items[i])
}
