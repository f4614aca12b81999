/*
 * A key function that returns null for every item it is given.
 */
package com.bravilia.aa.nativeapp

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
