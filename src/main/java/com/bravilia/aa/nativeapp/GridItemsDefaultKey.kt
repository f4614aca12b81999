/*
 * Key function that returns null for every value it receives.
 */
package com.bravilia.aa.nativeapp

private data object GridItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
