/*
 * Holds a store's timing score and session stats, and formats a rank with the average duration.
 */
package com.bravilia.aa.nativeapp

data class NoSalesStoreTiming(
    val score: Double,
    val sessions: Int,
    val averageSeconds: Int?,
    val range: String?,
) {
    fun rankLabel(rank: Int?): String? =
        rank?.let { value ->
            averageSeconds?.let { duration ->
                val (hours, minutes) = if (duration / 60 >= 60) duration / 3600 to duration / 60 % 60 else duration / 60 to duration % 60
                "$value($hours:${minutes.toString().padStart(2, '0')})"
            } ?: value.toString()
        }
}
