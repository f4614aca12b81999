/*
 * Key function that always returns null, whatever item it is given.
 */
package com.bravilia.aa.nativeapp

internal object NullSecondItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
