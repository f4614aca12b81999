/*
 * Gives a list index's key by applying the non-null key function to that item.
 */
package com.bravilia.aa.nativeapp

class ReportItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
