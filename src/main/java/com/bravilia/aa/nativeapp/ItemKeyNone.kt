package com.bravilia.aa.nativeapp

/** Default key function for list items: every item maps to null. */
object ItemKeyNone : (Any?) -> Any? {
    /**
     * Every item gets the same null key, so keys never distinguish items.
     */
    override fun invoke(item: Any?): Any? = null
}
