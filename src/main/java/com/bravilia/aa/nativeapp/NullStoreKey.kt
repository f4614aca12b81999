/*
 * A key function that returns null for any item it is given.
 */
package com.bravilia.aa.nativeapp

private object NullStoreKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
