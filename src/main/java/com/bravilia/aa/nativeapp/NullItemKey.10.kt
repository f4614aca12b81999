/*
 * Key function that ignores its argument and always returns null.
 */
package com.bravilia.aa.nativeapp

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
