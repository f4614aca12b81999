/*
 * A key function that ignores its input and always returns null.
 */
package com.bravilia.aa.nativeapp

private object StorefrontNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
