/*
 * Key function that ignores its item and always returns null.
 */
package com.bravilia.aa.nativeapp

object ReportItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
