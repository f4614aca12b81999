/*
 * Holds a slot's time and flags, and derives a progress state.
 */
package com.bravilia.aa.nativeapp

data class CulinaryControl(
    val slot: CulinarySlot,
    val time: String,
    val started: Boolean,
    val canCapture: Boolean,
) {
    /**
     * Non-positive totals give Waiting; total 5, checked 5, partial 1 gives Empty when started.
     */
    fun progress(total: Long, counts: CulinaryCounts): CulinaryProgress = when {
        total <= 0L -> CulinaryProgress.Waiting
        counts.checked >= total && counts.partial == 0L -> CulinaryProgress.Complete
        started -> CulinaryProgress.Empty
        else -> CulinaryProgress.Waiting
    }
}
