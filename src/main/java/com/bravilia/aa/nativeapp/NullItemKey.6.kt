/*
 * Key function that returns null for every item and ignores its argument.
 */
package com.bravilia.aa.nativeapp

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
