/*
 * Wraps another store comparator and breaks its ties by comparing store codes, so stores with
 * equal primary ranks end up in code order.
 */
package com.bravilia.aa.nativeapp

private class StorefrontThenBy(private val first: Comparator<StoreSnapshot>) : Comparator<StoreSnapshot> {
    override fun compare(left: StoreSnapshot, right: StoreSnapshot): Int {
        val primary = first.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            compareValues(left.code, right.code)
        }
    }
}
