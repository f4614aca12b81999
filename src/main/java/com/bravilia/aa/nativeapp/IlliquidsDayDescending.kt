/*
 * Sorts illiquid checks newest day first by comparing b against a.
 */
package com.bravilia.aa.nativeapp

internal class IlliquidsDayDescending : Comparator<IlliquidsCheck> {
    override fun compare(a: IlliquidsCheck, b: IlliquidsCheck): Int = compareValues(b.day, a.day)
}
