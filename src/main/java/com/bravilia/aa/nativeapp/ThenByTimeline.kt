/*
 * Orders timeline pairs by a base comparator, breaking its ties by the latest check's store and
 * article joined into one string.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues
import kotlin.Pair

private class ThenByTimeline<T>(
    private val baseComparator: Comparator<Pair<IlliquidsHistoryTimeline, *>>,
) : Comparator<Pair<IlliquidsHistoryTimeline, *>> {
    override fun compare(
        left: Pair<IlliquidsHistoryTimeline, *>,
        right: Pair<IlliquidsHistoryTimeline, *>,
    ): Int {
        val base = baseComparator.compare(left, right)
        return if (base != 0) {
            base
        } else {
            // Compared as text, so within one store article "10" sorts before "9".
            compareValues(
                "${left.first.latest.store}::${left.first.latest.article}",
                "${right.first.latest.store}::${right.first.latest.article}",
            )
        }
    }
}
