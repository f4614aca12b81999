/*
 * Key function that returns null for whatever item it receives.
 */
package com.bravilia.aa.nativeapp

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
