/*
 * Supplies a key function that maps every value to null.
 */
package com.bravilia.aa.nativeapp

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
