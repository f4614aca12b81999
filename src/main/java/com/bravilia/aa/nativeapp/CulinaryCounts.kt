/*
 * Holds category tallies that add field by field with +. complete defaults to checked when not
 * given.
 */
package com.bravilia.aa.nativeapp

data class CulinaryCounts(
    val checked: Long,
    val partial: Long,
    val zero: Long,
    val missingPhoto: Long,
    val complete: Long = checked,
) {
    operator fun plus(other: CulinaryCounts) = CulinaryCounts(
        checked + other.checked,
        partial + other.partial,
        zero + other.zero,
        missingPhoto + other.missingPhoto,
        complete + other.complete,
    )
}
