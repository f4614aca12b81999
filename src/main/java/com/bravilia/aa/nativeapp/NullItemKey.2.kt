/*
 * Key function that returns null for every item it is given.
 */
package com.bravilia.aa.nativeapp

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
