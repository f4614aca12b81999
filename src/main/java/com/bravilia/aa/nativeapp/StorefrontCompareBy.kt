/*
 * Puts the store whose code equals the assigned code first, because false sorts before true.
 */
package com.bravilia.aa.nativeapp

private class StorefrontCompareBy(private val assigned: String) : Comparator<StoreSnapshot> {
    override fun compare(left: StoreSnapshot, right: StoreSnapshot): Int =
        compareValues(left.code != assigned, right.code != assigned)
}
