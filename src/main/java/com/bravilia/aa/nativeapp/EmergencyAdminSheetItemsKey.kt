/*
 * Turns a per-item key function into a per-index one; the index must lie within items.
 */
package com.bravilia.aa.nativeapp

private class EmergencyAdminSheetItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
