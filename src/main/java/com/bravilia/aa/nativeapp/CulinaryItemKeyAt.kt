/*
 * Returns the key that key computes for the item at the given index.
 */
package com.bravilia.aa.nativeapp

class CulinaryItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
