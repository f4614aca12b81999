/*
 * Turns a per-member content-type function into one taking an index into items.
 */
package com.bravilia.aa.nativeapp

private class CallPeopleItemContentType(
  private val contentType: (Any?) -> (Any?),
  private val items: List<ChatCallMember>,
) : (Int) -> (Any?) {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
