/*
 * Key function that ignores its argument and always returns null.
 */
package com.bravilia.aa.nativeapp

object PickerItemNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
