/*
 * Maps every item, whatever it is, to null.
 */
package com.bravilia.aa.nativeapp

private object EmergencyAdminSheetItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
