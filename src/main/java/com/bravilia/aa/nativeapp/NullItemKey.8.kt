/*
 * Maps every item, whatever it is, to a null key.
 */
package com.bravilia.aa.nativeapp

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
