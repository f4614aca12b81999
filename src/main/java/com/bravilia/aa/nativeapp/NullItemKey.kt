/*
 * Key function that ignores its item and always returns null.
 */
package com.bravilia.aa.nativeapp

object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
