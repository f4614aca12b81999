/*
 * Returns contentType applied to the item found at the given index.
 */
package com.bravilia.aa.nativeapp

class CulinaryItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
