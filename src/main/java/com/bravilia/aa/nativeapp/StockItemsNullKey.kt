/*
 * Returns null for any argument and ignores what it is given.
 */
package com.bravilia.aa.nativeapp

object StockItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
