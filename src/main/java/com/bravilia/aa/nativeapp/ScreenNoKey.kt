/*
 * A key function that returns null for every item, whatever its value.
 */
package com.bravilia.aa.nativeapp

internal object ScreenNoKey : (Any?) -> Nothing? {
    override fun invoke(any: Any?) = null
}
