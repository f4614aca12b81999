/*
 * Orders culinary dishes by their names, using compareValues on the two names.
 */
package com.bravilia.aa.nativeapp

private class DishNameComparator : Comparator<CulinaryDish> {
    override fun compare(a: CulinaryDish, b: CulinaryDish): Int {
        return compareValues(a.name, b.name)
    }
}
