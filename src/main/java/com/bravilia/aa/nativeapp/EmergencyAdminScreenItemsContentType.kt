/*
 * Turns a per-item content-type function into a per-index one by looking up items[index] first.
 */
package com.bravilia.aa.nativeapp

private class EmergencyAdminScreenItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
