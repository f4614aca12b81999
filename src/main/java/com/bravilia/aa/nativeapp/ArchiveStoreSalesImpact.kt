/*
 * Four sale tallies, each defaulting to zero; plus adds them field by field, so sold 2 plus sold 3
 * gives 5.
 */
package com.bravilia.aa.nativeapp

data class ArchiveStoreSalesImpact(
    val sold: Int = 0,
    val correct: Int = 0,
    val problem: Int = 0,
    val absent: Int = 0
) {
    operator fun plus(other: ArchiveStoreSalesImpact) = ArchiveStoreSalesImpact(sold + other.sold, correct + other.correct, problem + other.problem, absent + other.absent)
}
