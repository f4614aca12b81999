/*
 * A function that ignores its argument and always returns null.
 */
package com.bravilia.aa.nativeapp

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
