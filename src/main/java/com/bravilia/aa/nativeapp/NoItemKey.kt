/*
 * Item-key function that returns null for every item, whatever its value.
 */
package com.bravilia.aa.nativeapp

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
