package com.bravilia.aa.nativeapp

// Sorts changed rows before unchanged ones.
class ChangedFirstComparator : Comparator<CompareRow> {
    /**
     * Arguments are swapped, so true sorts before false and changed rows come first.
     */
    override fun compare(a: CompareRow, b: CompareRow) = compareValues(b.changed, a.changed)
}
