package com.bravilia.aa.nativeapp

/** Orders by [thenByDescending] first, then by the newest check time (a missing time counts as empty). */
internal class IlliquidsCheckedAtDescending(
    private val thenByDescending: Comparator<IlliquidsCheck>,
) : Comparator<IlliquidsCheck> {
    override fun compare(a: IlliquidsCheck, b: IlliquidsCheck): Int {
        val byDay = thenByDescending.compare(a, b)
        if (byDay != 0) return byDay
        // Times are compared as strings, so a missing time becomes empty and sorts after all
        // others.
        return compareValues(b.checkedAt.orEmpty(), a.checkedAt.orEmpty())
    }
}
