package com.bravilia.aa.nativeapp

/**
 * Ignores its argument and always returns null.
 */
object NullItemKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
